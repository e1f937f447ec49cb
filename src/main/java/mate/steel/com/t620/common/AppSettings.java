/*
 * Reads and writes the app's persisted settings through SpUtils under fixed keys. These cover the
 * alarm sound switch, the floating window switch and position, the show time, cached app and user
 * info as JSON, and the server-to-local clock offset. Each getter passes a default to SpUtils,
 * used when nothing is stored, and object values pass through JsonHelper in both directions.
 */
package mate.steel.com.t620.common;

import android.text.TextUtils;

import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.core.JsonHelper;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.core.TimeLevels;
import mate.steel.com.t620.http.bean.UserInfoBean;

/**
 * The app's own settings, kept in SpUtils' preferences so that they last across restarts.
 */
public class AppSettings {
    /**
     * These strings are the stored preference names; renaming one loses the value already saved
     * under it.
     */
    private static final String KEY_ALARM_SOUND = "PER_KEY_ALARM_SOUND_OPEN";
    private static final String KEY_FLOATING_WINDOW = "PER_KEY_FLOATING_WINDOW_OPEN";
    private static final String KEY_FLOATING_X = "PER_KEY_FLOATING_WINDOW_X";
    private static final String KEY_FLOATING_Y = "PER_KEY_FLOATING_WINDOW_Y";
    private static final String KEY_SHOW_TIME = "PER_KEY_SHOW_TIME";
    private static final String KEY_APP_BASE_INFO = "PER_KEY_APP_BASE_INFO";
    private static final String KEY_DIFFERENCE_TIMESTAMP = "PER_KEY_DIFFERENCE_TIMESTAMP";
    private static final String KEY_USER_INFO = "PER_KEY_USER_INFO";

    public static boolean isAlarmSoundOpen() {
        // Defaults to true: the alarm sound is on until turned off.
        return SpUtils.getBoolean(KEY_ALARM_SOUND, true);
    }

    public static void setAlarmSoundOpen(boolean open) {
        SpUtils.put(KEY_ALARM_SOUND, open);
    }

    public static boolean isFloatingWindowOpen() {
        return SpUtils.getBoolean(KEY_FLOATING_WINDOW, false);
    }

    public static void setFloatingWindowOpen(boolean open) {
        SpUtils.put(KEY_FLOATING_WINDOW, open);
    }

    public static int getFloatingWindowX() {
        return (int) SpUtils.get(KEY_FLOATING_X, 0);
    }

    public static int getFloatingWindowY() {
        return (int) SpUtils.get(KEY_FLOATING_Y, 0);
    }

    /**
     * Stored as two separate puts, read back by getFloatingWindowX and getFloatingWindowY.
     */
    public static void setFloatingWindowPosition(int x, int y) {
        SpUtils.put(KEY_FLOATING_X, x);
        SpUtils.put(KEY_FLOATING_Y, y);
    }

    /**
     * One of TimeLevels.LEVELS.
     */
    public static String getShowTime() {
        // Defaults to the third entry of TimeLevels.LEVELS.
        return SpUtils.getString(KEY_SHOW_TIME, TimeLevels.LEVELS[2]);
    }

    public static void setShowTime(String showTime) {
        SpUtils.put(KEY_SHOW_TIME, showTime);
    }

    /**
     * The stay time in seconds; -1 is "forever".
     */
    public static int getShowTimeSeconds() {
        String showTime = getShowTime();
        try {
            // Removes every "s" and parses the rest, e.g. a stored "10s" gives 10. Text that still
            // does not parse falls back to the default level.
            return Integer.parseInt(showTime.replace("s", ""));
        } catch (NumberFormatException e) {
            // Relies on the default level itself parsing once its "s" is removed.
            return Integer.parseInt(TimeLevels.LEVELS[2].replace("s", ""));
        }
    }

    public static AppBaseInfoBean getAppBaseInfo() {
        String json = SpUtils.getString(KEY_APP_BASE_INFO, "");
        // An empty string means nothing stored, or cleared by setAppBaseInfo(null); the result is
        // then null.
        return TextUtils.isEmpty(json) ? null : JsonHelper.fromJson(json, AppBaseInfoBean.class);
    }

    public static void setAppBaseInfo(AppBaseInfoBean appBaseInfo) {
        // Null is stored as "", which getAppBaseInfo turns back into null.
        SpUtils.put(KEY_APP_BASE_INFO, appBaseInfo == null ? "" : JsonHelper.toJson(appBaseInfo));
    }

    /**
     * @param difference the server's time less this machine's, in milliseconds
     */
    public static void setDifferenceTimestamp(long difference) {
        // Read by getCurrentTimestamp; until this is called the offset is 0.
        SpUtils.put(KEY_DIFFERENCE_TIMESTAMP, difference);
    }

    /**
     * The server's time now, in milliseconds.
     */
    public static String getCurrentTimestamp() {
        // Local clock plus the stored offset, as decimal text, e.g. local 1000 and difference 250
        // give "1250". With no offset stored, it is the local time.
        return String.valueOf(System.currentTimeMillis() + SpUtils.get(KEY_DIFFERENCE_TIMESTAMP, 0));
    }

    public static void setUserInfo(UserInfoBean userInfo) {
        // Stored as JSON text; nothing in this class reads it back.
        SpUtils.put(KEY_USER_INFO, JsonHelper.toJson(userInfo));
    }
}
