/*
 * Lets the user pick a stay time from five preset levels plus a forever option, stores the choice
 * in AppSettings, and exposes getStayTimeLabel so other screens can show the current choice. The
 * shared static option array gets its last entry replaced with the localized forever label on each
 * getStayTimeLabel call, and initView calls it before building the selector so the list shows that
 * label.
 */
package mate.steel.com.t620.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.view.UnitSelectView;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.core.TimeLevels;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.ActionBarHelper;

public class StayTimeSettingsActivity extends BaseActivity {
    /**
     * Entries 0 to 4 come from TimeLevels.LEVELS; getStayTimeLabel replaces the literal in the
     * last slot.
     */
    private static final String[] timeOptions = new String[]{
            TimeLevels.LEVELS[0],
            TimeLevels.LEVELS[1],
            TimeLevels.LEVELS[2],
            TimeLevels.LEVELS[3],
            TimeLevels.LEVELS[4],
            "永久"
    };

    private UnitSelectView levelView;

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        String label = getStayTimeLabel(this);
        AppHelper.setBlackBackground(this);
        setTitleText(getString(R.string.str_level_setting_title));

        levelView = new UnitSelectView(
                findViewById(R.id.linearL),
                timeOptions,
                this
        );
        levelView.setTopMargin(3);
        applyConfiguration(AppHelper.getConfig(this));
        // Selection comes after the layout is applied and matches the row by its label text.
        levelView.selectByText(label);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyConfiguration(newConfig);
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);
        // The clicked view is matched by identity, its row is selected, and the LEVELS entry at
        // the same index is stored.
        for (int i = 0; i < levelView.itemViews.length; i++) {
            if (levelView.itemViews[i] == v) {
                levelView.selectIndex(i);
                AppSettings.setShowTime(TimeLevels.LEVELS[i]);
            }
        }
    }

    public static String getStayTimeLabel(Context context) {
        timeOptions[5] = context.getString(R.string.str_forever);

        String time = AppSettings.getShowTime();
        // A stored "-1" yields the forever label, a stored value equal to an option yields that
        // option, and anything else falls back to the entry at index 2.
        if ("-1".equals(time)) {
            return timeOptions[5];
        }

        for (int i = 0; i < timeOptions.length; i++) {
            if (timeOptions[i].equals(time)) {
                return timeOptions[i];
            }
        }

        return timeOptions[2];
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_stay_time_settings;
    }

    private void applyConfiguration(Configuration config) {
        levelView.adjustLayout(config);
        ActionBarHelper.adjustActionBar(findViewById(R.id.actionBar));
    }
}
