/*
 * Lets the user pick one limit on a number wheel and returns it to the caller on back. The limit
 * is pressure upper, pressure lower or temperature upper, chosen by the limitSetType extra. Each
 * wheel change reads the current device setting, replaces only the selected limit with the range
 * entry at the wheel position, and stores all three values in fields. setLimitResult checks these
 * values and puts them in the result intent. applyOrientationLayout sizes the container, wheel and
 * description from the screen size against a 768x1024 portrait or 1024x600 landscape design; it
 * runs when views are set up and on every configuration change.
 */
package mate.steel.com.t620.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.SettingBean;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.ui.NumberPickerView;

public class MinMaxSettingsActivity extends BaseActivity {
    private NumberPickerView picker;
    private ScrollView scrollView;
    private LinearLayout container;

    /**
     * All three stay 0 until the wheel first changes, and setLimitResult sets no result while any
     * of them is 0.
     */
    private int maxValue;
    private int minValue;
    private int tpValue;
    /**
     * Key from the limitSetType extra; a key matching none of the three checks leaves the title
     * and description unset.
     */
    private String limitType;

    private TextView descriptionView;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        limitType = intent.getStringExtra("limitSetType");
        // The three checks are independent ifs; if more than one matched, the last one wins.
        if (AppHelper.isPressureUpperKey(limitType)) {
            setTitleRes(R.string.stringSettingsUpperLimitSet);
        }
        if (AppHelper.isPressureLowerKey(limitType)) {
            setTitleRes(R.string.stringSettingsLowerLimitSet);
        }
        if (AppHelper.isTemperatureUpperKey(limitType)) {
            setTitleRes(R.string.stringSettingsTemperatureUpperLimitSet);
        }


        // Relies on initView having run first, so picker and descriptionView are already found.
        AppHelper.bindPickerValues(picker, limitType);
        picker.setOnValueChangedListener(new NumberPickerView.OnValueChangedListener() {
            @Override
            public void onValueChanged(NumberPickerView picker, int oldValue, int newValue) {
                // Starts from the device's current values, so the two limits not being edited are
                // kept as they are.
                SettingBean settingBean = DeviceManager.getInstance().getSetting();
                // The wheel value is used as an index into the matching range list, so position 3
                // picks the fourth entry.
                int position = MinMaxSettingsActivity.this.picker.getValue();

                int maxV = settingBean.getMaxAirValue();
                int minV = settingBean.getMinAirValue();
                int tpV = settingBean.getTpValue();

                if (AppHelper.isPressureUpperKey(limitType)) {
                    maxV = AppHelper.getPressureUpperRange().get(position);
                }
                if (AppHelper.isPressureLowerKey(limitType)) {
                    minV = AppHelper.getPressureLowerRange().get(position);
                }
                if (AppHelper.isTemperatureUpperKey(limitType)) {
                    tpV = AppHelper.getTemperatureRange().get(position);
                }

                // These fields are written only here, so values reach the result only after the
                // user has moved the wheel.
                MinMaxSettingsActivity.this.maxValue = maxV;
                MinMaxSettingsActivity.this.minValue = minV;
                MinMaxSettingsActivity.this.tpValue = tpV;
            }
        });
        if (AppHelper.isTemperatureUpperKey(limitType)) {
            descriptionView.setText(R.string.stringSettingsLimitDescriptionTemperature);
        }
        if (AppHelper.isPressureUpperKey(limitType) || AppHelper.isPressureLowerKey(limitType)) {
            descriptionView.setText(R.string.stringSettingsLimitDescription);
        }
    }

    @Override
    protected void initView() {
        container = findViewById(R.id.linearL);

        AppHelper.setBlackBackground(this);
        picker = findViewById(R.id.numberWheelView);
        scrollView = findViewById(R.id.scrollView);
        descriptionView = findViewById(R.id.textVDescription);


        Configuration config = AppHelper.getConfig(this);
        applyOrientationLayout(config);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // super already resizes the title; this call then lays the screen out for the new
        // orientation.
        applyOrientationLayout(newConfig);
    }

    @Override
    public void onBackPressed() {
        setLimitResult();
        // The result has to be set before super.onBackPressed finishes the activity.
        super.onBackPressed();
    }

    private void setLimitResult() {
        // A zero means the wheel was never moved, or a setting or range entry was 0; back then
        // closes without calling setResult, so the caller sees the default canceled result.
        if (maxValue == 0 || minValue == 0 || tpValue == 0) {
            return;
        }
        if (AppHelper.isPressureUpperKey(limitType)) {
            // Rejects an upper limit below the current lower one: max 80 with min 100 shows the
            // error toast and sets no result, and back still closes the screen.
            if (maxValue < minValue) {
                ToastUtils.showShort(getString(R.string.strPressureUpperLimitError));
                return;
            }
        }
        if (AppHelper.isPressureLowerKey(limitType)) {
            // Rejects a lower limit above the current upper one, with the same toast-and-close
            // outcome.
            if (minValue > maxValue) {
                ToastUtils.showShort(getString(R.string.strPressureLowerLimitError));
                return;
            }
        }

        Intent intent = new Intent();
        // The array order is max, min, temperature, and the caller must read it in that order.
        intent.putExtra("setLimit", new int[]{maxValue, minValue,tpValue});
        setResult(RESULT_OK, intent);
    }

    private void applyOrientationLayout(Configuration config) {
        final int screenWidth = CommonUtils.getScreenWidth();
        final int screenHeight = CommonUtils.getScreenHeight();

        if (AppHelper.isPortrait(config)) {
            // set container
            container.setOrientation(LinearLayout.VERTICAL);
            // Portrait sizes are design pixels on a 768-wide, 1024-high screen: a screen height of
            // 2048 gives a top margin of 52*2048/1024 = 104 px.
            CommonUtils.setMargins(container, 0, (int) (52f * screenHeight / 1024), 0, 0);

            // set picker
            CommonUtils.setMargins(picker, 0, 0, 0, (int) (27f * screenHeight / 1024));
            CommonUtils.setViewWidth(picker, (int) (623f * screenWidth / 768));
            CommonUtils.setViewHeight(picker, (int) (384f * screenHeight / 1024));

            // set description
            CommonUtils.setViewWidth(descriptionView, (int) (611f * screenWidth / 768));
            picker.setTextSizeNormal((int) (23f * screenHeight / 1024));
            picker.setTextSizeSelected((int) (23f * screenHeight / 1024));
            CommonUtils.setTextSizePx(descriptionView, (int) (28f * screenHeight / 1024));
            descriptionView.setPadding(0, 0, 0, (int) (52f * screenHeight / 1024));

        }
        if (AppHelper.isLandscape(config)) {
            // set container
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            // Landscape uses a 1024x600 design: a screen height of 1200 gives a 38*1200/600 = 76
            // px top margin and a 384*1200/600 = 768 px wheel height.
            CommonUtils.setMargins(container, 0, (int) (38f * screenHeight / 600), 0, 0);

            // set picker
            CommonUtils.setMargins(picker, 0, 0, (int) (32f * screenWidth / 1024), 0);
            CommonUtils.setViewWidth(picker, (int) (400f * screenWidth / 1024));
            CommonUtils.setViewHeight(picker, (int) (384f * screenHeight / 600));

            // set description
            CommonUtils.setViewWidth(descriptionView, (int) (395f * screenWidth / 1024));
            picker.setTextSizeNormal((int) (23f * screenHeight / 600));
            picker.setTextSizeSelected((int) (23f * screenHeight / 600));
            CommonUtils.setTextSizePx(descriptionView, (int) (28f * screenHeight / 600));
            // Reset to 0 because otherwise the 52-unit bottom padding from portrait would stay
            // after rotating to landscape.
            descriptionView.setPadding(0, 0, 0, 0);
        }
        ActionBarHelper.adjustActionBar(findViewById(R.id.actionBar));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_min_max_settings;
    }
}
