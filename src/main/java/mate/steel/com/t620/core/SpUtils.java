package mate.steel.com.t620.core;

import com.blankj.utilcode.util.SPUtils;

/**
 * The app's preferences, kept in the same "preference" file as the units (DeviceManager).
 */
public class SpUtils {
    private static final String PREFERENCE_NAME = "preference";

    private static SPUtils preferences() {
        return SPUtils.getInstance(PREFERENCE_NAME);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().put(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static long get(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void put(String key, String value) {
        preferences().put(key, value);
    }

    public static void put(String key, boolean value) {
        preferences().put(key, value);
    }

    public static void put(String key, long value) {
        preferences().put(key, value);
    }
}
