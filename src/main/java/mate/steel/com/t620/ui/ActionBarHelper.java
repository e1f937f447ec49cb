package mate.steel.com.t620.ui;

import android.content.res.Configuration;
import android.view.View;

import mate.steel.com.t620.R;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.helper.AppHelper;

/**
 * Sizes the action bar (layout_action_bar) to the screen and its orientation.
 */
public class ActionBarHelper {

    /**
     * Finds the bar included as R.id.actionBar under root and sizes it.
     */
    public static void setupActionBar(View root) {
        if (root != null) {
            adjustActionBar(root.findViewById(R.id.actionBar));
        }
    }

    /**
     * The bar is 12.67% of the screen height in landscape and 7.77% in portrait, as in
     * AppHelper.adjustLayoutHeight; a 600 px landscape screen gives 76 px. The back and settings
     * words and the settings icon follow the bar height. The bar keeps its own layout params type.
     */
    public static void adjustActionBar(View actionBar) {
        if (actionBar == null) {
            return;
        }
        Configuration config = actionBar.getResources().getConfiguration();
        int screenHeight = CommonUtils.getScreenHeight();
        int barHeight = (int) (screenHeight * (AppHelper.isLandscape(config) ? 0.1267f : 0.0777f));
        CommonUtils.setViewHeight(actionBar, barHeight);

        int wordSize = barHeight * 3 / 10;
        CommonUtils.setTextSizePx(actionBar.findViewById(R.id.imageViewBack), wordSize);
        CommonUtils.setTextSizePx(actionBar.findViewById(R.id.textViewSetting), wordSize);
        View settingIcon = actionBar.findViewById(R.id.imageViewSetting);
        CommonUtils.setViewWidth(settingIcon, barHeight / 2);
        CommonUtils.setViewHeight(settingIcon, barHeight / 2);
    }
}
