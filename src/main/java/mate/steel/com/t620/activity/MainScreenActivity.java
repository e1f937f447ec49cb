/*
 * Runs the main tyre-monitoring screen. It starts HandlerService, checks the device connection
 * about a second after creation, and redraws up to four tyre panels from DeviceManager data on
 * EventBus events, on resume and on a short delayed refresh. updateTyreInfos walks tyre positions
 * 1 to 4 and hands each panel to updateTyreView, which resets the panel, fills in values and
 * colours, picks a blink animation and then sizes the text with adjustTyreTextSize. A disconnect
 * dialog and an APK update dialog share the screen, and the disconnect dialog is held back while
 * the update dialog is showing. Play Core flexible updates are checked on each connectivity
 * broadcast received between onStart and onStop, and the dialog flags, the judged flag and the APK
 * file are carried across recreation in the saved-state bundle.
 */
package mate.steel.com.t620.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.GpsUtils;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.core.PermissionHelper;
import mate.steel.com.t620.core.ScreenScale;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.event.FileHolder;
import mate.steel.com.t620.event.ObjectHolder;
import mate.steel.com.t620.event.SettingsResetEvent;
import mate.steel.com.t620.event.StateFlag;
import mate.steel.com.t620.event.UnitChangedEvent;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.overlay.FloatingView;
import mate.steel.com.t620.service.DownloadManager;
import mate.steel.com.t620.service.HandlerService;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.FixedImageBlinker;
import mate.steel.com.t620.ui.ImageBlinker;
import mate.steel.com.t620.ui.LowPowerAnimator;
import mate.steel.com.t620.ui.TyreAnimation;
import mate.steel.com.t620.ui.dialog.GeneralDialog;
import mate.steel.com.t620.usb.AppLogger;
import mate.steel.com.t620.usb.ResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainScreenActivity extends BaseActivity {
    /**
     * Static, so other code can ask whether an instance of this screen is in the foreground
     * without holding a reference to it; onResume sets the flag and onPause clears it.
     */
    public static boolean isScreenResumed() {
        return resumed;
    }

    private static boolean resumed;

    /**
     * Created during construction on the main thread, so every runnable posted through it
     * (connection check, refresh, overlay-permission retry) runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * True once the one-time connection query has been issued; it is saved and restored so a
     * rotation does not query again.
     */
    private boolean judged = false;

    private Intent serviceIntent;

    private boolean settingChanged = false;
    /**
     * Restored from the bundle; onSaveInstanceState always writes true, so a recreated instance
     * skips the duplicate-activity check in isCreateHandled.
     */
    private boolean rotatingScreen = false;

    private CarViewBean carBean; // 包含车辆及轮胎等信息的JAVA bean

    private HashMap<Integer, TyreInfoViewBean> tyreViewBeans; // 包含轮胎信息控件的JAVA bean

    private Dialog disconnectDialog;

    /**
     * Restored from the bundle so initView can reopen the disconnect dialog after recreation.
     */
    private boolean disconnectDialogShowing = false;
    private GeneralDialog updateDialog;
    /**
     * When Play Core reports that a flexible update has finished downloading, the install is
     * started straight away; registered in onStart and removed in onStop.
     */
    private InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            AppLogger.debug(state.toString());
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                installUpdate();
            }
        }
    };
    /**
     * Request code passed to startUpdateFlowForResult and matched again in onActivityResult.
     */
    private final int updateRequestCode = 9001;
    /**
     * Set when the user cancels the Play update flow; while true, connectivity broadcasts stop
     * triggering update checks until onDestroy resets it.
     */
    private boolean updateCanceled = false;
    /**
     * Guards against starting a second flexible update flow when several connectivity broadcasts
     * arrive in a row.
     */
    private boolean updateFlowStarted = false;
    private boolean updateDialogShowing = false;
    private AppUpdateManager appUpdateManager;
    /**
     * APK delivered through a FileHolder event; CommonUtils.installApk installs it when the update
     * dialog is confirmed.
     */
    private File apkFile;

    /**
     * Runs on the main thread because it shows a dialog; a non-null holder stores its file and
     * tries to show the update prompt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterUpdateEvent(FileHolder file) {
        if (file != null) {
            apkFile = file.file;
            showUpdateDialog();
        }
    }

    /**
     * Shows the prompt only when an APK is known, the dialog exists and is not already up. For any
     * upgrade type other than "99", the prompt is skipped if the version the user last cancelled
     * equals the current Android version from AppSettings. For "99" it is always shown, without
     * the title, cancel button and divider, so confirm is the only way out.
     */
    private void showUpdateDialog() {
        if (apkFile != null && updateDialog != null && !updateDialog.isShowing()) {
            AppBaseInfoBean bean = AppSettings.getAppBaseInfo();
            String appversionAndroid = "", appversionUpgradeType = "";
            if (bean != null) {
                appversionAndroid = bean.getAppversionAndroid();
                appversionUpgradeType = bean.getAppversionUpgradeType();
            }
            if (!"99".equals(appversionUpgradeType)) {
                // The stored cancel version defaults to the text "null" when nothing has been
                // saved.
                String canceledVersion = SpUtils.getString("LAST_CANCEL_APP_UPDATE_VERSION", "null");
                if (canceledVersion.equals(appversionAndroid)) return;
            }
            boolean forceToUpdate = "99".equals(appversionUpgradeType);
            // Both flags are off so that a tap outside or the back key cannot close the dialog;
            // only the buttons dismiss it.
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.show();
            // These views are hidden after show(), because onContentReady (run when the content is
            // built) makes the divider visible again.
            if (forceToUpdate) {
                updateDialog.titleTipText.setVisibility(View.GONE);
                updateDialog.leftButton.setVisibility(View.GONE);
                updateDialog.line.setVisibility(View.GONE);
            }
        }
    }

    public void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * Builds the dialog only once; initView calls this before restoring dialogs, and both
     * showUpdateDialog and showDisconnectDialog read updateDialog.
     */
    private void initUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new GeneralDialog(this) {
                @Override
                protected int getDialogWidth() {
                    // Width is a fixed share of the screen width, multiplied before dividing so
                    // integer precision is kept. For example, 1920 px in landscape gives
                    // 1920*255/512 = 956, and 1080 px in portrait gives 1080*325/384 = 914.
                    int width;
                    if (ScreenUtils.isLandscape()) {
                        width = ScreenUtils.getScreenWidth() * 255 / 512;
                    } else {
                        width = ScreenUtils.getScreenWidth() * 325 / 384;
                    }
                    return width;
                }

                @Override
                protected void onContentReady() {
                    setExpanded(true);
                    contentPanel.setVisibility(View.VISIBLE);
                    contentText.setText(null);
                    contentText.setVisibility(View.GONE);
                    leftButton.setText(R.string.strCancel);
                    rightButton.setText(R.string.strConfirm);
                    line.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);

                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancelling records the current version so that showUpdateDialog
                            // stays silent for that version from then on. An empty string is
                            // stored when no version is known.
                            AppBaseInfoBean bean = AppSettings.getAppBaseInfo();
                            SpUtils.putString("LAST_CANCEL_APP_UPDATE_VERSION",
                                    (bean == null || bean.getAppversionAndroid() == null) ? "" : bean.getAppversionAndroid());
                            dismiss();
                        }
                    });

                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirm hands the APK to the system installer and leaves the dialog
                            // open.
                            CommonUtils.installApk(getApplication(), apkFile);
                        }
                    });
                }
            };
        }
    }

    @Override
    protected boolean isAutoFinishEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Starts the service before anything else, then restores the saved flags and APK file. On a
     * fresh (non-rotation) creation, if the application already tracks a running instance of this
     * screen, this one finishes and returns true so that BaseActivity's further setup is skipped.
     */
    @Override
    protected boolean isCreateHandled(final Bundle state) {
        Intent intent = getIntent();
        startHandlerService();
        if (state != null) {
            judged = state.getBoolean("alredyJudge");
            rotatingScreen = state.getBoolean("isRotateScreen");
            disconnectDialogShowing = state.getBoolean("dialogShowing");
            updateDialogShowing = state.getBoolean("isShowUpdateDialog");
            // The instanceof check also rejects a missing entry, leaving apkFile unchanged.
            Serializable file = state.getSerializable("apkFile");
            if (file instanceof File) {
                apkFile = (File) file;
            }
        }
        if (!rotatingScreen) {
            MyApplication app = (MyApplication) getApplication();
            if (app.isActivityRunning(this)) {
                finish();
                return true;
            } else {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                }
            }
        }
        // Cleared immediately, so the flag only affects the one creation that follows a save.
        rotatingScreen = false;
        // The registration check avoids EventBus's error for registering the same subscriber
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return super.isCreateHandled(state);
    }

    /**
     * Called on every resume. If the launching intent's "ExtraInfo" extra equals the USB-attached
     * action, the application is told to enter background; otherwise only its background flag is
     * set.
     */
    private void connectUsbState() {
        String extra = getIntent().getStringExtra("ExtraInfo");
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(extra)) {
            long state = SystemClock.elapsedRealtime();
            if (state < 2 * 60 * 1000) {
                ((MyApplication) getApplication()).enterBackground();
            } else {
                ((MyApplication) getApplication()).enterBackground();
            }
        } else {
            ((MyApplication) getApplication()).setBackgroundFlag();
        }

    }

    /**
     * The restored disconnect and update dialogs are reopened only after initUpdateDialog, because
     * showDisconnectDialog reads updateDialog's state.
     */
    @Override
    protected void initView() {
        ActionBarHelper.setupActionBar(rootView);
        carBean = CarViewBean.getCarBean(rootView);
        tyreViewBeans = TyreInfoViewBean.getTyreInfoViewBeans(rootView);
        settingView.setVisibility(View.VISIBLE);
        settingView.setOnClickListener(this);
        initUpdateDialog();
        if (disconnectDialogShowing) {
            showDisconnectDialog();
        }
        if (updateDialogShowing) {
            showUpdateDialog();
        }

        String[] storagePermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
        // 如果有存储权限, 初始化下载器
        if (PermissionHelper.checkPermissions(this, storagePermissions)) {
            DownloadManager.getInstance().init(this);
        }
    }

    @Override
    protected void initData() {
        // Sets a JVM-wide system property that other code in the same process can read.
        System.setProperty("GuideActivity_EXTRA_AREDY_OPEN", "1");
        requestPermissions();

        // The floating tyre button is restored only if the overlay permission is held; otherwise
        // the permission screen is opened and onActivityResult restores the button afterwards.
        if (AppSettings.isFloatingWindowOpen()) {
            if (FloatingView.canDrawOverlays()) {
                MyApplication.appInstance.tyreFloatController.restoreButton();
            } else {
                FloatingView.requestOverlayPermission(this);
            }
        }
        requestLocationPermissions();

        boolean isOpen = GpsUtils.isGpsOpen();
        if (!isOpen) {
            ToastUtils.showShort(getString(R.string.descri_open_gps));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created once per instance and reused across start/stop cycles; onStop's unregister
        // depends on this field being set.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
        }
        appUpdateManager.registerListener(installStateListener);
        // The connectivity broadcast drives checkAppUpdate through networkReceiver for as long as
        // the screen is started.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering is wrapped in a try so that an exception from either call, such as a
        // receiver that is no longer registered, is only printed.
        if (appUpdateManager != null)
            try {
                appUpdateManager.unregisterListener(installStateListener);
                unregisterReceiver(networkReceiver);
            }catch (Exception e){
            e.printStackTrace();
            }
    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        state.putBoolean("alredyJudge", judged);
        // Always true here, because any save is followed by recreation rather than a cold start;
        // isCreateHandled uses it to skip the duplicate check.
        state.putBoolean("isRotateScreen", true);
        if (this.disconnectDialog != null) {
            disconnectDialogShowing = this.disconnectDialog.isShowing();
            state.putBoolean("dialogShowing", disconnectDialogShowing);
        }
        // Relies on updateDialog having been created in initView before any state save.
        updateDialogShowing = updateDialog.isShowing();
        state.putBoolean("isShowUpdateDialog", updateDialogShowing);
        // File is Serializable, so the APK path survives recreation and lets a restored update
        // dialog install the same file.
        state.putSerializable("apkFile", apkFile);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancel result changes state; success and error are just logged. Any other request
        // code is treated as a possible overlay-permission result.
        if (requestCode == updateRequestCode) {
            if (resultCode == RESULT_OK) {
                AppLogger.info("应用内更新成功");
            } else if (resultCode == RESULT_CANCELED) {
                AppLogger.info("应用内更新, 用户取消");
                //取消更新，设置此标记
                updateCanceled = true;
            } else {
                AppLogger.info("应用内更新，遇到错误");
            }
        } else {
            // The overlay check is delayed by 500 ms, presumably so the permission state has
            // settled before handleOverlayPermissionResult checks it; on success the floating
            // button is restored.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FloatingView.handleOverlayPermissionResult(requestCode, resultCode, data)) {
                        MyApplication.appInstance.tyreFloatController.restoreButton();
                    }
                }
            }, 500);
        }
    }

    /**
     * Queries the device only on the first call per screen lifetime, and shows the disconnect
     * dialog only when the callback reports false. judged is set even before the callback returns,
     * so a repeat call never queries twice.
     */
    private void judgeConnection() {
        if (!judged) {
            DeviceManager.getInstance().queryStatus(new ResultCallback<Boolean>() {
                @Override
                public void onResult(final Boolean result) {
                    if (!result) {
                        showDisconnectDialog();
                    }
                }
            });
        }
        judged = true;
    }

    /**
     * Creates the dialog lazily: its first button finishes the screen and its second just closes
     * the dialog. While the update dialog is showing, the disconnect dialog is dismissed instead
     * of shown, so the update prompt always wins; otherwise it is shown only if neither dialog is
     * already up.
     */
    private void showDisconnectDialog() {
        if (disconnectDialog == null) {
            disconnectDialog = AppHelper.showDialog(this, R.string.descri_disconnecttion,
                    R.string.stringSettingsNo, R.string.stringSettingsYes,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            disconnectDialog.dismiss();
                        }
                    });
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            disconnectDialog.dismiss();
        } else if (!disconnectDialog.isShowing() && !updateDialog.isShowing()) {
            disconnectDialog.show();
        }
    }

    @Override
    protected void onViewClicked(final View view) {
        if (view == settingView) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    /**
     * Only a TyreInfoCollection payload is used; it is cast to the map form taken by
     * updateTyreInfos, and any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReciverSettingInfo(ObjectHolder event) {
        if (event != null) {
            Object data = event.getValue();
            if (data != null && data instanceof TyreInfoCollection) {
                updateTyreInfos((HashMap<Integer, TyreInfoBean>) data, true);
            }
        }
    }

    /**
     * A disabled flag means the device was lost, so the disconnect prompt appears; an enabled flag
     * closes it if it is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterConnect(StateFlag event) {
        if (event != null) {
            if (!event.getEnabled()) {
                showDisconnectDialog();
            } else {
                if (disconnectDialog != null && disconnectDialog.isShowing()) {
                    disconnectDialog.dismiss();
                }
            }
        }
    }

    /**
     * A unit change re-renders the current tyres so the values and unit labels are re-formatted by
     * DeviceManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterChangeUnit(UnitChangedEvent event) {
        if (event != null) {
            updateTyreInfos(DeviceManager.getInstance().getTyres(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterReSetting(SettingsResetEvent event) {
        if (event != null) {
            // Passing null makes every panel fall back to the "_ _" placeholder until new data
            // arrives.
            updateTyreInfos(null, true);
            settingChanged = true;
        }
    }

    // 启动服务
    private void startHandlerService() {
        // The connection check runs about 1100 ms after creation (300 ms, then 800 ms), giving the
        // service time to start. removeCallbacks keeps at most one pending check.
        serviceIntent = new Intent(this, HandlerService.class);
        startService(serviceIntent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(judgeRunnable);
                handler.postDelayed(judgeRunnable, 800);
            }
        }, 300);
    }

    /**
     * Removes any duplicate pending post of itself before running the one-time connection check.
     */
    private Runnable judgeRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(judgeRunnable);
            judgeConnection();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * A one-shot pre-draw listener does the first render once the layout has real sizes, which
     * adjustTyreTextSize needs because it sizes text from view heights. Returning false cancels
     * that frame, so the next frame draws the updated views, and a second refresh follows 100 ms
     * later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        connectUsbState();
        if (settingChanged) {
            settingChanged = false;
        }
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 100);
                updateTyreInfos(DeviceManager.getInstance().getTyres(), true); // 显示矫正后的胎压、胎温等信息
                // Text is re-sized only for positions that have an image view, capped at four.
                for (int i = 1; i < 5; i++) {
                    if (i < (carBean.tyreImageViews.size() + 1)) {
                        adjustTyreTextSize(tyreViewBeans.get(i));
                    }
                }
                return false;
            }
        });
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateTyreInfos(DeviceManager.getInstance().getTyres(), true); // 显示矫正后的胎压、胎温等信息
        }
    };

    // 请求应用相关权限
    private void requestPermissions() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Request code 531 is matched in onRequestPermissionsResult, which then goes on to
        // location and downloader setup.
        PermissionHelper.requestPermissions(this, permissions, 531);
    }

    /**
     * Renders positions 1 up to the smaller of the image-view count and 4; a null map is treated
     * as empty. Abnormal tyres are collected for the warning icon and a combined title text.
     */
    private synchronized void updateTyreInfos(HashMap<Integer, TyreInfoBean> tyreData, boolean workingCondition) {
        if (tyreData == null) {
            tyreData = new HashMap<>();
        }
        TyreInfoBean tyreInfoBean;
        TyreInfoViewBean infoViewBean;
        HashMap<Integer, String> tyreDes = new HashMap<>();
        boolean fault = false;
        // For example, with four image views i runs 1 to 4, and with two it runs 1 to 2.
        for (int i = 1; i < (carBean.tyreImageViews.size() + 1) && i < 5; i++) {
            tyreInfoBean = tyreData.get(i);
            infoViewBean = tyreViewBeans.get(i);
            updateTyreView(tyreInfoBean, infoViewBean, carBean.tyreImageViews.get(i), workingCondition);
            if (tyreInfoBean != null) {
                if (tyreInfoBean.isAbnormal()) {
                    tyreDes.put(i, tyreInfoBean.getStateDescri(this));
                    fault = true;
                }
            }
        }
        if (fault) {
            carBean.ivWarn.setVisibility(View.VISIBLE);
            titleView.setTextColor(ContextCompat.getColor(this, R.color.color_fdd000));
            // The title joins the descriptions in the fixed order 2, 1, 4, 3. Missing positions
            // concatenate as "null", which is then replaced by a space. For example, if only tyre
            // 1 has description X, "nullXnullnull" becomes " X  ".
            String txt = tyreDes.get(2) + tyreDes.get(1)
                    + tyreDes.get(4) + tyreDes.get(3);
            // Setting the text only when it differs avoids needless text updates on every refresh.
            if (!txt.replaceAll("null", " ").equals(titleView.getText())) {
                titleView.setText(txt.replaceAll("null", " "));
            }
        } else {
            carBean.ivWarn.setVisibility(View.GONE);
            titleView.setText(null);
        }
    }

// 更新轮胎信息

    private void updateTyreView(TyreInfoBean tyreInfo, TyreInfoViewBean view, ImageView imageView, boolean workingCondition) {
        // Every pass first clears the animation, the image, the colours, the visibility and the
        // units, so a tyre that has recovered does not keep a stale red state or blink.
        resetTyreImage(imageView);
        imageView.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
        view.tvOtherDes.setText(null);
        view.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
        view.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));
        view.tvAirUnit.setVisibility(View.VISIBLE);
        view.tvAirValue.setVisibility(View.VISIBLE);
        view.tvTpUnit.setVisibility(View.VISIBLE);
        view.tvTpValue.setVisibility(View.VISIBLE);
        view.tvAirUnit.setText(DeviceManager.getInstance().getAirUnit());
        view.tvTpUnit.setText(DeviceManager.getInstance().getTempUnit());
        // No data, or a tyre flagged by isClearMask, shows the "_ _" placeholder when
        // workingCondition is true and hides the value views otherwise; every call in this class
        // passes true.
        if (tyreInfo == null || tyreInfo.isClearMask()) {
            if (workingCondition) {
                view.tvAirValue.setText("_ _");
                view.tvTpValue.setText("_ _");
            } else {
                view.tvAirUnit.setVisibility(View.INVISIBLE);
                view.tvAirValue.setVisibility(View.INVISIBLE);
                view.tvTpUnit.setVisibility(View.INVISIBLE);
                view.tvTpValue.setVisibility(View.INVISIBLE);
            }
        } else {
            view.tvAirValue.setText(DeviceManager.getInstance().formatAirValueOf(tyreInfo));
            view.tvTpValue.setText(DeviceManager.getInstance().formatTemperatureOf(tyreInfo));

            // Pressure-type faults and a long invalid state turn the pressure red, and a
            // temperature fault turns the temperature red. isTyreShortInvalid alone leaves the
            // colours unchanged and only switches the image further down.
            if (tyreInfo.isAbnormal() || tyreInfo.isTyreShortInvalid()) { //  设备短时低功耗状态
                if (tyreInfo.isFastLeak() || tyreInfo.isHightAp() || tyreInfo.isLowAp() || tyreInfo.isSlowLeak()
                        || tyreInfo.isTyreLongInvalid() || tyreInfo.isLowPower()) {
                    view.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                }
                if (tyreInfo.isTpAbnormal()) {
                    view.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                }

                // A long invalid state replaces all values with "- -"; a low battery with no other
                // fault shows only "LO". If a pressure or temperature fault is present alongside
                // low power, the real values stay visible.
                if (tyreInfo.isTyreLongInvalid()) {
                    // 设备长时间低功耗
                    view.tvAirUnit.setVisibility(View.INVISIBLE);
                    view.tvAirValue.setVisibility(View.VISIBLE);
                    view.tvAirValue.setText("- -");
                    view.tvTpUnit.setVisibility(View.INVISIBLE);
                    view.tvTpValue.setVisibility(View.INVISIBLE);
                } else if (!tyreInfo.isFastLeak() && !tyreInfo.isHightAp() && !tyreInfo.isLowAp()
                        && !tyreInfo.isSlowLeak() && !tyreInfo.isTpAbnormal() && tyreInfo.isLowPower()) {
                    view.tvAirUnit.setVisibility(View.INVISIBLE);
                    view.tvAirValue.setVisibility(View.VISIBLE);
                    view.tvAirValue.setText("LO");
                    view.tvTpUnit.setVisibility(View.INVISIBLE);
                    view.tvTpValue.setVisibility(View.INVISIBLE);
                }
                // Animations follow a priority: a pressure or temperature fault gives a red/gray
                // blinker, then the long invalid state, then low power (five blinks ending on
                // red), then the short invalid state, which only sets a small gray image. An
                // existing animation of the same type found through AnimationHelper is reused;
                // otherwise a new one is stored on the image view under R.id.swtichAnimat.
                if (tyreInfo.isFastLeak() || tyreInfo.isHightAp() || tyreInfo.isLowAp() || tyreInfo.isSlowLeak() || tyreInfo.isTpAbnormal()) {
                    TyreAnimation ani = AnimationHelper.getAnimation(imageView);
                    if (ani instanceof FixedImageBlinker) {
                        ((FixedImageBlinker) ani).setImages(R.drawable.icon_carriage_wheel_aram_red, R.drawable.icon_carriage_wheel_normal_gray);
                    } else {
                        ani = new FixedImageBlinker(imageView, R.drawable.icon_carriage_wheel_aram_red, R.drawable.icon_carriage_wheel_normal_gray);
                        imageView.setTag(R.id.swtichAnimat, ani);
                    }
                    ani.start();
                } else if (tyreInfo.isTyreLongInvalid()) {
                    TyreAnimation ani = AnimationHelper.getAnimation(imageView);
                    if (ani instanceof ImageBlinker) {
                        // Do nothing
                    } else {
                        ani = new ImageBlinker(imageView);
                        imageView.setTag(R.id.swtichAnimat, ani);
                    }
                    ani.start();
                } else if (tyreInfo.isLowPower()) { // 显示低电效果
                    TyreAnimation ani = AnimationHelper.getAnimation(imageView);
                    if (ani instanceof LowPowerAnimator) {
                        LowPowerAnimator animator = (LowPowerAnimator) ani;
                        animator.setImages(R.drawable.icon_carriage_wheel_aram_red,
                                R.drawable.icon_carriage_wheel_normal_gray);
                        animator.setEndImage(R.drawable.icon_carriage_wheel_aram_red);
                        animator.setBlinkCount(5);
                    } else {
                        ani = new LowPowerAnimator(imageView, R.drawable.icon_carriage_wheel_aram_red,
                                R.drawable.icon_carriage_wheel_normal_gray, 5, R.drawable.icon_carriage_wheel_aram_red);
                        imageView.setTag(R.id.swtichAnimat, ani);
                    }
                    ani.start();
                } else if (tyreInfo.isTyreShortInvalid()) {
                    imageView.setImageResource(R.drawable.icon_carriage_wheel_normal_small_gray);
                }
            }
        }
        // Run after the text is set, because the sizing depends on the final pressure string and
        // the placeholder.
        adjustTyreTextSize(view);
    }

    /**
     * Sets text sizes in pixels from the current heights of the parent views, so the result is
     * only meaningful after layout. The "_ _" placeholder is made 8 px smaller than the row
     * height.
     */
    private void adjustTyreTextSize(TyreInfoViewBean view) {
        if (view != null) {
            View parent = (View) view.tvAirValue.getParent();
            int height = parent.getHeight();
            String airStr = view.tvAirValue.getText().toString();
            if ("_ _".equals(view.tvAirValue.getText())) {
                height = height - 8;
            }

            int width = ScreenScale.isLandscape() ? 300 : 512;
            int scaledWidth = ScreenScale.getScaledWidth();
            // The division is integer before the float conversion. For example, a scaled width of
            // 1080 in landscape gives 1080/300 = 3, so the description text is 3 px taller than
            // the temperature row.
            float diffV = 1 * scaledWidth / width;
            float tirePmValueSize = ((View) view.tvTpValue.getParent()).getHeight() + diffV;
            view.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, tirePmValueSize);
            int length = airStr.length();
            // A pressure string longer than three characters that does not fit the view's width is
            // shrunk by 3/length. For example, a 60 px row and "12.35" (5 chars) give 60*3/5 = 36
            // px.
            if (length > 3) {
                float textWidth = view.tvAirValue.getPaint().measureText(airStr);
                int availableWidth = view.tvAirValue.getWidth();
                if ((int) textWidth >= availableWidth) {
                    height = height * 3 / length;
                    view.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
                } else {
                    view.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
                }
            } else {
                view.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
            }
            view.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.tvAirUnit.getHeight());
            view.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.tvTpUnit.getHeight());
            int tpHeight = ((View) view.tvTpValue.getParent()).getHeight();
            if ("_ _".equals(view.tvTpValue.getText()))
                tpHeight = tpHeight - 8;
            view.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tpHeight);
        }
    }

    /**
     * Used on destroy to stop any blink animations still running on positions 1 to 4 and return
     * the images to gray.
     */
    private void resetTyreViews() {
        for (int i = 1; i < 5; i++) {
            if (carBean != null && carBean.tyreImageViews != null)
                resetTyreImage(carBean.tyreImageViews.get(i));
        }
    }

    /**
     * A null view is skipped, so positions without an image view are harmless.
     */
    private void resetTyreImage(ImageView imgView) {
        if (imgView == null) return;
        AnimationHelper.clearAnimation(imgView);
        imgView.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed so their windows do not outlive the activity.
        super.onDestroy();
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        dismissUpdateDialog();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A null token removes every pending runnable, including the connection check and the
        // refresh, so none of them run against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        resetTyreViews();
        updateCanceled = false;
        updateFlowStarted = false;
    }

    /**
     * 请求权限结果回调。
     * @param requestCode  请求码
     * @param permissions  请求的权限
     * @param grantResults 请求权限结果，对应permissions
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only code 531 continues to the location request and downloader setup. The crash handler
        // is initialised after any permission result, once storage access may be available.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 531) {
            if (PermissionHelper.isAllGranted(grantResults)) { // 再请求位置权限
                requestLocationPermissions();
            }

            String[] storagePermissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };

            // 如果有存储权限, 初始化下载器
            if (PermissionHelper.checkPermissions(this, storagePermissions)) {
                DownloadManager.getInstance().init(this);
            }
        }

        MyApplication application = (MyApplication) getApplication();
        application.initCrashHandler(); // 请求完权限后再初始化
    }

    /**
     * The app services (the network receiver) are registered only when both location permissions
     * are already granted. Without them this does nothing until the next call from initData or
     * onRequestPermissionsResult.
     */
    private void requestLocationPermissions() {
        String[] externalPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        PermissionHelper.checkPermissions(this, externalPermissions);
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (PermissionHelper.checkPermissions(this, permissions)) {
            // 声明具有权限
            initAppServices();
        }
    }

    private void initAppServices() {
        // 注册网络监听
        MyApplication.registerNetworkReceiver();
    }

    /**
     * Does nothing without network or before onStart has created the manager. On success, a
     * downloaded update is installed at once. If an update is available and FLEXIBLE is allowed,
     * the flow is started once; its result comes back to onActivityResult under updateRequestCode.
     */
    private void checkAppUpdate() {
        boolean connected = NetworkUtils.isConnected();
        AppLogger.debug(">>>>>>>>>>>>>>>>网络是否连接：" + connected);
        if (appUpdateManager == null || !connected) return;
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo result) {
                handleUpdateInfo(result);
            }

            private void handleUpdateInfo(final AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo != null) {
                    try {
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            AppLogger.info("下载完毕，开始执行安装");
                            installUpdate();
                        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            // 升级类型为灵活升级,且还未执行过这一段代码,那么执行升级
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && !updateFlowStarted) {
                                // Set before the call so that a broadcast re-entering during the
                                // start sees the flow as running. It is then overwritten with the
                                // call's boolean result, and reset to false on an exception so a
                                // later broadcast can retry.
                                updateFlowStarted = true;
                                updateFlowStarted = appUpdateManager.startUpdateFlowForResult(
                                        // AppUpdateInfo 查询到的最新升级信息
                                        appUpdateInfo,
                                        // AppUpdateType.IMMEDIATE: 立即更新, AppUpdateType.FLEXIBLE:灵活更新.
                                        // 灵活更新在后台线程下载，这个过程中用户是可以正常使用该应用, 下载完后通过 AppUpdateManager 显式的安装更新
                                        AppUpdateType.FLEXIBLE,
                                        // the activity that is resuming the update flow.
                                        MainScreenActivity.this,
                                        // 请求码,该请求码通知应用内更新是否被成功调用；否则返回{@link android.app.Activity # RESULT_CANCELED}
                                        updateRequestCode
                                );
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        updateFlowStarted = false;
                    }
                } else {
                    AppLogger.info(">>>>>>>>>>> fail");
                }
            }
        });
        // Failure and completion listeners only log. An unsuccessful task leaves updateFlowStarted
        // unchanged, so the next broadcast checks again.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception e) {
                AppLogger.info(">>>>>>>>>>> fail2");
                e.printStackTrace();
            }
        });
        appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(final Task<AppUpdateInfo> task) {
                if (!task.isSuccessful()) {
                    try {
                        AppLogger.info(">>>>>>>>>>> fail3");
                        task.getException().printStackTrace();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Asks Play Core to install the flexible update that has already been downloaded; it is
     * reached from both the install-state listener and checkAppUpdate.
     */
    private void installUpdate() {
        appUpdateManager.completeUpdate();
        onInstallFinished();
    }

    private void onInstallFinished() {
    }

    /**
     * Every connectivity change re-checks for a Play update unless the user has cancelled the flow
     * during this activity's lifetime.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!updateCanceled) {
                checkAppUpdate();
            }
        }
    };

}
