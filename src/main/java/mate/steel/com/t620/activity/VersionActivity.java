/*
 * Shows the device serial, hardware, software and app versions and TID as a list of strings. Rows
 * and margins are sized from the screen with portrait and landscape reference sizes. The list
 * first shows empty values, then is rebuilt when DeviceManager returns DeviceInfo asynchronously.
 * When checkNewVersion finds a valid downloaded package, the app version row shows a panel that
 * offers to install it. Tapping the hardware version row five times offers a log upload by mail,
 * which needs storage permission and can be cancelled from the progress HUD. onDestroy closes
 * dialogs and disposes the upload.
 */
package mate.steel.com.t620.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.DeviceInfo;
import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.common.recyclerview.RecyclerVItemDecoration;
import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.core.MailSender;
import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.core.ViewClickHelper;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.ui.dialog.GeneralDialog;
import mate.steel.com.t620.usb.AppLogger;
import mate.steel.com.t620.usb.ResultCallback;

public class VersionActivity extends BaseActivity {

    private View topBar;
    private CommonAdapter<String> adapter;
    /**
     * Backs the adapter and is rebuilt in place by updateDeviceInfo. uploadLog also reads the
     * serial number back from it.
     */
    private List<String> infoList = new ArrayList<>();
    private ViewClickHelper titleClickHelper = new ViewClickHelper();
    private RecyclerView recyclerView;
    /**
     * Computed once in initView and read whenever the app version row is bound.
     */
    private boolean hasNewVersion = false;
    private GeneralDialog versionDialog;
    // Asks for confirmation before installing the already downloaded package.
    private View.OnClickListener versionPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Built on the first tap and reused afterwards.
            if (versionDialog == null) {
                versionDialog = new GeneralDialog(VersionActivity.this) {
                    @Override
                    protected int getDialogWidth() {
                        if (ScreenUtils.isLandscape()) {
                            // Integer math multiplies before dividing. A 1024 px wide landscape
                            // screen gives 1024*255/512 = 510. A 768 px portrait screen gives
                            // 768*325/384 = 650.
                            return ScreenUtils.getScreenWidth() * 255 / 512;
                        } else {
                            return ScreenUtils.getScreenWidth() * 325 / 384;
                        }
                    }

                    @Override
                    protected void onContentReady() {
                        // Turns the general dialog into a plain cancel/confirm prompt with no body
                        // text or title tip.
                        setExpanded(true);
                        contentPanel.setVisibility(View.VISIBLE);
                        contentText.setText(null);
                        contentText.setVisibility(View.GONE);
                        leftButton.setText(R.string.strCancel);
                        rightButton.setText(R.string.strConfirm);
                        line.setVisibility(View.VISIBLE);
                        rightButton.setVisibility(View.VISIBLE);
                        titleTipText.setVisibility(View.GONE);
                        leftButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                        rightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Installs from the stored download path. checkNewVersion has
                                // already confirmed that this file exists before the panel was
                                // made clickable.
                                CommonUtils.installApk(getApplication(), new File(SpUtils.getString("PER_KEY_APP_DOWN_PATH", "")));
                            }
                        });
                    }
                };
            }
            versionDialog.show();
        }
    };
    /**
     * One helper is shared by every bind of the hardware version row, so rebinding replaces its
     * listener.
     */
    private ViewClickHelper hdVersionClickHelper = new ViewClickHelper();
    private GeneralDialog uploadTipDialog;
    private KProgressHUD progressHud;
    /**
     * The running mail send. It is disposed from the HUD cancel listener and from onDestroy.
     */
    private Disposable disposable;

    // A downloaded package counts only if it matches the announced version and MD5 and is still on disk.
    private boolean checkNewVersion() {
        AppBaseInfoBean baseInfoBean = AppSettings.getAppBaseInfo();
        // All five conditions must hold. They are checked in order and stop at the first that
        // fails, so the file is checked only after the version and MD5 match.
        if (SpUtils.getBoolean("PER_KEY_APP_DOWN_COMPLETE", false)
                && SpUtils.getString("PER_KEY_NEW_APP_VERSION", "null").equals(baseInfoBean.getAppversionAndroid())
                    && SpUtils.getString("PER_KEY_NEW_APP_VERSION_MD5", "null").equals(baseInfoBean.getAndroidAppMd5())
                        && CommonUtils.isUpdateAvailable(baseInfoBean.getAppversionAndroid())
                            && new File(SpUtils.getString("PER_KEY_APP_DOWN_PATH", "")).exists()) {
            AppLogger.info("发现新版本");
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_version;
    }

    @Override
    protected void initView() {
        // This must run before the adapter binds, because the app version row reads the flag in
        // convert.
        hasNewVersion = checkNewVersion();
        AppHelper.setBlackBackground(this);
        topBar = findViewById(R.id.topBar);

        setTitleRes(R.string.stringVersionTitle);
        titleClickHelper.setMultiClickListener(titleView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, 10, false);


        recyclerView = findViewById(R.id.recyclerV);
        // Thin dividers are drawn only between rows, not above the first or below the last.
        RecyclerVItemDecoration itemDecoration = CommonUtils.addItemDecoration(recyclerView, RecyclerView.VERTICAL, 0.5f, R.color.color_696969);
        itemDecoration.setDrawFirstDivider(false);
        itemDecoration.setDrawLastDivider(false);
        adapter = new CommonAdapter<String>(this, R.layout.layout_recyclerview_item, infoList) {
            @Override
            protected void convert(ViewHolder holder, final String value, int position) {
                holder.setText(R.id.textV, value);
                final int screenWidth = CommonUtils.getScreenWidth();
                final int screenHeight = CommonUtils.getScreenHeight();
                final TextView textView = holder.getView(R.id.textV);
                // isPortraitMode scales against a 768x1024 reference and isLandscapeMode against
                // 1024x600. For example, a 1536 px wide screen in portrait gives padding
                // 1536*40/768 = 80.
                // With neither flag set, the layout's own sizes stay.
                if (isPortraitMode()) {
                    int paddingHorizontal = (int) (screenWidth * 40f / 768f);
                    textView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                    // For example, a 1024 px high portrait screen gives text 24 px and row height
                    // 68 px. In landscape, a 600 px height gives the same values.
                    CommonUtils.setTextSizePx(textView, (int) (screenHeight * 24f / 1024f));
                    CommonUtils.setViewHeight(textView, (int) (screenHeight * 68f / 1024f));
                } else if (isLandscapeMode()) {
                    int paddingHorizontal = (int) (screenWidth * 34f / 1024f);
                    textView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
                    CommonUtils.setTextSizePx(textView, (int) (screenHeight * 24f / 600f));
                    CommonUtils.setViewHeight(textView, (int) (screenHeight * 68f / 600f));
                }

                // Tapping the hardware version row five times offers to upload the logs.
                if (value.contains(getString(R.string.str_dev_hd_ver))) {
                    // The extra boolean and the count of 5 are passed to ViewClickHelper. The tip
                    // dialog opens only after the required taps.
                    hdVersionClickHelper.setMultiClickListener(textView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHdVersionUploadTip();
                        }
                    }, 5, true);
                } else {
                    // Holders are recycled, so other rows clear their click listener to avoid
                    // keeping the hardware row's handler.
                    holder.setOnClickListener(R.id.textV, null);
                }

                final TextView tvNewVersionTip = holder.getView(R.id.tvNewVersionTip);
                // The cast assumes the tip's parent gives MarginLayoutParams; other parent layouts
                // would throw ClassCastException.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tvNewVersionTip.getLayoutParams();
                if (isPortraitMode()) {
                    // For example, a 768 px portrait width gives a right margin of 20 px; a 1024
                    // px landscape width gives 17 px.
                    mlp.rightMargin = (int) (screenWidth * 20f / 768f);
                    CommonUtils.setTextSizePx(tvNewVersionTip, (int) (screenHeight * 18f / 1024f));
                    CommonUtils.setViewHeight(tvNewVersionTip, (int) (screenHeight * 25f / 1024f));
                    CommonUtils.setViewWidth(tvNewVersionTip, (int) (screenWidth * 70f / 768f));
                    CommonUtils.setViewHeight(holder.getView(R.id.versionPanel), (int) (screenHeight * 58f / 1024f));
                } else if (isLandscapeMode()) {
                    mlp.rightMargin = (int) (screenWidth * 17f / 1024f);
                    CommonUtils.setTextSizePx(tvNewVersionTip, (int) (screenHeight * 18f / 600f));
                    CommonUtils.setViewHeight(tvNewVersionTip, (int) (screenHeight * 30f / 600f));
                    CommonUtils.setViewWidth(tvNewVersionTip, (int) (screenWidth * 60f / 1024f));
                    CommonUtils.setViewHeight(holder.getView(R.id.versionPanel), (int) (screenHeight * 58f / 600f));
                }
                // Setting the params again is what makes the changed margin take effect.
                tvNewVersionTip.setLayoutParams(mlp);
                // Only the app version row shows the new version hint.
                if (value.contains(getString(R.string.str_app_ver))) {
                    holder.setVisible(R.id.versionPanel, hasNewVersion);
                    if (hasNewVersion) {
                        holder.setOnClickListener(R.id.versionPanel, versionPanelClickListener);
                    } else {
                        holder.setOnClickListener(R.id.versionPanel, null);
                    }
                } else {
                    holder.setVisible(R.id.versionPanel, false);
                    holder.setOnClickListener(R.id.versionPanel, null);
                }
            }
        };
        recyclerView.setAdapter(adapter);

        // Fills the rows with labels and empty values, plus the locally known app version, so the
        // screen is not blank before the device replies.
        updateDeviceInfo(null);

        // Runs after the adapter is set, because adjustLayout ends with notifyDataSetChanged.
        adjustLayout();

        // The reply can arrive after the activity is gone; updateDeviceInfo checks for that first.
        DeviceManager.getInstance().readDeviceInfo(new ResultCallback<DeviceInfo>() {
            @Override
            public void onResult(DeviceInfo deviceInfo) {
                updateDeviceInfo(deviceInfo);
            }
        });
    }

    /**
     * Mails every log file together with device and app details. The Disposable is kept so that
     * cancelling the progress HUD, or leaving the screen, can abort the send.
     */
    private void uploadLog() {
        List<File> logFiles = AppLog.getLogFiles();
        String mailContent = "详细见附件！";
        // Takes the first row that contains the serial label and holds more than the label alone,
        // which means a non-empty serial. Stripping the label leaves only the serial for the mail
        // body.
        for (int i = 0; i < infoList.size(); i++) {
            String info = infoList.get(i);
            if (info.contains(getString(R.string.str_dev_sn)) && !getString(R.string.str_dev_sn).equals(info)) {
                mailContent = mailContent + "\n上传日志设备SN：" + info.replace(getString(R.string.str_dev_sn), "");
                break;
            }
        }

        // The name of the last log file is added only when one exists.
        File lastLog = AppLog.getLastLogFile();
        if (null != lastLog) {
            mailContent = mailContent + "\n最后记录的日志文件名：" + lastLog.getName();
        }

        // The block lists manufacturer, model, Android release and SDK, and app version name and
        // code, so the mail identifies the sender's setup.
        mailContent += "\n************* Android设备信息 ****************";
        mailContent += "\n     Device Manufacturer: " + Build.MANUFACTURER;
        mailContent += "\n     Device Model       : " + Build.MODEL;
        mailContent += "\n     Android Version    : " + Build.VERSION.RELEASE;
        mailContent += "\n     Android SDK        : " + Build.VERSION.SDK_INT;
        mailContent += "\n     App VersionName    : " + AppUtils.getAppVersionName();
        mailContent += "\n     App VersionCode    : " + AppUtils.getAppVersionCode();
        mailContent += "\n     App Channel    : general";
        mailContent += "\n************* Android设备信息 ****************\n\n";
        // onStart switches from the tip dialog to the progress HUD. onResult shows a success or
        // failure toast and closes the HUD.
        disposable = MailSender.getInstance().send("日志反馈: log_越南胎压TPMS",
                mailContent, logFiles, true, "越南胎压日志文件",
                new MailSender.SendCallback() {
                    @Override
                    public void onStart() {
                        AppLogger.debug(">>>>>>>>>>>>开始执行上传");
                        showUploadProgress();
                    }

                    @Override
                    public void onResult(final boolean isSuccess) {
                        AppLogger.debug(">>>>>>>>>>>>上传结果：" + isSuccess);
                        ToastUtils.showShort(getString(isSuccess ? R.string.str_upload_success : R.string.str_upload_fail));
                        dismissProgressHud();
                    }
                });
    }

    /**
     * Each dismiss helper checks for null and isShowing, so it can be called at any time,
     * including from onDestroy.
     */
    private void dismissUploadTipDialog() {
        if (uploadTipDialog != null && uploadTipDialog.isShowing()) {
            uploadTipDialog.dismiss();
        }
    }

    private void dismissProgressHud() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
    }

    private void showUploadProgress() {
        dismissUploadTipDialog();
        // The HUD is built once with its cancel listener. Animation speed and dim amount are set
        // again on each show.
        if (null == progressHud) {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.str_uploading))
                    .setDetailsLabel(null)
                    .setCancellable(false);
            // Cancelling the progress aborts the running upload.
            progressHud.setCancellable(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (disposable != null && !disposable.isDisposed()) {
                        disposable.dispose();
                    }
                }
            });
        }
        progressHud.setAnimationSpeed(2).setDimAmount(0.5f).show();
    }

    private void showUploadTipDialog() {
        if (null == uploadTipDialog) {
            // Built once. The left button only dismisses. The right button's listener is replaced
            // below so that it asks for storage permission first.
            uploadTipDialog = (GeneralDialog) AppHelper.showDialog(this, R.string.str_upload_tip,
                    R.string.stringSettingsNo, R.string.stringSettingsYes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadTipDialog.dismiss();
                        }
                    }, null);
            uploadTipDialog.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If permission is already granted, the upload starts here. Otherwise
                    // onGranted starts it after the user grants it, and a denial does nothing.
                    boolean isGranted = requestStoragePermission(true, new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            uploadLog();
                        }

                        @Override
                        public void onDenied() {
                        }
                    });
                    if (isGranted) {
                        uploadLog();
                    }
                }
            });
            // The dialog cannot be dismissed by a tap outside it, only by its buttons.
            uploadTipDialog.setCanceledOnTouchOutside(false);
        }
        // Guards against showing the same dialog twice after repeated taps.
        if (!uploadTipDialog.isShowing()) {
            uploadTipDialog.show();
        }
    }

    private void showHdVersionUploadTip() {
        showUploadTipDialog();
        // The message and bottom panel are reset on every call, after the dialog has been shown.
        uploadTipDialog.contentText.setText(R.string.str_upload_tip);
        uploadTipDialog.bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
    }

    private void updateDeviceInfo(DeviceInfo deviceInfo) {
        // Skips the update when the device reply arrives after the activity is destroyed.
        if (CommonUtils.isDestroyed(this)) {
            return;
        }
        String devSn = "";
        String hdVersion = "";
        String softVersion = "";
        // For example, version name "1.2.0" with target SDK 28 gives "1.2.0.15.28".
        String appVersion = AppUtils.getAppVersionName() + ".15." + getApplicationInfo().targetSdkVersion;
        String productionTime = "";

        if (null != deviceInfo) {
            devSn = deviceInfo.devSn;
            hdVersion = deviceInfo.hardwareVersion;
            softVersion = deviceInfo.softVersion;
            productionTime = deviceInfo.productionTime;
        }

        // Each row is a label followed by its value. convert and uploadLog find rows by checking
        // whether a row contains a label, so a change to the labels affects both.
        infoList.clear();
        infoList.add(getString(R.string.str_dev_sn) + devSn);
        infoList.add(getString(R.string.str_dev_hd_ver) + hdVersion);
        infoList.add(getString(R.string.str_dev_soft_ver) + softVersion);
        infoList.add(getString(R.string.str_app_ver) + appVersion);

        infoList.add("TID："+productionTime);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes margins and sizes for the new orientation.
        adjustLayout();
    }

    private void adjustLayout() {
        final int screenWidth = CommonUtils.getScreenWidth();
        final int screenHeight = CommonUtils.getScreenHeight();
        AppHelper.adjustLayoutHeight(this, topBar);
        // The two checks are independent. If both hold, isLandscapeMode's margins are applied
        // last and win. isPortraitMode: on 768x1024, horizontal 72 and top 104.
        if (isPortraitMode()) {
            final int horizontalPadding = (int) (screenWidth * 72f / 768f);
            CommonUtils.setMargins(recyclerView, horizontalPadding, (int) (screenHeight * 104f / 1024f), horizontalPadding, 0);
        }

        if (isLandscapeMode()) {
            final int topMargin = 76;
            final int horizontalPadding = (int) (screenWidth * 200f / 1024f);
            CommonUtils.setMargins(recyclerView, horizontalPadding, (int) (topMargin * screenHeight / 600f), horizontalPadding, 0);
        }
        ActionBarHelper.adjustActionBar(topBar);
        // Rebinds the rows so their sizes follow the current screen size.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Dialogs and the HUD are closed before destruction so that no window stays attached to a
        // finished activity.
        if (null != versionDialog && versionDialog.isShowing()) {
            versionDialog.dismiss();
        }
        dismissUploadTipDialog();
        dismissProgressHud();
        // Disposing stops a running send from later calling back into this destroyed screen.
        if (disposable != null) {
            disposable.dispose();
        }

        super.onDestroy();
    }
}
