/*
 * Shows the app's languages as a selectable list and switches language when a different entry is
 * tapped. Labels come from LanguageManager.languages in list order, so item index i maps both to
 * languages.get(i) and to the saved language index. The screen reuses the unit settings layout and
 * lays the list out again on each configuration change.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.view.View;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.view.UnitSelectView;
import mate.steel.com.t620.helper.AppHelper;
import mate.steel.com.t620.ui.ActionBarHelper;

public class MultiLanguageSettingsActivity extends BaseActivity {
    private UnitSelectView languageList;

    @Override
    protected void initData() {
        setTitleRes(R.string.stringSettingsMultiLanguageSettings);
    }

    @Override
    protected void initView() {
        AppHelper.setBlackBackground(this);

        int len = LanguageManager.languages.size();
        String[] languages = new String[len];
        for (int i = 0; i < len; i++) {
            languages[i] = getString(LanguageManager.languages.get(i).getTitleId());
        }

        // Item taps are matched in onViewClicked against itemViews, so the list must deliver its
        // clicks to this activity.
        languageList = new UnitSelectView(findViewById(R.id.linearL), languages, this);
        languageList.setTopMargin(76);

        Configuration config = AppHelper.getConfig(this);
        applyOrientationLayout(config);
        // Marks the saved language once the list is built and laid out.
        languageList.selectIndex(LanguageManager.getSavedLanguageIndex());
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);
        for (int i = 0; i < languageList.itemViews.length; i++) {
            if (v == languageList.itemViews[i]) {
                // Tapping the language that is already saved does nothing; otherwise the list
                // selection and LanguageManager are updated together.
                if (LanguageManager.getSavedLanguageIndex() != i) {
                    languageList.selectIndex(i);
                    LanguageManager.setLanguage(this, LanguageManager.languages.get(i), true);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientationLayout(newConfig);
    }

    private void applyOrientationLayout(Configuration config) {
        languageList.adjustLayout(config);
        ActionBarHelper.adjustActionBar(findViewById(R.id.actionBar));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unit_settings;
    }
}
