package mate.steel.com.t620.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.view.UnitSelectView;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.ActionBarHelper;

public class UnitSettingsActivity extends BaseActivity {

    /**
     * 0 selects pressure units and 1 selects temperature units. A missing extra means pressure.
     */
    private int optionType = 0;

    private UnitSelectView optionListAdapter;

    public static void start(Context context, boolean temperature) {
        Intent intent = new Intent(context, UnitSettingsActivity.class);
        // true opens temperature units and false opens pressure units.
        intent.putExtra("optionType", temperature ? 1 : 0);

        context.startActivity(intent);
    }

    @Override
    protected boolean isCreateHandled(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            optionType = intent.getIntExtra("optionType", 0);
        }
        return super.isCreateHandled(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unit_settings;
    }

    @Override
    protected void initData() {
        if (optionType == 0) {
            setTitleRes(R.string.stringSettingsPressureUnitSettings);
        } else {
            setTitleRes(R.string.stringSettingsTemperatureUnit);
        }
    }

    @Override
    protected void initView() {         AppHelper.setBlackBackground((Activity) this);

        String currentUnit = null;
        String[] units = null;
        if (optionType == 0) {
            currentUnit = DeviceManager.getInstance().getAirUnit();
            // These strings are stored through DeviceManager and matched by selectByText against
            // the current unit, so they must equal its values exactly.
            units = new String[]{
                    "Bar",
                    "Psi"
            };
        } else {
            currentUnit = DeviceManager.getInstance().getTempUnit();
            // Degree Celsius and degree Fahrenheit signs.
            units = new String[]{
                    "\u2103",
                    "\u2109",
            };
        }


        optionListAdapter = new UnitSelectView(
                (LinearLayout) findViewById(R.id.linearL),
                units,
                this);
        optionListAdapter.setHeight(76);

        applyConfiguration(AppHelper.getConfig(this));

        optionListAdapter.selectByText(currentUnit);
    }

    @Override
    protected void onViewClicked(View view) {
        super.onViewClicked(view);


        // Finds the clicked row by view identity. The unit is saved at once, with no confirm step.
        for (int i = 0; i < optionListAdapter.itemViews.length; i++) {
            if (view == optionListAdapter.itemViews[i]) {
                String unit = optionListAdapter.items[i];
                if (optionType == 0) {
                    DeviceManager.getInstance().setAirUnit(unit);
                } else {
                    DeviceManager.getInstance().setTempUnit(unit);
                }

                optionListAdapter.selectIndex(i);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyConfiguration(newConfig);
    }

    private void applyConfiguration(Configuration configuration) {
        optionListAdapter.adjustLayout(configuration);

        ActionBarHelper.adjustActionBar(findViewById(R.id.actionBar));
    }
}
