/*
 * Static helpers shared by screens. A general two-button dialog builder. Value ranges and labels
 * for the pressure and temperature limit pickers. Queued playback of tire alarm sounds, and
 * download of app updates with MD5 checks. The alarm logic shares alarmPlayer and the two pending
 * lists: a request that arrives during playback is parked in the pending lists, and the running
 * player's isReady check restarts playback with them. checkAppUpdate runs on a worker thread. It
 * picks a target file name, deletes other files in the download folder, reuses or downloads the
 * APK, and records the result under SpUtils keys after an MD5 check.
 */
package mate.steel.com.t620.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TireAlarmBean;
import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.common.audio.SequencePlayer;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.core.FileMd5;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.service.DownloadManager;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.ui.NumberPickerView;
import mate.steel.com.t620.ui.dialog.GeneralDialog;
import mate.steel.com.t620.usb.ResultCallback;

/**
 * <pre>
 *     备注   : 该类只用于实现一些简单的通用逻辑
 * </pre>
 */
public class AppHelper {
    /**
     * 待播放的车胎警告列表
     */
    public static List<TireAlarmBean> pendingAlarms;

    /**
     * Second alarm list. It is set and cleared together with pendingAlarms: set while a player is
     * running, cleared when a new playback starts.
     */
    public static List<TireAlarmBean> pendingSecondaryAlarms;

    public static void setBlackBackground(Activity activity) {
        activity.getWindow().getDecorView().setBackgroundResource(R.drawable.img_black_background);
    }

    public static Configuration getConfig(AppCompatActivity activity) {
        return activity.getResources().getConfiguration();
    }

    public static boolean isLandscape(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Same as showDialogWithOptions with expanded true and no content-text listener.
     */
    public static Dialog showDialog(Context context, @StringRes final int content, final @StringRes int leftText, final @StringRes int rightText,
                                    final View.OnClickListener leftListener, final View.OnClickListener rightListener) {
        return showDialogWithOptions(context, content, leftText, rightText, leftListener, rightListener, true, null);
    }

    public static Dialog showDialogWithOptions(Context context, @StringRes final int content, final @StringRes int leftText, final @StringRes int rightText,
                                               final View.OnClickListener leftListener, final View.OnClickListener rightListener, final boolean expanded, final View.OnClickListener contentListener) {
        // Views are set up in onContentReady, so contentText and the buttons exist by then. Each
        // button dismisses the dialog before calling its listener, and a null listener only
        // dismisses.
        Dialog dialog = new GeneralDialog(context) {
            @Override
            protected void onContentReady() {
                setExpanded(expanded);
                contentText.setText(content);
                leftButton.setText(leftText);
                rightButton.setText(rightText);
                contentText.setOnClickListener(contentListener);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (leftListener != null) {
                            leftListener.onClick(v);
                        }
                    }
                });
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (rightListener != null) {
                            rightListener.onClick(v);
                        }
                    }
                });
            }
        };
        dialog.show();
        return dialog;
    }

    /**
     * Values are in tenths: 26 to 60 gives 35 entries, shown as 2.6 to 6.0 through
     * formatAirPressure.
     */
    public static List<Integer> getPressureUpperRange() {
        List<Integer> list = new ArrayList<>();
        for (int i = 26; i <= 60; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * 9 to 39 in tenths, 31 entries, shown as 0.9 to 3.9.
     */
    public static List<Integer> getPressureLowerRange() {
        List<Integer> list = new ArrayList<>();
        for (int i = 9; i <= 39; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * 70 to 90, 21 entries, shown as plain numbers.
     */
    public static List<Integer> getTemperatureRange() {
        List<Integer> list = new ArrayList<>();
        for (int i = 70; i <= 90; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Builds the whole range on each call and checks it linearly; true only for whole values from
     * 26 to 60.
     */
    public static boolean isPressureUpperValue(int value) {
        return getPressureUpperRange().contains(value);
    }

    public static boolean isPressureLowerValue(int value) {
        return getPressureLowerRange().contains(value);
    }

    public static boolean isTemperatureValue(int value) {
        return getTemperatureRange().contains(value);
    }

    public static String[] getPressureUpperLabels() {
        List<Integer> list = getPressureUpperRange();
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Each tenth value is scaled before formatting, e.g. 26 becomes about 2.6f.
            result[i] = DeviceManager.getInstance().formatAirPressure(list.get(i) * 0.1f);
        }
        return result;
    }

    public static String[] getPressureLowerLabels() {
        List<Integer> list = getPressureLowerRange();
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = DeviceManager.getInstance().formatAirPressure(list.get(i) * 0.1f);
        }
        return result;
    }

    public static String[] getTemperatureLabels() {
        List<Integer> list = getTemperatureRange();
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i) + "";
        }
        return result;
    }

    public static boolean isPressureUpperKey(String key) {
        return TextUtils.equals(key, "pressureUpperLimit");
    }

    public static boolean isPressureLowerKey(String key) {
        return TextUtils.equals(key, "pressureLowerLimit");
    }

    public static boolean isTemperatureUpperKey(String key) {
        return TextUtils.equals(key, "temperatureUpperLimit");
    }

    /**
     * Picker positions are indexes into the matching range, with the maximum set to the last
     * index. A stored setting of 30 for the upper pressure selects index 4 (30 - 26). A stored
     * value outside the range leaves the picker's value unchanged, and an unknown key changes
     * nothing.
     */
    public static void bindPickerValues(NumberPickerView pickerView, String key) {
        if (isPressureUpperKey(key)) {
            String[] displayedValues = getPressureUpperLabels();
            pickerView.setDisplayedValues(displayedValues);
            pickerView.setMaxValue(displayedValues.length - 1);
            int maxAirValue = DeviceManager.getInstance().getSetting().getMaxAirValue();
            if (isPressureUpperValue(maxAirValue)) {
                pickerView.setValue(getPressureUpperRange().indexOf(maxAirValue));
            }
        }
        if (isPressureLowerKey(key)) {
            String[] displayedValues = getPressureLowerLabels();
            pickerView.setDisplayedValues(displayedValues);
            pickerView.setMaxValue(displayedValues.length - 1);
            int minAirValue = DeviceManager.getInstance().getSetting().getMinAirValue();
            if (isPressureLowerValue(minAirValue)) {
                pickerView.setValue(getPressureLowerRange().indexOf(minAirValue));
            }
        }
        if (isTemperatureUpperKey(key)) {
            String[] displayedValues = getTemperatureLabels();
            pickerView.setDisplayedValues(displayedValues);
            pickerView.setMaxValue(displayedValues.length - 1);
            int tpValue = DeviceManager.getInstance().getSetting().getTpValue();
            if (isTemperatureValue(tpValue)) {
                pickerView.setValue(getTemperatureRange().indexOf(tpValue));
            }
        }
    }

    /**
     * Non-null only while a sequence is playing; this is what tells startAlarmPlayback to queue
     * instead of start.
     */
    private static SequencePlayer alarmPlayer;

    /**
     * <pre>
     * 开始播放警告
     * </pre>
     *
     * @param alarms                首发警告数组
     * @param secondaryAlarms       存放次发警告的数组
     * @param completionCallback 结束播放的回调
     */
    public static void startAlarmPlayback(List<TireAlarmBean> alarms, List<TireAlarmBean> secondaryAlarms, final ResultCallback<Boolean> completionCallback) {
        // With alarm sound off nothing plays, the pending lists stay as they are, and
        // completionCallback is never called.
        if (AppSettings.isAlarmSoundOpen()) {
            // While playing, the new lists replace any pending ones, so only the latest request
            // survives; the running player's isReady picks them up.
            if (alarmPlayer != null) {
                pendingAlarms = alarms;
                pendingSecondaryAlarms = secondaryAlarms;
                return;
            }
            // loadAlarmSounds returns null for a null or empty list, and that null is passed to
            // SequencePlayer as is.
            final List<AssetFileDescriptor> alarmList = loadAlarmSounds(alarms);
            final List<AssetFileDescriptor> secondaryAlarmList = loadAlarmSounds(secondaryAlarms);
            // Clearing before the player starts keeps the new player's isReady from restarting at
            // once.
            pendingAlarms = null;
            pendingSecondaryAlarms = null;
            alarmPlayer = new SequencePlayer(alarmList, secondaryAlarmList) {
                @Override
                public void onFinished() {
                    // Reset before the callback so the callback can start a fresh playback.
                    alarmPlayer = null;
                    if (completionCallback != null) {
                        completionCallback.onResult(true);
                    }
                }

                @Override
                public boolean isReady() {
                    // When alarms are pending, the player stops and restarts with them and keeps
                    // the same callback. stopAlarmPlayback nulls alarmPlayer first, so the restart
                    // is not queued again.
                    boolean ready = ((pendingAlarms == null || pendingAlarms.isEmpty()) && (pendingSecondaryAlarms == null || pendingSecondaryAlarms.isEmpty()));
                    if (!ready) {
                        stopAlarmPlayback();
                        startAlarmPlayback(pendingAlarms, pendingSecondaryAlarms, completionCallback);
                        return false;
                    }
                    return true;
                }
            };
            alarmPlayer.start();
        }
    }

    /**
     * Does nothing when idle. completionCallback is not called from here.
     */
    public static void stopAlarmPlayback() {
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * Resolves each alarm to a raw resource named "alarm" + tire position + alarm type, e.g.
     * position 1 and type 2 give alarm12. Returns null for null or empty input. An alarm whose
     * resource cannot be opened is logged and skipped, so the result can be shorter than the
     * input.
     */
    public static List<AssetFileDescriptor> loadAlarmSounds(List<TireAlarmBean> alarms) {
        List<AssetFileDescriptor> result = null;
        if (alarms != null && !alarms.isEmpty()) {
            result = new ArrayList<>();
            Resources resources = Utils.getApp().getResources();
            String packageName = Utils.getApp().getPackageName();
            for (TireAlarmBean bean : alarms) {
                try {
                    AssetFileDescriptor descriptor = resources.openRawResourceFd(resources.getIdentifier("alarm"
                            + bean.getTirePosition() + bean.getAlarmType().getType(), "raw", packageName));
                    result.add(descriptor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * <pre>
     * 检查应用更新
     * </pre>
     */
    public static synchronized void checkAppUpdate(final ResultCallback<DownloadTask> callback) {
        // Base info is read on the calling thread and used without a null check, so it has to be
        // stored before this runs.
        final AppBaseInfoBean baseInfoBean = AppSettings.getAppBaseInfo();
        CommonUtils.runOnWorkThread(new Runnable() {
            @Override
            public synchronized void run() {
                String appVersion = baseInfoBean.getAppversionAndroid();
                // Nothing happens unless CommonUtils.isUpdateAvailable accepts the server version.
                if (CommonUtils.isUpdateAvailable(appVersion)) {
                    LogUtils.i("try update app, server version = " +
                            appVersion + " , local version = " + AppUtils.getAppVersionName());
                    final File folder = new File(MyApplication.getExternalPath() + "/.t620_vietnam/");
                    final String url = baseInfoBean.getAndroidAppurl();
                    if (url == null) {
                        return;
                    }
                    // The remote last-modified time becomes part of the file name, so a changed
                    // server file gets a new name. A result of 0 falls back to the last saved
                    // value, which defaults to 0, and a nonzero result is saved for later.
                    long time = CommonUtils.getRemoteLastModified(url);
                    if (time == 0) {
                        time = SpUtils.get("androidAppurl_lastModified", time);
                    } else {
                        SpUtils.put("androidAppurl_lastModified", time);
                    }
                    // App name "X", version 1.2 and time 12345 give X_1.2_12345.apk.
                    final String fileName = Utils.getApp().getString(R.string.app_name) + "_" + appVersion + "_" + time + ".apk";
                    boolean folderExists = FileUtils.createOrExistsDir(folder);
                    if (folderExists) {
                        // Deletes every file in the folder except the target name, so at most the
                        // current APK stays; a failed delete is only logged.
                        List<File> files = FileUtils.listFilesInDir(folder);
                        if (!files.isEmpty()) {
                            for (File file : files) {
                                if (!TextUtils.equals(fileName, file.getName())) {
                                    try {
                                        FileUtils.delete(file);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Only fetchProgress, which logs bytes done against the total, and taskEnd
                        // act; the other callbacks are empty.
                        DownloadListener listener = new DownloadListener() {
                            @Override
                            public void taskStart(@NonNull DownloadTask task) {

                            }

                            @Override
                            public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

                            }

                            @Override
                            public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                            }

                            @Override
                            public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

                            }

                            @Override
                            public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

                            }

                            @Override
                            public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                            }

                            @Override
                            public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                            }

                            @Override
                            public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                            }

                            @Override
                            public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
                                BreakpointInfo bpInfo = task.getInfo();
                                if (bpInfo != null) {
                                    LogUtils.d(Thread.currentThread() + " appUpdate", bpInfo.getTotalOffset() + "/" + bpInfo.getTotalLength());
                                }
                            }

                            @Override
                            public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                            }

                            @Override
                            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                                // Ends other than COMPLETED leave the flags as they were set
                                // before the download: not complete, with an empty path.
                                if (cause == EndCause.COMPLETED) {
                                    // An MD5 mismatch deletes the file, clears the saved path and
                                    // marks the download incomplete.
                                    if (!verifyDownloadedApk(task)) {
                                        SpUtils.put("PER_KEY_APP_DOWN_PATH", "");
                                        SpUtils.put("PER_KEY_APP_DOWN_COMPLETE", false);
                                        return;
                                    }
                                    SpUtils.put("PER_KEY_APP_DOWN_PATH", folder.getAbsolutePath() + "/" + fileName);
                                    SpUtils.put("PER_KEY_NEW_APP_VERSION", baseInfoBean.getAppversionAndroid());
                                    SpUtils.put("PER_KEY_NEW_APP_VERSION_MD5", baseInfoBean.getAndroidAppMd5());
                                    SpUtils.put("PER_KEY_APP_DOWN_COMPLETE", true);
                                    // A fresh download reports to the DownloadManager callback,
                                    // not to this method's callback.
                                    DownloadManager.getInstance().getCallback().onCompleted(task);
                                }
                            }
                        };
                        final DownloadTask downloadTask = CommonUtils.buildDownloadTask(url, folder, fileName);
                        // A file already complete is only verified and reported to the caller's
                        // callback, with no new download.
                        if (StatusUtil.isCompleted(downloadTask)) {
                            if (!verifyDownloadedApk(downloadTask)) {
                                SpUtils.put("PER_KEY_APP_DOWN_COMPLETE", false);
                                SpUtils.put("PER_KEY_APP_DOWN_PATH", "");
                                return;
                            }
                            SpUtils.put("PER_KEY_APP_DOWN_PATH", folder.getAbsolutePath() + "/" + fileName);
                            SpUtils.put("PER_KEY_NEW_APP_VERSION", baseInfoBean.getAppversionAndroid());
                            SpUtils.put("PER_KEY_NEW_APP_VERSION_MD5", baseInfoBean.getAndroidAppMd5());
                            SpUtils.put("PER_KEY_APP_DOWN_COMPLETE", true);
                            if (callback != null) {
                                callback.onResult(downloadTask);
                            }
                        } else {
                            // The flags are reset before the download starts, so a partial file is
                            // never recorded as ready.
                            SpUtils.put("PER_KEY_APP_DOWN_COMPLETE", false);
                            SpUtils.put("PER_KEY_APP_DOWN_PATH", "");
                            CommonUtils.runDownloadTask(downloadTask, listener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks against the MD5 now stored in AppSettings. Missing base info or an empty MD5 fails
     * the check, and a failed check deletes the task's file.
     */
    private static boolean verifyDownloadedApk(DownloadTask task) {
        AppBaseInfoBean appBaseInfoBean = AppSettings.getAppBaseInfo();
        String md5 = "";
        if (appBaseInfoBean != null) {
            md5 = appBaseInfoBean.getAndroidAppMd5();
        }
        boolean result = verifyFileMd5(md5, task.getFile());
        if (!result) {
            if (task.getFile() != null) {
                task.getFile().delete();
            }
            LogUtils.w("-----------文件MD5校验不通过----------");
            return false;
        }
        return true;
    }

    /**
     * <pre>
     * 验证文件MD5值是否相等
     * </pre>
     *
     * @param md5  已知的md5值
     * @param file 文件
     * @return 是否相等
     */
    public static boolean verifyFileMd5(String md5, File file) {
        // Returns false for an empty expected MD5, a null file, or a path that is not an existing
        // regular file; the comparison ignores case.
        if (TextUtils.isEmpty(md5) || (file == null)) {
            return false;
        } else {
            if (file.exists() && file.isFile()) {
                String fileMd5 = FileMd5.getFileMd5(file);
                LogUtils.i("校验MD5：" + md5 + "\n" + "文件MD5：" + fileMd5);
                return md5.equalsIgnoreCase(fileMd5);
            } else {
                return false;
            }
        }
    }

    /**
     * Sets the height to 7.77% of screen height in portrait and 12.67% in landscape, truncated to
     * int: for 1000 px that is 77 or 126. Any other orientation leaves the layout params
     * unchanged.
     */
    public static void adjustLayoutHeight(AppCompatActivity context, View viewContainer) {
        int screenHeight = CommonUtils.getScreenHeight();
        Configuration configuration = AppHelper.getConfig(context);
        if (AppHelper.isPortrait(configuration)) {
            viewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.0777f)));
        }
        if (AppHelper.isLandscape(configuration)) {
            viewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.1267f)));
        }
    }

}
