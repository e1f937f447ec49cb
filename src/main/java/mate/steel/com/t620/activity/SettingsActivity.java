/*
 * Builds and runs a device settings screen with six list rows from string resources, two app
 * switches and several action entries, and routes every click through onViewClicked. Device values
 * come from DeviceManager: readSettings fetches them asynchronously and caches the reply with
 * setSetting. refreshSettings then copies cached units and limits into the row texts and reapplies
 * the layout. Limit rows open MinMaxSettingsActivity for a result that applyLimitResult sends back
 * to the device. Sizes are rescaled from a portrait or landscape reference screen on every refresh
 * and configuration change, and a StateFlag event re-reads the settings.
 */
package mate.steel.com.t620.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;

import java.util.Locale;

import mate.steel.com.t620.R;
import mate.steel.com.t620.event.BooleanHolder;
import mate.steel.com.t620.event.StateFlag;
import mate.steel.com.t620.bean.SettingBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.overlay.FloatingView;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.usb.ResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {
    private SettingsViews views;
    /**
     * Request code shared by the three limit editors; onActivityResult passes a result to
     * applyLimitResult only when it carries this code together with RESULT_OK.
     */
    int requestCode = 1;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; the delayed overlay check in onActivityResult runs there.
     */
    private Handler handler = new Handler();
    /**
     * DeviceManager keeps the handshake callback only weakly, so the screen holds it until the
     * device answers.
     */
    private ResultCallback<Boolean> handshakeCallback;

    @Override
    protected boolean isCreateHandled(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onDestroy undoes it with the same check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return super.isCreateHandled(savedInstanceState);
    }

    /**
     * readSettings reads the settings from the device asynchronously. The two icon updates show
     * the stored toggles right away, without waiting for that reply.
     */
    @Override
    protected void initData() {
        setTitleRes(R.string.title_setting);
        readSettings();
        updateSoundIcon(AppSettings.isAlarmSoundOpen());
        updateFloatingWindowIcon(AppSettings.isFloatingWindowOpen());
    }

    /**
     * Only swaps the switch drawable; setSoundEnabled stores the choice.
     */
    private void updateSoundIcon(boolean open) {
        if (open) {
            views.soundSwitchIcon.setBackgroundResource(R.drawable.icon_open_black);
        } else {
            views.soundSwitchIcon.setBackgroundResource(R.drawable.icon_close_black);
        }
    }

    /**
     * Turning the window off hides both buttonView and getWindowView(). Turning it on calls
     * restoreButton no matter whether overlay permission is granted.
     */
    private void updateFloatingWindowIcon(boolean open) {
        if (open) {
            views.floatingSwitchIcon.setBackgroundResource(R.drawable.icon_open_black);
            MyApplication.appInstance.tyreFloatController.restoreButton();
        } else {
            views.floatingSwitchIcon.setBackgroundResource(R.drawable.icon_close_black);
            MyApplication.appInstance.tyreFloatController.buttonView.hide();
            MyApplication.appInstance.tyreFloatController.getWindowView().hide();
        }
    }

    /**
     * The reply is cached in DeviceManager before the rows refresh, so the null checks on the
     * limit rows and applyLimitResult's in-place edit see the new bean.
     */
    private void readSettings() {
        DeviceManager.getInstance().readSettings(new ResultCallback<SettingBean>() {
            @Override
            public void onResult(final SettingBean result) {
                DeviceManager.getInstance().setSetting(result);
                refreshSettings(result);
            }
        });
    }

    /**
     * With a null bean only units, stay time and both toggles are refreshed, and the three limit
     * rows keep whatever text they already show; initView and the reset path rely on this before
     * the device answers.
     */
    private void refreshSettings(SettingBean settingBean) {
        views.pressureUnitValue.setText(DeviceManager.getInstance().getAirUnit());
        views.temperatureUnitValue.setText(DeviceManager.getInstance().getTempUnit());
        // Stay time is taken from the app's stored value through StayTimeSettingsActivity, not
        // from the device bean.
        views.stayTimeValue.setText(StayTimeSettingsActivity.getStayTimeLabel(this));
        updateSoundIcon(AppSettings.isAlarmSoundOpen());
        updateFloatingWindowIcon(AppSettings.isFloatingWindowOpen());

        if (settingBean != null) {
            views.pressureMaxValue.setText(settingBean.getMaxAirValueWithUnit());
            views.pressureMinValue.setText(settingBean.getMinAirValueWithUnit());
            views.temperatureMaxValue.setText(settingBean.getTpValueWithUnit());
        }

        // Layout runs last because the landscape branch picks a value's text size by reading that
        // value's text, so the new texts must already be set.
        applyLayout(AppHelper.getConfig(this));
    }

    @Override
    protected void initView() {
        AppHelper.setBlackBackground(this);
        // SettingsViews must exist before refreshSettings writes into its rows; its constructor
        // also inflates the six rows.
        views = new SettingsViews();
        refreshSettings(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only sizes and placement are reapplied here; the row texts stay as they are.
        applyLayout(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the cached bean, so values changed on the unit or stay-time screens show on return
        // without a device read; until the first reply the cache is null and the limit rows are
        // left untouched.
        refreshSettings(DeviceManager.getInstance().getSetting());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // The two checks are independent, so each result is handled by whichever request code it
        // matches.
        if (reqCode == requestCode && resultCode == RESULT_OK) {
            applyLimitResult(data);
        }
        // Results with code 999 go to FloatingView's overlay-permission handling, checked 500 ms
        // later on the main handler; the floating button is restored only when that check returns
        // true.
        if (999 == reqCode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FloatingView.handleOverlayPermissionResult(reqCode, resultCode, data)) {
                        MyApplication.appInstance.tyreFloatController.restoreButton();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);
        // The new state is the inverse of the stored one. Turning the alarm sound off waits for
        // the listener passed to showDialog, while turning it on applies at once and posts
        // BooleanHolder(true) on the event bus.
        if (v == views.soundSwitchIcon) {
            final boolean open = !AppSettings.isAlarmSoundOpen();
            if (!open) {
                AppHelper.showDialog(SettingsActivity.this, R.string.stringSettingsIsCloseAppSound, R.string.stringSettingsNo, R.string.stringSettingsYes, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSoundEnabled(open);
                    }
                });
            } else {
                setSoundEnabled(open);
                EventBus.getDefault().post(new BooleanHolder(true));
            }
        }

        // Turning the window on saves the flag first. It then restores the floating button when
        // overlays may be drawn, or opens the permission request, whose result onActivityResult
        // checks after a delay.
        if (v == views.floatingSwitchIcon) {
            final boolean open = !AppSettings.isFloatingWindowOpen();
            if (!open) {
                AppHelper.showDialog(SettingsActivity.this, R.string.stringSettingsIsCloseFloatingWindow, R.string.stringSettingsNo, R.string.stringSettingsYes, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setFloatingWindowEnabled(open);
                    }
                });
            } else {
                setFloatingWindowEnabled(open);
                if (FloatingView.canDrawOverlays()) {
                    MyApplication.appInstance.tyreFloatController.restoreButton();
                } else {
                    FloatingView.requestOverlayPermission(this);
                }
            }
        }

        if (v == views.deviceSoundView) {
            AppHelper.showDialog(SettingsActivity.this, R.string.stringSettingsIsCloseDeviceSound, R.string.stringSettingsNo, R.string.stringSettingsYes, null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback is assigned to handshakeCallback as it is passed; its result is
                    // not used here.
                    DeviceManager.getInstance().sendHandshake(handshakeCallback = new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {

                        }
                    });
                }
            });
        }

        if (v == views.pressureUnitItem) {
            startActivity(new Intent(this, UnitSettingsActivity.class));
        }

        if (v == views.temperatureUnitItem) {
            UnitSettingsActivity.start(this, true);
        }

        if (v == views.resetView) {
            AppHelper.showDialog(SettingsActivity.this, R.string.stringSettingsIsReset, R.string.stringSettingsNo, R.string.stringSettingsYes, null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceManager.getInstance().resetSettings(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (result) {
                                readSettings();
                            }
                        }
                    });
                    // Runs right after the reset request is sent, without waiting for its answer,
                    // so units and toggles update immediately; the limit rows change only when a
                    // successful reset triggers readSettings.
                    refreshSettings(null);
                }
            });
        }

        if (v == views.versionView) {
            startActivity(new Intent(this, VersionActivity.class));
        }

        if (v == views.multiLanguageView) {
            startActivity(new Intent(this, MultiLanguageSettingsActivity.class));
        }

        if (v == views.pressureMaxItem) {
            // The limit editors need a cached device reading; without one a toast is shown and the
            // return ends the whole click handling.
            if (DeviceManager.getInstance().getSetting() == null) {
                ToastUtils.showShort(getString(R.string.stringSettingsDeviceNotConnect));
                return;
            }
            Intent intent = new Intent(this, MinMaxSettingsActivity.class);
            // The limitSetType extra tells the shared editor which limit to edit; its answer
            // returns under requestCode.
            intent.putExtra("limitSetType", "pressureUpperLimit");
            startActivityForResult(intent, requestCode);
        }

        if (v == views.pressureMinItem) {
            if (DeviceManager.getInstance().getSetting() == null) {
                ToastUtils.showShort(getString(R.string.stringSettingsDeviceNotConnect));
                return;
            }
            Intent intent = new Intent(this, MinMaxSettingsActivity.class);
            intent.putExtra("limitSetType", "pressureLowerLimit");
            startActivityForResult(intent, requestCode);
        }

        if (v == views.temperatureMaxItem) {
            if (DeviceManager.getInstance().getSetting() == null) {
                ToastUtils.showShort(getString(R.string.stringSettingsDeviceNotConnect));
                return;
            }
            Intent intent = new Intent(this, MinMaxSettingsActivity.class);
            intent.putExtra("limitSetType", "temperatureUpperLimit");
            startActivityForResult(intent, requestCode);
        }

        if (v == views.stayTimeItem) {
            startActivity(new Intent(this, StayTimeSettingsActivity.class));
        }

        if (v == views.tireMatchView) {
            startActivity(new Intent(this, PairSelectActivity.class));
        }
    }

    /**
     * Stores the flag, updates the icon and, only when disabling, stops any alarm already playing.
     */
    private void setSoundEnabled(boolean open) {
        AppSettings.setAlarmSoundOpen(open);
        updateSoundIcon(open);
        if (!open) AppHelper.stopAlarmPlayback();
    }

    /**
     * The flag is saved before the icon update because updateFloatingWindowIcon also shows or
     * hides the floating views right away.
     */
    private void setFloatingWindowEnabled(boolean open) {
        AppSettings.setFloatingWindowOpen(open);
        updateFloatingWindowIcon(open);
    }

    /**
     * Landscape and portrait are tested separately; a configuration that is neither keeps the
     * previous sizing, and the action bar is adjusted in every case.
     */
    private void applyLayout(Configuration config) {
        if (AppHelper.isLandscape(config)) {
            applyLandscapeLayout();
        }

        if (AppHelper.isPortrait(config)) {
            applyPortraitLayout();
        }

        ActionBarHelper.adjustActionBar(findViewById(R.id.actionBar));
    }

    /**
     * Stacks the settings column under the tire list and scales every size from a 768 by 1024
     * reference. On a 1536 by 2048 screen, padLeft = (int)(29 * 1536 / 768) = 58 and itemHeight =
     * (int)(63 * 2048 / 1024) = 126 pixels; each cast truncates toward zero.
     */
    private void applyPortraitLayout() {
        alignSettingsContainer();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.containerView.getLayoutParams();
        // RelativeLayout.removeRule exists only from API 17, hence the guard; it drops the
        // landscape placement before BELOW is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(RelativeLayout.RIGHT_OF);
            params.removeRule(RelativeLayout.ALIGN_TOP);
        }

        params.addRule(RelativeLayout.BELOW, R.id.llTireSettings);
        views.containerView.setLayoutParams(params);

        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();

        int padLeft = (int) (29F * screenWidth / 768f);
        int padRight = (int) (16F * screenWidth / 768f);
        int itemHeight = (int) (63F * screenHeight / 1024f);
        int itemNameWidth = (int) (320F * screenWidth / 768f);
        int itemValueWidth = (int) (217F * screenWidth / 768f);
        int itemValueTextSize = (int) (23F * screenHeight / 1024f);
        int itemNameSize = (int) (28F * screenHeight / 1024f);
        int itemNameSizeByOther = (int) (20F * screenHeight / 1024f);
        int itemArrowSize = (int) (40F * screenHeight / 1024f);
        int itemDividerHeight = (int) (1F * screenHeight / 1024f);

        for (View view : views.itemLayouts) {
            view.setPadding(padLeft, 0, padRight, 0);
            CommonUtils.setViewHeight(view, itemHeight);
        }

        for (TextView view : views.itemNames) {
            view.setLines(1);
            CommonUtils.setViewWidth(view, itemNameWidth);
            // English gets the 28-unit name size; every other locale gets the 20-unit size.
            CommonUtils.setTextSizePx(view, LanguageManager.getCurrentLocale().equals(Locale.ENGLISH) ? itemNameSize : itemNameSizeByOther);
        }

        for (TextView view : views.itemValues) {
            CommonUtils.setViewWidth(view, itemValueWidth);
            CommonUtils.setTextSizePx(view, itemValueTextSize);
            view.setGravity(Gravity.RIGHT);
        }

        for (ImageView view : views.itemArrows) {
            CommonUtils.setViewHeight(view, itemArrowSize);
            CommonUtils.setViewWidth(view, itemArrowSize);
        }

        for (View view : views.itemDividers) {
            CommonUtils.setViewHeight(view, itemDividerHeight);
        }

        // The switch rows take the tire list's width, which is known only after layout. So this
        // waits for the next pre-draw, removes itself so it runs once, and returns false to cancel
        // that frame so it is drawn again with the new widths.
        views.tireContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                views.tireContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                int containerWidth = views.tireContainer.getWidth();
                CommonUtils.setViewWidth(views.soundSwitchView, containerWidth);
                CommonUtils.setViewWidth(views.floatingSwitchView, containerWidth);
                CommonUtils.setViewWidth(views.deviceSoundView, containerWidth);
                CommonUtils.setViewWidth(views.tireMatchView, containerWidth);
                CommonUtils.setViewWidth(views.versionView, containerWidth);
                CommonUtils.setViewWidth(views.resetContainer, containerWidth);
                return false;
            }
        });

        int switchViewHeight = (int) (56F * screenHeight / 1024F);
        int switchViewSize = (int) (28F * screenHeight / 1024F);
        int switchViewMargin = (int) (10F * screenHeight / 1024F);

        // The title and the tire list's bottom margin use the same 768 by 1024 reference as the
        // rows.
        CommonUtils.setMargins(views.titleTire, (int) (29F * screenWidth / 768F), (int) (12F * screenHeight / 1024F), 0, (int) (12F * screenHeight / 1024F));
        CommonUtils.setTextSizePx((TextView) views.titleTire, (int) (30F * screenHeight / 1024F));
        CommonUtils.setMargins(views.tireContainer, 0, 0, 0, (int) (36F * screenHeight / 1024F));

        CommonUtils.setViewHeight(views.soundSwitchView, switchViewHeight);
        CommonUtils.setTextSizePx(views.soundSwitchText, switchViewSize);
        CommonUtils.setMargins(views.soundSwitchView, 0, 0, 0, switchViewMargin);
        // Switch rows use padLeft on both sides, unlike list rows, which use padRight on the
        // right.
        views.soundSwitchView.setPadding(padLeft, 0, padLeft, 0);
        CommonUtils.setViewWidth(views.soundSwitchIcon, (int) (60F * screenWidth / 768F));
        CommonUtils.setViewHeight(views.soundSwitchIcon, (int) (30F * screenHeight / 1024F));

        CommonUtils.setViewHeight(views.floatingSwitchView, switchViewHeight);
        CommonUtils.setTextSizePx(views.floatingSwitchText, switchViewSize);
        CommonUtils.setMargins(views.floatingSwitchView, 0, 0, 0, switchViewMargin);
        views.floatingSwitchView.setPadding(padLeft, 0, padLeft, 0);
        CommonUtils.setViewWidth(views.floatingSwitchIcon, (int) (60F * screenWidth / 768F));
        CommonUtils.setViewHeight(views.floatingSwitchIcon, (int) (30F * screenHeight / 1024F));

        CommonUtils.setViewHeight(views.deviceSoundView, switchViewHeight);
        CommonUtils.setTextSizePx((TextView) views.deviceSoundView, switchViewSize);
        CommonUtils.setMargins(views.deviceSoundView, 0, 0, 0, switchViewMargin);

        CommonUtils.setViewHeight(views.tireMatchView, switchViewHeight);
        CommonUtils.setTextSizePx((TextView) views.tireMatchView, switchViewSize);
        CommonUtils.setMargins(views.tireMatchView, 0, 0, 0, switchViewMargin);

        CommonUtils.setViewHeight(views.versionView, switchViewHeight);
        CommonUtils.setTextSizePx((TextView) views.versionView, switchViewSize);
        CommonUtils.setMargins(views.versionView, 0, 0, 0, switchViewMargin);

        CommonUtils.setViewHeight(views.resetContainer, switchViewHeight);
        CommonUtils.setTextSizePx((TextView) views.resetView, switchViewSize);
        CommonUtils.setTextSizePx((TextView) views.multiLanguageView, switchViewSize);
        CommonUtils.setMargins(views.resetContainer, 0, 0, 0, (int) (24F * screenHeight / 1024F));
    }

    /**
     * Places the settings column to the right of the tire list, top-aligned, and scales sizes from
     * a 1024 by 600 reference. On a 2048 by 1200 screen, itemNameWidth = (int)(230 * 2048 / 1024)
     * = 460 and each row is (int)(63 * 1200 / 600) = 126 pixels high.
     */
    private void applyLandscapeLayout() {
        alignSettingsContainer();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.containerView.getLayoutParams();
        // Only the portrait BELOW rule is dropped, on API 17 and up; RIGHT_OF and ALIGN_TOP are
        // then added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(RelativeLayout.BELOW);
        }

        params.addRule(RelativeLayout.RIGHT_OF, R.id.llTireSettings);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.llTireSettings);
        views.containerView.setLayoutParams(params);

        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();

        int titlePadLeft = (int) (29F * screenWidth / 1024F);
        int titleHeight = (int) (6f * screenHeight / 600f);
        int itemNameWidth = (int) (230F * screenWidth / 1024f);
        int itemNameTextSize = (int) (28F * screenHeight / 600f);
        int itemValueWidth = (int) (85F * screenWidth / 1024F);
        int itemNameSizeByOther = (int) (20F * screenHeight / 600f);
        int itemArrowSize = (int) (40F * screenHeight / 600f);
        int itemDividerHeight = (int) (1F * screenHeight / 600f);
        int pad = (int) (30F * screenWidth / 1024F);

        CommonUtils.setMargins(views.titleTire, titlePadLeft, titleHeight, 0, titleHeight);
        CommonUtils.setTextSizePx((TextView) views.titleTire, (int) (30F * screenHeight / 600F));
        CommonUtils.setMargins(views.tireContainer, 0, 0, pad, 0);

        for (View view : views.itemLayouts) {
            view.setPadding(pad, 0, (int) (16F * screenWidth / 1024F), 0);
            CommonUtils.setViewHeight(view, (int) (63F * screenHeight / 600F));
        }

        for (TextView view : views.itemNames) {
            view.setLines(1);
            CommonUtils.setViewWidth(view, itemNameWidth);
            CommonUtils.setTextSizePx(view, LanguageManager.getCurrentLocale().equals(Locale.ENGLISH) ? itemNameTextSize : itemNameSizeByOther);
        }

        for (TextView view : views.itemValues) {
            CommonUtils.setViewWidth(view, itemValueWidth);
            // A value showing the forever label under the English locale gets 16 units; every
            // other value gets 23.
            if (getString(R.string.str_forever).equals(view.getText()) && LanguageManager.getCurrentLocale().equals(Locale.ENGLISH)) {
                CommonUtils.setTextSizePx(view, (int) (16F * screenHeight / 600F));
            } else {
                CommonUtils.setTextSizePx(view, (int) (23F * screenHeight / 600F));
            }
            view.setGravity(Gravity.RIGHT);
        }
        for (ImageView view : views.itemArrows) {
            CommonUtils.setViewHeight(view, itemArrowSize);
            CommonUtils.setViewWidth(view, itemArrowSize);
        }

        for (View view : views.itemDividers) {
            CommonUtils.setViewHeight(view, itemDividerHeight);
        }

        int itemViewWidth = (int) (400F * screenWidth / 1024F);
        int itemViewTextSize = (int) (28F * screenHeight / 600F);
        int itemViewMargin = (int) (10F * screenHeight / 600F);
        int itemViewHeight = (int) (56F * screenHeight / 600F);

        CommonUtils.setViewWidth(views.soundSwitchView, itemViewWidth);
        CommonUtils.setViewHeight(views.soundSwitchView, itemViewHeight);
        CommonUtils.setTextSizePx(views.soundSwitchText, itemViewTextSize);
        CommonUtils.setMargins(views.soundSwitchView, 0, 0, 0, itemViewMargin);
        // In landscape the switch rows take fixed 12 and 7 dp padding instead of a screen-scaled
        // value.
        views.soundSwitchView.setPadding(CommonUtils.dpToPx(12F), 0, CommonUtils.dpToPx(7F), 0);
        CommonUtils.setViewWidth(views.soundSwitchIcon, (int) (60F * screenWidth / 1024F));
        CommonUtils.setViewHeight(views.soundSwitchIcon, (int) (30F * screenHeight / 600F));

        CommonUtils.setViewWidth(views.floatingSwitchView, itemViewWidth);
        CommonUtils.setViewHeight(views.floatingSwitchView, itemViewHeight);
        CommonUtils.setTextSizePx(views.floatingSwitchText, itemViewTextSize);
        CommonUtils.setMargins(views.floatingSwitchView, 0, 0, 0, itemViewMargin);
        views.floatingSwitchView.setPadding(CommonUtils.dpToPx(12F), 0, CommonUtils.dpToPx(7F), 0);
        CommonUtils.setViewWidth(views.floatingSwitchIcon, (int) (60F * screenWidth / 1024F));
        CommonUtils.setViewHeight(views.floatingSwitchIcon, (int) (30F * screenHeight / 600F));

        CommonUtils.setViewWidth(views.deviceSoundView, itemViewWidth);
        CommonUtils.setViewHeight(views.deviceSoundView, itemViewHeight);
        CommonUtils.setTextSizePx((TextView) views.deviceSoundView, itemViewTextSize);
        CommonUtils.setMargins(views.deviceSoundView, 0, 0, 0, itemViewMargin);

        CommonUtils.setViewWidth(views.tireMatchView, itemViewWidth);
        CommonUtils.setViewHeight(views.tireMatchView, itemViewHeight);
        CommonUtils.setTextSizePx((TextView) views.tireMatchView, itemViewTextSize);
        CommonUtils.setMargins(views.tireMatchView, 0, 0, 0, itemViewMargin);

        CommonUtils.setViewWidth(views.versionView, itemViewWidth);
        CommonUtils.setViewHeight(views.versionView, itemViewHeight);
        CommonUtils.setTextSizePx((TextView) views.versionView, itemViewTextSize);
        CommonUtils.setMargins(views.versionView, 0, 0, 0, itemViewMargin);

        CommonUtils.setViewWidth(views.resetContainer, itemViewWidth);
        CommonUtils.setViewHeight(views.resetContainer, itemViewHeight);
        CommonUtils.setTextSizePx((TextView) views.resetView, itemViewTextSize);
        CommonUtils.setTextSizePx((TextView) views.multiLanguageView, itemViewTextSize);
        // The reset row has no bottom margin in landscape, unlike the 24-unit margin in portrait.
        CommonUtils.setMargins(views.resetContainer, 0, 0, 0, 0);
    }

    /**
     * Both orientations keep the tire list below its title; adding the same rule again only sets
     * it to the same anchor.
     */
    private void alignSettingsContainer() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.tireContainer.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.textVTireSettings);

        views.tireContainer.setLayoutParams(params);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    /**
     * Delivered on the main thread because readSettings ends up updating views. Only a non-null
     * flag with getEnabled() true triggers a re-read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterConnect(StateFlag stateFlag) {
        if (stateFlag != null && stateFlag.getEnabled()) {
            readSettings();
        }
    }

    /**
     * Expects an int array of exactly three values, in the order max air, min air and Tp; a
     * missing or wrongly sized array is ignored. For [250, 180, 70] the device gets
     * sendSettings(250, 180, 70), and on success the cached bean's three values become those
     * numbers.
     */
    private void applyLimitResult(Intent data) {
        final int[] limits = data.getIntArrayExtra("setLimit");
        if (limits == null || limits.length != 3) {
            return;
        }
        DeviceManager.getInstance().sendSettings(limits[0], limits[1], limits[2], new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    // The cached bean is edited in place instead of being re-read, so the rows
                    // show the values just sent.
                    SettingBean setting = DeviceManager.getInstance().getSetting();
                    setting.setMaxAirValue(limits[0]);
                    setting.setMinAirValue(limits[1]);
                    setting.setTpValue(limits[2]);
                    refreshSettings(setting);
                }
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so titleTire and tireContainer are
     * looked up first and the constructor can add rows to tireContainer.
     */
    class SettingsViews {
        View titleTire = findViewById(R.id.textVTireSettings);
        LinearLayout tireContainer = findViewById(R.id.llTireSettings);


        View[] itemViews;
        View[] itemLayouts;
        TextView[] itemNames;
        TextView[] itemValues;
        ImageView[] itemArrows;
        View[] itemDividers;

        View pressureUnitItem;
        View pressureMaxItem;
        View pressureMinItem;
        View temperatureUnitItem;
        View temperatureMaxItem;
        View stayTimeItem;

        TextView pressureUnitValue;
        TextView pressureMaxValue;
        TextView pressureMinValue;
        TextView temperatureUnitValue;
        TextView temperatureMaxValue;
        TextView stayTimeValue;

        View containerView;

        View soundSwitchView;
        TextView soundSwitchText;
        ImageView soundSwitchIcon;

        View floatingSwitchView;
        TextView floatingSwitchText;
        ImageView floatingSwitchIcon;

        View deviceSoundView;

        View tireMatchView;

        View versionView;

        LinearLayout resetContainer;
        View resetView;

        View multiLanguageView;

        public SettingsViews() {
            // The order of these names fixes each row's index; the assignments below for indexes 0
            // to 5 must follow the same order.
            String[] names = {
                    getString(R.string.stringSettingsPressureUnit),
                    getString(R.string.stringSettingsPressureMax),
                    getString(R.string.stringSettingsPressureMin),
                    getString(R.string.stringSettingsTemperatureUnit),
                    getString(R.string.stringSettingsTemperatureMax),
                    getString(R.string.stringSettingsStayTime)
            };

            int rowCount = names.length;

            itemViews = new View[rowCount];
            itemLayouts = new View[rowCount];
            itemNames = new TextView[rowCount];
            itemValues = new TextView[rowCount];
            itemArrows = new ImageView[rowCount];
            itemDividers = new View[rowCount];

            for (int i = 0; i < rowCount; i++) {
                // Each row is inflated without a parent and then appended, so rows appear in array
                // order; the row root gets the click listener, and onViewClicked matches it by
                // identity.
                final View line = View.inflate(tireContainer.getContext(), R.layout.layout_include_tire_settings_item, null);
                itemViews[i] = line;
                tireContainer.addView(line);
                line.setOnClickListener(SettingsActivity.this);
                itemLayouts[i] = line.findViewById(R.id.linearLayout);

                itemNames[i] = line.findViewById(R.id.textVName);
                itemNames[i].setText(names[i]);
                itemValues[i] = line.findViewById(R.id.textVValue);
                itemArrows[i] = line.findViewById(R.id.imageView);
                itemDividers[i] = line.findViewById(R.id.idDivider);
                // Every row except the last shows its divider; with six rows, indexes 0 to 4 are
                // visible and 5 is gone.
                if (i < rowCount - 1) {
                    itemDividers[i].setVisibility(View.VISIBLE);
                } else {
                    itemDividers[i].setVisibility(View.GONE);
                }
            }

            pressureUnitItem = itemViews[0];
            pressureMaxItem = itemViews[1];
            pressureMinItem = itemViews[2];
            temperatureUnitItem = itemViews[3];
            temperatureMaxItem = itemViews[4];
            stayTimeItem = itemViews[5];

            pressureUnitValue = itemValues[0];
            pressureMaxValue = itemValues[1];
            pressureMinValue = itemValues[2];
            temperatureUnitValue = itemValues[3];
            temperatureMaxValue = itemValues[4];
            stayTimeValue = itemValues[5];

            containerView = findViewById(R.id.llSettingsContainer);

            soundSwitchView = findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine);
            // Both switch includes use the same child ids, so children are looked up inside each
            // include rather than on the activity.
            soundSwitchText = soundSwitchView.findViewById(R.id.textVSwitch);
            soundSwitchText.setText(R.string.stringSettingsAppAlarmSound);
            soundSwitchIcon = soundSwitchView.findViewById(R.id.imageVSwitch);
            // Only the switch icon takes clicks, not the whole row.
            soundSwitchIcon.setOnClickListener(SettingsActivity.this);

            floatingSwitchView = findViewById(R.id.idIncludeFloatingWindowSwitch);
            floatingSwitchText = floatingSwitchView.findViewById(R.id.textVSwitch);
            floatingSwitchText.setText(R.string.stringSettingsFloatingWindow);
            floatingSwitchIcon = floatingSwitchView.findViewById(R.id.imageVSwitch);
            floatingSwitchIcon.setOnClickListener(SettingsActivity.this);

            deviceSoundView = findViewById(R.id.textVAlarmSoundDeviceClose);

            tireMatchView = findViewById(R.id.textVTireMatch);

            versionView = findViewById(R.id.textVVersion);

            resetContainer = findViewById(R.id.linearLayoutReset);
            resetView = findViewById(R.id.textVReset);

            multiLanguageView = findViewById(R.id.textVMultiLanguage);

            deviceSoundView.setOnClickListener(SettingsActivity.this);
            tireMatchView.setOnClickListener(SettingsActivity.this);
            resetView.setOnClickListener(SettingsActivity.this);
            versionView.setOnClickListener(SettingsActivity.this);
            multiLanguageView.setOnClickListener(SettingsActivity.this);
        }
    }
}
