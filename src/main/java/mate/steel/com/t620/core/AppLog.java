package mate.steel.com.t620.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * App log: every line goes to logcat and, once init has named a directory, to one file per day
 * in it ("t620_yyyyMMdd.log"). Lines are written on one writer thread in the order they were
 * logged; flush writes what is pending on the caller's thread. A line that cannot be written (no
 * storage permission yet, no directory) is dropped without an exception.
 */
public class AppLog {
    private static final String TAG = "AppLog";
    private static final String FILE_PREFIX = "t620_";
    private static final String FILE_SUFFIX = ".log";

    /**
     * Gives the receiver's details for the log.
     */
    public interface DevInfoSource {
        String getDevInfo();
    }

    private static final Object lock = new Object();
    private static final LinkedList<String> pendingLines = new LinkedList<>();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static volatile String logDirectory;
    private static volatile DevInfoSource devInfoSource;

    private static final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AppLogWriter");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    /**
     * @param context   used only when directory is empty: the app's own files directory "Log"
     * @param directory the log directory
     */
    public static void init(Context context, String directory) {
        if (TextUtils.isEmpty(directory) && context != null) {
            File dir = context.getExternalFilesDir("Log");
            directory = dir != null ? dir.getAbsolutePath() : null;
        }
        logDirectory = directory;
        log("------ app start ------");
    }

    public static void setDeviceInfo(DevInfoSource source) {
        devInfoSource = source;
        if (source != null) {
            log("device info: " + source.getDevInfo());
        }
    }

    /**
     * The arguments are joined with spaces into one line.
     */
    public static void log(Object... args) {
        StringBuilder builder = new StringBuilder();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(args[i]);
            }
        }
        String message = builder.toString();
        Log.i(TAG, message);
        write(message);
    }

    /**
     * A frame sent to or received from the receiver, as hex.
     *
     * @param sent true for a frame the app sent, false for one it received
     */
    public static void log(boolean sent, byte[] frame) {
        String message = (sent ? "send: " : "recv: ") + HexUtils.bytesToHexString(frame);
        Log.d(TAG, message);
        write(message);
    }

    public static void debug(String message) {
        Log.d(TAG, "" + message);
        write(message);
    }

    public static void tagDebug(String tag, String message) {
        Log.d(tag, "" + message);
        write(tag + ": " + message);
    }

    public static void tagInfo(String tag, String message) {
        Log.i(tag, "" + message);
        write(tag + ": " + message);
    }

    private static void write(String message) {
        if (logDirectory == null) {
            return;
        }
        synchronized (lock) {
            pendingLines.add(timeFormat.format(new Date()) + " " + message);
        }
        try {
            writer.execute(writeTask);
        } catch (Exception e) {
            Log.w(TAG, "log writer refused the line", e);
        }
    }

    /**
     * Writes every pending line now, on the caller's thread.
     */
    public static void flush() {
        synchronized (lock) {
            if (pendingLines.isEmpty()) {
                return;
            }
            Writer out = null;
            try {
                File dir = new File(logDirectory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, FILE_PREFIX + dayFormat.format(new Date()) + FILE_SUFFIX);
                boolean newFile = !file.exists();
                out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                if (newFile && devInfoSource != null) {
                    out.write("device info: " + devInfoSource.getDevInfo() + "\n");
                }
                for (String line : pendingLines) {
                    out.write(line);
                    out.write("\n");
                }
            } catch (Exception e) {
                // 没有存储权限时写不了，丢弃
                Log.w(TAG, "log not written: " + e);
            } finally {
                pendingLines.clear();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        Log.w(TAG, "log not closed: " + e);
                    }
                }
            }
        }
    }

    /**
     * The log files, oldest first; empty when there are none.
     */
    public static List<File> getLogFiles() {
        flush();
        List<File> files = new ArrayList<>();
        if (logDirectory == null) {
            return files;
        }
        File[] list = new File(logDirectory).listFiles();
        if (list == null) {
            return files;
        }
        for (File file : list) {
            if (file.isFile() && file.getName().startsWith(FILE_PREFIX) && file.getName().endsWith(FILE_SUFFIX)) {
                files.add(file);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    /**
     * The newest log file, or null.
     */
    public static File getLastLogFile() {
        List<File> files = getLogFiles();
        return files.isEmpty() ? null : files.get(files.size() - 1);
    }
}
