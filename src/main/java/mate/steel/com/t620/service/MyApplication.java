/*
 * Application class that, at process start, sets up logging, language, utilities, crash reports,
 * sound and the floating tyre overlay. It also tracks activities through lifecycle callbacks. The
 * tracker's counts let HandlerService and backgroundTask tell whether any activity is started, and
 * finishAllActivities closes every tracked activity. enterBackground schedules backgroundTask
 * after the configured number of seconds; unless a tyre is abnormal, that task sends the user
 * home, starts HandlerService and finishes all activities. Static helpers register a connectivity
 * receiver once and start or stop the LocationReporter created with it.
 */
package mate.steel.com.t620.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.LanguageManager;
import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.core.BackgroundExecutor;
import mate.steel.com.t620.core.LocationDbManager;
import mate.steel.com.t620.core.SoundPlayer;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.core.StoragePaths;
import mate.steel.com.t620.core.TyreAbnormalChecker;
import mate.steel.com.t620.overlay.TyreFloatController;
import mate.steel.com.t620.yingyan.LocationReporter;
import mate.steel.com.t620.yingyan.NetworkChangReceiver;

public class MyApplication extends Application {

    /**
     * Created only by registerNetworkReceiver; until then setNetworkMonitoring does nothing.
     */
    private static LocationReporter locationReporter;

    /**
     * Empty until onCreate stores the external storage directory.
     */
    private static String externalStoragePath = "";
    private ActivityTracker activityTracker = new ActivityTracker();
    private SoundPlayer soundPlayer = SoundPlayer.getInstance();
    /**
     * Overlay controller that HandlerService reads through appInstance; it is null until onCreate.
     */
    public TyreFloatController tyreFloatController;
    /**
     * Created with the application on the main thread, so backgroundTask runs there.
     */
    public Handler mainHandler = new Handler();
    /**
     * Set by enterBackground or setBackgroundFlag; while it is true, enterBackground does nothing.
     */
    private boolean inBackground = false;
    /**
     * Prevents CrashUtils from being initialised twice.
     */
    private boolean crashInitDone = false;
    public static MyApplication appInstance;

    public static String getExternalPath() {
        return externalStoragePath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);

        appInstance = this;
        AppLog.init(this, StoragePaths.Directories.logDirectory);
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        LanguageManager.install(this, MainScreenActivity.class);
        Utils.init(this);
        initCrashHandler();
        soundPlayer.init(this);
        registerActivityLifecycleCallbacks(activityTracker);
        tyreFloatController = new TyreFloatController();

        // On first run or after the version name changes, the stored version is updated and the
        // cancelled-update marker is reset to the string "null".
        String oldVer = SpUtils.getString("PER_KEY_LAST_LOCAL_APP_VERSION", "");
        String newVer = AppUtils.getAppVersionName();
        if ("".equals(oldVer) || !newVer.equals(oldVer)) {
            SpUtils.putString("PER_KEY_LAST_LOCAL_APP_VERSION", newVer);
            SpUtils.putString("LAST_CANCEL_APP_UPDATE_VERSION", "null");
        }
    }

    /**
     * 初始化支持在崩溃时将错误报告保存到SD卡
     *
     * <p>需要在AndroidManifest.xml的权限设置中添加
     * android.permission.WRITE_EXTERNAL_STORAGE 写入SD卡的权限</p>
     */
    public void initCrashHandler() {
        // Without write permission, the method returns before setting crashInitDone, so a later
        // call can still install the handler once permission is granted.
        int granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (crashInitDone) {
            return;
        }
        crashInitDone = true;
        File f = new File(StoragePaths.Directories.crashDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }
        CrashUtils.OnCrashListener listener = new CrashUtils.OnCrashListener() {
            @Override
            public void onCrash(CrashUtils.CrashInfo crashInfo) {
                crashInfo.getThrowable().printStackTrace();
                AppLog.flush();
            }
        };
        CrashUtils.init(StoragePaths.Directories.crashDirectory,listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes so the chosen language is reapplied instead of the system
        // one.
        LanguageManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the current language before any resources are loaded.
        super.attachBaseContext(LanguageManager.applyCurrentLanguage(base));
        MultiDex.install(this);
    }

    public synchronized void enterBackground() {

        if (!inBackground) {
            // Time since boot, including sleep. Under 120000 ms (two minutes) it is treated as a
            // recent engine start: for example, 90000 shows the toast and clears the location
            // database.
            long electricitySpendTime = SystemClock.elapsedRealtime();
            if (electricitySpendTime < 120 * 1000) {
                ToastUtils.showShort(getString(R.string.strEngineStart));
            }
            inBackground = true;
            // Removes any earlier schedule so only one backgroundTask is pending.
            mainHandler.removeCallbacks(backgroundTask);
            int showTime = AppSettings.getShowTimeSeconds();
            AppLog.log("------try go background------ showTime = " + showTime);
            // A negative setting disables automatic backgrounding; 0 posts the task without delay.
            if (showTime > -1) {
                mainHandler.postDelayed(backgroundTask, showTime * 1000);
            }
            //点火时间小于2分钟
            if (electricitySpendTime < 120 * 1000) {
                // The database clear runs on a background executor, off the main thread.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        LocationDbManager.getInstance().clearAll();
                    }
                });
            }

        }
    }


    /**
     * Does nothing while any tyre is abnormal, so the screen stays up. Otherwise the home screen
     * is shown only if an activity is started; then HandlerService is started and all activities
     * are finished.
     */
    private Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            if (!TyreAbnormalChecker.hasAbnormalTyre()) {
                MyApplication app = MyApplication.this;
                if (app.hasStartedActivity()) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
                Intent handlingIntent=new Intent(MyApplication.this,HandlerService.class);
                startService(handlingIntent);
                finishAllActivities();
                AppLog.log("------to go background------");
            }

        }
    };

    public void setBackgroundFlag() {
        inBackground = true;
    }

    public boolean hasStartedActivity() {
        // Above zero while at least one activity is between onStart and onStop.
        return activityTracker.startedCount > 0;
    }

    public boolean isActivityRunning(Activity act) {
        return activityTracker.isActivityOpen(act);
    }

    public boolean hasCreatedActivity() {
        return activityTracker.getCreatedCount() > 0;
    }

    /**
     * Exceptions from finishing are printed, not thrown, so callers continue.
     */
    public void finishAllActivities() {
        try {
            activityTracker.finishAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts created and started activities, keeps created ones by hashCode, and keeps a stack of
     * resumed ones.
     */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private int startedCount = 0;
        private int createdCount = 0;
        /**
         * Activities that are created and not yet destroyed, keyed by hashCode; used for class
         * lookup and finishAll.
         */
        private HashMap<Integer, Activity> activities = new HashMap<>();
        /**
         * Pushed on resume and popped on pause; pop removes the top entry, whichever activity
         * paused.
         */
        private Stack<Activity> activityStack = new Stack<>();

        public boolean isActivityOpen(Activity act) {
            return isClassOpen(act.getClass());
        }

        /**
         * Compares class names, so any open instance of the class matches; null returns false.
         */
        public boolean isClassOpen(Class cls) {
            if (cls != null) {
                Collection<Activity> acts = activities.values();
                if (acts != null && acts.size() > 0) {
                    Class tempCls;
                    for (Activity act : acts) {
                        tempCls = act.getClass();
                        if (tempCls.getName().equals(cls.getName())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            createdCount++;
            activities.put(activity.hashCode(), activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            AppLog.debug("onActivityResumed>>>>>>>>>>>>>>>" + startedCount);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityStack.push(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!activityStack.empty()) {
                activityStack.pop();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Counterpart of the increment in onActivityStarted; the two stay balanced only while
            // each start is followed by a stop.
            startedCount--;
            AppLog.debug("onActivityPaused>>>>>>>>>>>>>>>" + startedCount);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            createdCount--;
            activities.remove(activity.hashCode());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        public int getCreatedCount() {

            return createdCount;

        }

        /**
         * Finishes a copy of the activities, so removals from the map while finishing cannot
         * disturb the loop.
         */
        protected void finishAll() {
            Collection<Activity> acts = activities.values();
            if (acts != null) {
                ArrayList<Activity> tempList = new ArrayList<>();
                tempList.addAll(acts);
                for (Activity act : tempList) {
                    if (act != null) {
                        act.finish();
                    }
                }
            }


        }
    }


    /**
     * Registers the receiver only once, using the existence of locationReporter as the guard, and
     * uses the application context from Utils.
     */
    public static void registerNetworkReceiver() {
        if (locationReporter == null) {
            locationReporter = new LocationReporter();

            IntentFilter filter = new IntentFilter();

            // The system broadcast sent when network connectivity changes.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            NetworkChangReceiver mReceiver = new NetworkChangReceiver();
            Utils.getApp().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * true starts the reporter and false stops it with argument false; calls before
     * registerNetworkReceiver are ignored.
     */
    public static void setNetworkMonitoring(boolean openMonitoring) {
        if (locationReporter != null) {
            if(!openMonitoring){
                locationReporter.stop(false);
            }else{
                locationReporter.start();
            }
        }
    }

}
