package mate.steel.com.t620.usb;

import android.util.Log;

/**
 * Logcat output of the USB layer and the screens. Lines meant for the log files go through
 * core.AppLog instead.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";

    public static void log(String message) {
        Log.i(TAG, "" + message);
    }

    public static void debug(String message) {
        Log.d(TAG, "" + message);
    }

    public static void info(String message) {
        Log.i(TAG, "" + message);
    }
}
