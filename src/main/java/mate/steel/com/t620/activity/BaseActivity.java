/*
 * Base for the app's screens. It applies the saved language to the context and tints the status
 * bar. It then inflates the subclass layout and wires the shared action-bar views, and calls
 * initView and then initData. onCreate is final, so subclasses plug in through getLayoutId,
 * initView, initData and isCreateHandled, which can skip inflation entirely. Clicks on the back
 * view call onBackPressed; any other click routed here goes to onViewClicked. On creation and on
 * every configuration change, the title size is recomputed from screen height, and configuration
 * changes also reapply the saved language.
 */
package mate.steel.com.t620.activity;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.StatusBarUtil;

public abstract class BaseActivity extends AutoFinishActity implements View.OnClickListener {
    protected View rootView;
    protected View settingView;
    protected ImageView settingImageView;
    protected TextView titleView;
    protected View backView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Replaces the incoming context with the one returned for the saved language before the
        // superclass stores it, so resources come from that context from the start.
        newBase = LanguageManager.applySavedLanguage(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the early return, so even screens that handle
        // creation themselves get the tint, on API 21 and above only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.color_1a1c1b));
        }

        // When a subclass returns true, only super.onCreate runs: no layout, no view binding, no
        // initView or initData, so rootView and the shared view fields stay null.
        if (isCreateHandled(savedInstanceState)) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the layout root's own layout params are dropped and
        // setContentView gives it full-size params; the view is kept in rootView for subclasses.
        rootView = getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(rootView);
        // Views are bound before initView and initData, so titleView exists for setTitleRes;
        // initView runs first, so subclasses find their views there and use them in initData.
        bindViews();
        initView();
        initData();
    }

    protected final boolean isLandscapeMode() {
        Configuration config = AppHelper.getConfig(this);
        if (AppHelper.isLandscape(config)) {
            return true;
        } else
            return false;
    }

    protected final boolean isPortraitMode() {
        Configuration config = AppHelper.getConfig(this);
        if (AppHelper.isPortrait(config)) {
            return true;
        } else
            return false;

    }

    /**
     * Any of these ids missing from the layout leaves its field null; only the back and setting
     * views get this activity as click listener.
     */
    private void bindViews() {
        backView = findViewById(R.id.imageViewBack);
        titleView = findViewById(R.id.textViewTitle);
        settingView = findViewById(R.id.btnSetting);
        settingImageView = findViewById(R.id.imageViewSetting);
        if (backView != null) {
            backView.setOnClickListener(this);
        }
        if (settingView != null) {
            settingView.setOnClickListener(this);
        }
        updateTitleSize();

    }

    @Override
    public final void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.imageViewBack:
                onBackPressed();
                break;
            default:
                onViewClicked(v);
                break;
        }
    }

    protected void onViewClicked(View v) {
    }

    protected void setTitleRes(int resId) {
        setTitleText(getString(resId));
    }

    protected void setTitleText(String text) {
        // Needs a layout containing textViewTitle; otherwise titleView is null here.
        if (text != null) {
            titleView.setText(text);
        } else {
            titleView.setText(null);
        }
    }

    /**
     * Returns whether both storage permissions are already held. When they are not and
     * requestIfDenied is true, it starts the storage group request and reports the outcome only
     * through callback, so a false return does not mean the permission was finally denied.
     */
    protected boolean requestStoragePermission(boolean requestIfDenied, final PermissionUtils.SimpleCallback callback) {
        boolean granted = PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!granted && requestIfDenied) {
            PermissionUtils
                    .permission(PermissionConstants.STORAGE)
                    .callback(callback)
                    .request();
        }
        return granted;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied on each configuration change, then the title is resized for the new screen
        // height.
        LanguageManager.applySavedLanguage(this);
        updateTitleSize();
    }

    protected void updateTitleSize() {
        // Scales a 32-unit title by screen height over the design value: landscape height 600
        // gives 600*32/600 = 32 px, and portrait height 2048 gives 2048*32/1024 = 64 px; the cast
        // truncates.
        int titleHeight = (int) (ScreenUtils.getScreenHeight() * 32f / getDesignWidth());
        CommonUtils.setTextSizePx(titleView, titleHeight);
    }

    protected final float getDesignWidth() {
        // 600 in landscape, 1024 in portrait; used as the divisor for screen height in
        // updateTitleSize.
        return ScreenUtils.isLandscape() ? 600 : 1024;
    }

    /**
     * Default false, so the normal inflate-and-init path runs.
     */
    protected boolean isCreateHandled(Bundle savedInstanceState) {
        return false;
    }

    protected abstract void initData();

    protected abstract int getLayoutId();

    protected abstract void initView();
}
