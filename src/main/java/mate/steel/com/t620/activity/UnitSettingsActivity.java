/*
 * Lets the user choose either the pressure unit (Bar or Psi) or the temperature unit (°C or °F)
 * and stores the choice through DeviceManager. start encodes the mode as the extra "optionType", 1
 * for temperature and 0 for pressure; isCreateHandled reads it back, and a missing extra means
 * pressure. initView builds a UnitSelectView over the units and marks the one DeviceManager
 * currently reports. A tap is matched against the item views to find which unit to store.
 */
package mate.steel.com.t620.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.view.UnitSelectView;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.ActionBarHelper;

public class UnitSettingsActivity extends BaseActivity {

    /**
     * 0 selects pressure units and 1 selects temperature units; initData, initView and
     * onViewClicked all branch on it.
     */
    private int optionType = 0;

    private UnitSelectView optionList;

    public static void start(Context context, boolean temperature) {
        Intent intent = new Intent(context, UnitSettingsActivity.class);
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
    protected void initView() {         AppHelper.setBlackBackground(this);

        String currentUnit = null;
        String[] units = null;
        if (optionType == 0) {
            currentUnit = DeviceManager.getInstance().getAirUnit();
            units = new String[]{
                    "Bar",
                    "Psi"
            };
        } else {
            currentUnit = DeviceManager.getInstance().getTempUnit();
            units = new String[]{
                    "\u2103",
                    "\u2109",
            };
        }


        optionList = new UnitSelectView(
                findViewById(R.id.linearL),
                units,
                this);
        optionList.setTopMargin(76);

        applyConfiguration(AppHelper.getConfig(this));

        // Marks the entry whose text equals the unit DeviceManager reports.
        optionList.selectByText(currentUnit);
    }

    @Override
    protected void onViewClicked(View view) {
        super.onViewClicked(view);


        // Views are compared by identity. The index found gives both the unit string to store and
        // the entry to mark as selected.
        for (int i = 0; i < optionList.itemViews.length; i++) {
            if (view == optionList.itemViews[i]) {
                String unit = optionList.items[i];
                if (optionType == 0) {
                    DeviceManager.getInstance().setAirUnit(unit);
                } else {
                    DeviceManager.getInstance().setTempUnit(unit);
                }

                optionList.selectIndex(i);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyConfiguration(newConfig);
    }

    /**
     * Re-lays out the option list and the action bar for the given configuration; it is used at
     * start-up and after every configuration change.
     */
    private void applyConfiguration(Configuration configuration) {
        optionList.adjustLayout(configuration);

        ActionBarHelper.adjustActionBar(findViewById(R.id.actionBar));
    }
}
