/*
 * Keeps a USB tyre-monitoring device connected and turns its tyre readings into alarm sound, the
 * main screen or the floating overlay. onCreate drops any earlier device connection and reconnects
 * with this service's connection and permission listeners. On connect, startUsbMonitoring sends a
 * status command; when that succeeds, device info is read and the tyre list requested. Each
 * tyre-data completion is posted to the main handler, passed through handleTyreInfo, and followed
 * by a tyre read subscription if none is active. currentAlarmState holds the summed abnormal
 * state, so sound is only restarted or stopped when that sum changes; several paths zero it to
 * force a replay.
 */
package mate.steel.com.t620.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import io.reactivex.disposables.Disposable;
import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.LanguageManager;
import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.bean.TireAlarmBean;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.event.BooleanHolder;
import mate.steel.com.t620.event.SettingsResetEvent;
import mate.steel.com.t620.event.StateFlag;
import mate.steel.com.t620.overlay.FloatingView;
import mate.steel.com.t620.transport.StateListener;
import mate.steel.com.t620.usb.AppLogger;
import mate.steel.com.t620.usb.ConnectionStateListener;
import mate.steel.com.t620.usb.ResultCallback;
import mate.steel.com.t620.usb.UsbTransferTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HandlerService extends Service {
    private final static String TAG = HandlerService.class.getSimpleName();
    /**
     * Static handle to the running service, assigned in onCreate.
     */
    public static HandlerService serviceInstance;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the service (the
     * main thread). It moves device callbacks onto that thread, and onDestroy uses it to drop
     * pending posts.
     */
    private Handler handler = new Handler();
    /**
     * Pending status command from startUsbMonitoring; cancelled before a new one is sent and again
     * in onDestroy.
     */
    private UsbTransferTask statusTask;
    /**
     * Asks the device for its tyre list. It is run directly after a passed status check, and
     * removed from the handler on disconnect.
     */
    private Runnable detectTask = new Runnable() {
        @Override
        public void run() {
            DeviceManager.getInstance().requestTyreList();
        }
    };
    /**
     * Taken from the first start intent's "afterOpenMainScreen" extra. While true, the next status
     * check launches the main screen instead of refreshing the overlay, and then clears it so this
     * happens once.
     */
    private boolean openedAfterMain = false;
    /**
     * Ensures only the first onStartCommand reads the extra; later starts leave openedAfterMain as
     * it is.
     */
    private boolean started = false;

    private StateListener connectCallback = new StateListener() {
        @Override
        public void onConnectFailed() {
            AppLogger.log(">>>>>>>>>connect status : connectFail");
            AppLog.log("---ConnectFail---");
        }

        @Override
        public void onConnecting() {
            AppLogger.log(">>>>>>>>>connect status : startConnect");
            AppLog.log("---StartConnect---");
        }

        @Override
        public void onConnected() {
            AppLogger.log(">>>>>>>>>connect status : connectSuccess");
            // Zeroed so the first tyre update after connecting counts as a change. For example, if
            // the sum was 3 before a reconnect and is still 3, changed would be false without
            // this, and no sound would start.
            currentAlarmState = 0;
            AppLog.log("---ConnectSuccess---");
            startUsbMonitoring();
            EventBus.getDefault().post(new StateFlag(true));
        }

        @Override
        public void onDisconnected() {
            AppLogger.log(">>>>>>>>>connect status : disConnect");
            AppLog.log("---Disconnect---");
            AppLog.tagDebug(TAG, ">>>>>>>>>>>>>>disConnect");
            // Stops a tyre-list request that is still queued on the handler.
            handler.removeCallbacks(detectTask);
            EventBus.getDefault().post(new StateFlag(false));
            AppHelper.stopAlarmPlayback();
            // Re-evaluates alarms and refreshes the overlay from the tyre data DeviceManager still
            // holds.
            handleTyreInfo(DeviceManager.getInstance().getTyres());
        }
    };
    /**
     * Receives the USB permission result. A grant opens the device; a refusal shows a toast,
     * posted through the handler so it appears on the main thread whichever thread reports the
     * result.
     */
    private ConnectionStateListener usbPermissionCallback = new ConnectionStateListener() {
        @Override
        public void onConnectionChanged(boolean state) {
            if (state) {
                DeviceManager.getInstance().open();
                AppLog.tagInfo(TAG, "try Permission access usb");
            } else {
                AppLog.tagInfo(TAG, "not Permission access usb");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HandlerService.this, R.string.descri_not_permission, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /**
     * Registered as DeviceManager's completion callback in onCreate; the Boolean is ignored. Each
     * completion handles the current tyres on the main thread, then starts a read subscription if
     * none is running.
     */
    private ResultCallback<Boolean> tyreUpdateCallback = new ResultCallback<Boolean>() {
        @Override
        public void onResult(Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleTyreInfo(DeviceManager.getInstance().getTyres());
                    subscribeTyreData();
                }
            });
        }
    };
    /**
     * Passed to startAlarmPlayback. When it reports back, the state is zeroed so the following
     * tyre update counts as a change and restarts sound if alarms remain.
     */
    private ResultCallback<Boolean> alarmCallback = new ResultCallback<Boolean>() {
        @Override
        public void onResult(Boolean result) {
            currentAlarmState = 0;
        }
    };
    /**
     * Subscription returned by readAllTyres; kept so only one read runs at a time, and disposed in
     * onDestroy.
     */
    private Disposable loadDisposable;
    /**
     * Last sum from sumAbnormalState: the low bytes of the states of abnormal tyres at positions
     * below 5; 0 means no alarm is recorded.
     */
    private int currentAlarmState = 0;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved language, so strings for the toast and
        // notification resolve in that language.
        super.attachBaseContext(LanguageManager.applySavedLanguage(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LanguageManager.applySavedLanguage(this);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        serviceInstance = this;
        // Close and disconnect run before connect, so an earlier connection cannot keep listeners
        // other than this instance's.
        DeviceManager.getInstance().close();
        DeviceManager.getInstance().disconnect();
        DeviceManager.getInstance().connect(getApplicationContext(), null, connectCallback, usbPermissionCallback, true);
        // Without this callback, tyre updates would never reach handleTyreInfo or start the read
        // subscription.
        DeviceManager.getInstance().setCompletionCallback(tyreUpdateCallback);

        Intent notificationIntent = new Intent(this, MainScreenActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getText(R.string.app_name))
                .setContentIntent(pendingIntent)
                .build();

        // FLAG_NO_CLEAR stops the user from swiping the notification away; id 1 is reused, so
        // later notify calls with that id replace it.
        notification.flags = Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        DownloadManager.getInstance().init(this);
    }

    private void subscribeTyreData() {
        // A new read starts only when none exists or the last was disposed, so repeated
        // completions do not stack subscriptions.
        if (loadDisposable == null || loadDisposable.isDisposed()) {
            loadDisposable = DeviceManager.getInstance().readAllTyres(DeviceManager.getInstance().getTyres(),null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // The read subscription, the status task and the device connection are released and the
        // completion callback dropped, so nothing reaches the destroyed service.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        releaseUsbSubscription();
        DeviceManager.getInstance().setCompletionCallback(null);
        DeviceManager.getInstance().close();
        DeviceManager.getInstance().disconnect();
        // Drops every pending post, including detectTask, toasts and queued tyre handling, so none
        // runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (AppUtils.isAppDebug()) {
            Toast.makeText(this,"service is onDestroy",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * After a settings reset, sound is stopped and the current tyres are re-evaluated.
     * currentAlarmState is not zeroed here, so sound restarts only if the summed state differs
     * from the last one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterReSetting(SettingsResetEvent event) {
        if (event != null) {
            AppHelper.stopAlarmPlayback();
            handleTyreInfo(DeviceManager.getInstance().getTyres());
        }
    }

    /**
     * A true value forces a replay: with the state zeroed, any nonzero sum counts as a change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterAbnormalVoiceStateEvent(BooleanHolder holder) {
        if (holder != null && holder.getValue()) {
            currentAlarmState = 0;      //重置
            handleTyreInfo(DeviceManager.getInstance().getTyres());
        }
    }

    /**
     * 出现新报警时,把显示界面前置显示
     */
    private void handleTyreInfo(final Object tyreInfo) {
        // Anything that is not a TyreInfoCollection, including null, is ignored with no overlay
        // update.
        if (tyreInfo != null && tyreInfo instanceof TyreInfoCollection) {
            final TyreInfoCollection tyreInfos = (TyreInfoCollection) tyreInfo;
            // An empty collection skips alarm handling but still reaches the overlay update below.
            if (tyreInfos.size() > 0) {
                // Must run once per update before playback is decided, because it both compares
                // against and overwrites currentAlarmState.
                boolean changed = updateAlarmState(tyreInfos);
                //只播报4个轮胎的声音，接地胎不播报
                int[] positions = new int[]{2, 1, 4, 3};
                TyreInfoBean tyre;
                boolean isAlarm = false;
                ArrayList<TireAlarmBean> alarmList = new ArrayList<>();
                ArrayList<TireAlarmBean> lowVoltageList = new ArrayList<>();
                for (int i = 0; i < positions.length; i++) {
                    // Keys are looked up in the order 2, 1, 4, 3, which fixes the order of entries
                    // in both lists. A missing key yields null, which collectAlarms turns into
                    // false.
                    tyre = tyreInfos.get(positions[i]);
                    if (collectAlarms(tyre, alarmList, lowVoltageList)) {
                        isAlarm = true;
                    }
                }

                // Sound is started or stopped only on a change in summed state; otherwise playback
                // is left running as it is. If the sum changed but both lists are empty, for
                // example only a slow leak, sound is stopped.
                if (changed) {
                    // A playback failure is printed and does not prevent the overlay update.
                    try {
                        if (alarmList.size() > 0 || lowVoltageList.size() > 0) {
                            AppHelper.startAlarmPlayback(alarmList, lowVoltageList, alarmCallback);
                        } else {
                            AppHelper.stopAlarmPlayback();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // isAlarm is also true for a slow leak alone, even though nothing is announced.
                if (isAlarm) {
                    // The main screen is brought forward only when the overlay is turned off in
                    // settings or overlay drawing is not allowed.
                    if (!AppSettings.isFloatingWindowOpen() || !FloatingView.canDrawOverlays()) {
                        showAlarmNotification();
                    }
                }
            }

            // The overlay's views are touched on the main thread only.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyApplication.appInstance.tyreFloatController.setTyreInfo(tyreInfos);
                }
            });
        }
    }

    /**
     * Sorts one tyre's flags into two lists: pressure, leak and temperature alarms go to
     * alarmList, lost-sensor and low-power go to lowVoltageList. Returns true if any flag is
     * set, including a slow leak that adds no entry. Null arguments return false.
     */
    private boolean collectAlarms(TyreInfoBean tyre, ArrayList<TireAlarmBean> alarmList, ArrayList<TireAlarmBean> lowVoltageList) {
        if (tyre != null && alarmList != null && lowVoltageList != null) {
            boolean ret = false;
            if (tyre.isHightAp()) {
                alarmList.add(new TireAlarmBean(tyre.getPosition(), TireAlarmBean.AlarmType.AirHight));
                ret = true;
            }
            if (tyre.isLowAp()) {
                alarmList.add(new TireAlarmBean(tyre.getPosition(), TireAlarmBean.AlarmType.AirLow));
                ret = true;
            }
            if (tyre.isFastLeak()) {
                alarmList.add(new TireAlarmBean(tyre.getPosition(), TireAlarmBean.AlarmType.FastLeak));
                ret = true;
            }
            if (tyre.isSlowLeak()) {
                // a slow leak counts as an alarm but is not announced
                ret = true;
            }
            if (tyre.isTpAbnormal()) {
                alarmList.add(new TireAlarmBean(tyre.getPosition(), TireAlarmBean.AlarmType.TpHight));
                ret = true;
            }
            if (tyre.isTyreLongInvalid()) {
                lowVoltageList.add(new TireAlarmBean(tyre.getPosition(), TireAlarmBean.AlarmType.TyreLose));
                ret = true;
            }
            if (tyre.isLowPower()) {
                lowVoltageList.add(new TireAlarmBean(tyre.getPosition(), TireAlarmBean.AlarmType.LowPower));
                ret = true;
            }
            return ret;
        } else {
            return false;
        }
    }


    /**
     * Opens MainScreenActivity only when no activity is started. Activities that exist but are
     * stopped are finished first, so the main screen opens fresh. The intent is sent through a
     * PendingIntent; if send throws, startActivity is called directly.
     */
    private void showAlarmNotification() {
        MyApplication app = (MyApplication) getApplication();
        if (!app.hasStartedActivity()) {
            if (app.hasCreatedActivity()) {
                app.finishAllActivities();
            }
            Intent intent = new Intent(this, MainScreenActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context such as this
            // service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, intent, 0);
            try {
                notificationIntent.send();
            } catch (Exception e) {
                e.printStackTrace();
                startActivity(intent);
            }
        }
    }

    /**
     * Stores the new sum and reports whether it differs from the previous one. Only the total is
     * compared: a tyre with state 3 that becomes state 1, plus another tyre with state 2, still
     * sums to 3, so no change is reported.
     */
    private boolean updateAlarmState(HashMap<Integer, TyreInfoBean> tyres) {
        int sum = sumAbnormalState(tyres);
        boolean changed = (sum != currentAlarmState);
        currentAlarmState = sum;
        return changed;
    }

    /**
     * Adds the low 8 bits of getState for each abnormal tyre with position below 5. Null or empty
     * input, and null entries, contribute 0. For example, states 0x105 and 0x02 give 5 + 2 = 7.
     */
    private int sumAbnormalState(HashMap<Integer, TyreInfoBean> tyres) {
        if (tyres != null && tyres.size() > 0) {
            Collection<TyreInfoBean> collection = tyres.values();
            if (collection != null) {
                int state = 0;
                for (TyreInfoBean info : collection) {
                    if (info != null && info.isAbnormal() && info.getPosition() < 5) {
                        state += (info.getState() & 0xFF);
                    }
                }
                return state;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            if (intent != null) {
                openedAfterMain = intent.getBooleanExtra("afterOpenMainScreen", false);
            }
            started = true;
        }

        DeviceManager.getInstance().open();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through startService.
        return null;
    }

    /**
     * Cancels the status task but keeps the reference, so a later call cancels the same task
     * again.
     */
    private void releaseUsbSubscription() {
        if (statusTask != null) {
            statusTask.cancel();
        }
    }

    /**
     * Cancels any earlier status command before sending a new one, so only one result callback is
     * active.
     */
    private void startUsbMonitoring() {
        releaseUsbSubscription();
        statusTask = DeviceManager.getInstance().sendStatusCommand(new ResultCallback<Boolean>() {
                                                                          @Override
                                                                          public void onResult(Boolean checked) {
                                                                              // On a passed check, device info is read and the
                                                                              // tyre list requested on the main thread; detectTask
                                                                              // is run directly, not posted.
                                                                              if (checked) {
                                                                                  handler.post(new Runnable() {
                                                                                      @Override
                                                                                      public void run() {
                                                                                          DeviceManager.getInstance().readDeviceInfo(null);
                                                                                          detectTask.run();
                                                                                      }
                                                                                  });
                                                                              }
                                                                              // Runs whether or not the check passed. It launches
                                                                              // the main screen once if one was requested or the
                                                                              // overlay cannot be drawn; otherwise it pushes the
                                                                              // current tyres to the overlay.
                                                                              handler.post(new Runnable() {
                                                                                  @Override
                                                                                  public void run() {
                                                                                      if (openedAfterMain || !FloatingView.canDrawOverlays()) {
                                                                                          openedAfterMain = false;
                                                                                          UsbActivity.launchMainScreen(getApplication());
                                                                                      } else {
                                                                                          MyApplication.appInstance.tyreFloatController.applyTyreInfo(DeviceManager.getInstance().getTyres(), true);
                                                                                      }
                                                                                  }
                                                                              });
                                                                          }
                                                                      }, 2000, new ResultCallback<Boolean>() {
                                                                          @Override
                                                                          public void onResult(Boolean result) {
                                                                          }
                                                                      }
        );
    }
}
