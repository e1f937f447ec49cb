/*
 * Debug-only logging helper: verbose and debug build a tag from the fixed base tag plus an
 * optional flag, append a short trace of who called, and pass the result to the platform Log.
 * Output happens only while the shared static debug switch is true. The one-argument forms pass an
 * empty flag to the two-argument forms. getCallerTrace uses findCallerIndex to skip this class's
 * own stack frames, and getSimpleClassName to shorten each class name.
 */
package cn.qqtheme.framework.log;

import android.util.Log;

public final class Logger {

    private static String tag = "demo_author";
    private static boolean debug = false;

    public static void verbose(String item) {
        verbose("", item);
    }

    public static void verbose(String flag, String item) {
        if (debug) {
            // An empty flag adds no dash, so debug("", x) logs under the bare tag; a flag of "gps"
            // gives the tag followed by "-gps".
            flag = tag + ((flag == null || flag.trim().length() == 0) ? "" : "-") + flag;
            item = item + getCallerTrace();
            Log.v(flag, item);
        }
    }

    public static void debug(String item) {
        debug("", item);
    }

    public static void debug(String flag, String item) {
        if (debug) {
            flag = tag + ((flag == null || flag.trim().length() == 0) ? "" : "-") + flag;
            item = item + getCallerTrace();
            Log.d(flag, item);
        }
    }

    /**
     * Returns up to two caller frames, the outer one first and each later line indented four more
     * spaces; any exception is logged as a warning and an empty string is returned, so the message
     * is still logged.
     */
    private static String getCallerTrace() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StringBuilder caller = new StringBuilder();
            int count = 2;
            int i = findCallerIndex(trace);
            // Clamps count so the loop does not run past the end of the stack, e.g. with 10 frames
            // and i = 9, count becomes 0.
            if (i + count > trace.length) {
                count = trace.length - i - 1;
            }
            String fill = "    ";
            for (int j = count; j > 0; j--) {
                // With i pointing at the last frame of this class, n = i + 2 is the caller's
                // caller and n = i + 1 is the direct caller.
                int n = j + i;
                if (n < trace.length) {
                    caller.append("\n");
                    caller.append(fill);
                    caller.append(getSimpleClassName(trace[n].getClassName()));
                    caller.append(".");
                    caller.append(trace[n].getMethodName());
                    caller.append(" ");
                    caller.append("(");
                    caller.append(trace[n].getFileName());
                    caller.append(":");
                    caller.append(trace[n].getLineNumber());
                    caller.append(")");
                    fill += "    ";
                }
            }
            return caller.toString();
        } catch (Exception e) {
            Log.w(tag, e);
        }
        return "";
    }

    // Index just before the first stack frame outside this class, or -1 if none.
    private static int findCallerIndex(StackTraceElement[] trace) {
        // Starts at index 3, skipping the first three frames of the stack.
        for (int i = 3; i < trace.length; i++) {
            String clsName = trace[i].getClassName();
            if (!clsName.equals(Logger.class.getName())) {
                return i - 1;
            }
        }
        return -1;
    }

    private static String getSimpleClassName(String name) {
        int lastIndex = name.lastIndexOf(".");
        // lastIndexOf gives -1 when there is no dot, so the whole name is kept; "a.b.Foo" becomes
        // "Foo".
        return name.substring(lastIndex + 1);
    }
}
