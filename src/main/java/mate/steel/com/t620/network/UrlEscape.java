/*
 * Percent-encodes and decodes the three Base64 characters that clash with form encoding, and
 * escapes quotes and backslashes in JSON values. Every public method returns null or empty input
 * unchanged.
 */
package mate.steel.com.t620.network;

import android.text.TextUtils;

public class UrlEscape {

    public static String escapeUrl(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return base64;
        }
        // + -> %2B
        base64 = base64.replace("+", "%2B");
        // = -> %3D
        base64 = base64.replace("=", "%3D");
        // / -> %2F
        return base64.replace("/", "%2F");
    }

    public static String unescapeUrl(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return base64;
        }
        base64 = base64.replace("%2B", "+");
        base64 = base64.replace("%3D", "=");
        return base64.replace("%2F", "/");
    }

    /**
     * For example, a"b\c becomes a%22b\\c: the quote turns into %22 and the backslash is doubled.
     */
    public static String escapeJsonValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        //引号 -> %22
        value = value.replace("\"", "%22");
        return escapeBackslashes(value);
    }

    /**
     * Backslashes are doubled before %22 is expanded, so the backslash added to each quote is not
     * doubled again; a%22b yields a\"b.
     */
    public static String unescapeJsonValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        value = escapeBackslashes(value);
        // %22 -> \"
        return value.replace("%22", "\\\"");
    }

    private static String escapeBackslashes(String value) {
        // \->\\
        return value.replace("\\", "\\\\");
    }
}
