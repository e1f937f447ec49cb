/*
 * Menu screen offering three pairing choices, with each button starting its own activity through
 * onViewClicked. initView sizes the central panel in pixels from the screen size and orientation,
 * then gives the three option labels one shared size in the first pre-draw pass. updateTitleSize
 * sizes the title from the screen height.
 */
package mate.steel.com.t620.activity;

import android.content.Intent;
import android.support.percent.PercentRelativeLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.ui.ActionBarHelper;

public class PairSelectActivity extends BaseActivity {

    private TextView pairAllTitle;
    private TextView pairPositionTitle;
    private TextView switchTitle;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pair_select;
    }

    /**
     * Sizes the panel as fractions of the screen, with separate width, height and top-margin
     * ratios for landscape and portrait.
     */
    private void sizeContentPanel() {
        if (rootView != null) {
            View panel = rootView.findViewById(R.id.contentPanel);

            float widthRatio;
            float heightRatio = 1;
            if (ScreenUtils.isLandscape()) {
                heightRatio = 0.383333F;
                widthRatio = 0.609375F;
            } else {
                heightRatio = 0.22851F;
                widthRatio = 0.8125F;
            }
            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) panel.getLayoutParams();
            // Setting the percent fields to -1 turns them off, so the pixel width, height and top
            // margin set below apply instead.
            layoutParams.getPercentLayoutInfo().heightPercent = -1F;
            layoutParams.getPercentLayoutInfo().widthPercent = -1F;
            layoutParams.getPercentLayoutInfo().topMarginPercent = -1F;
            // For example, a 1280 by 720 landscape screen gives 780 px width, 275 px height
            // (275.99 truncated) and a 91 px top margin.
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * widthRatio);
            layoutParams.height = (int) (ScreenUtils.getScreenHeight() * heightRatio);
            if (ScreenUtils.isLandscape()) {
                layoutParams.topMargin = (int) (ScreenUtils.getScreenHeight() * 0.1266667);
            } else {
                layoutParams.topMargin = (int) (ScreenUtils.getScreenHeight() * 0.10156);
            }
            panel.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void initView() {
        ActionBarHelper.adjustActionBar(rootView.findViewById(R.id.actionBar));

        sizeContentPanel();
        findViewById(R.id.btnPairAll).setOnClickListener(this);
        findViewById(R.id.btnPairPosition).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);

        titleView.setText(R.string.descri_pair_select_descri);
        pairAllTitle = findViewById(R.id.tv1);
        pairPositionTitle = findViewById(R.id.tv2);
        switchTitle = findViewById(R.id.tv3);
        // Runs once at the first pre-draw. The size is 24/600 of the shorter screen side in
        // integer math, so 720 gives 28 px, and all three labels share it.
        pairAllTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                pairAllTitle.getViewTreeObserver().removeOnPreDrawListener(this);
                final int textSize = Math.min(Math.abs(ScreenUtils.getScreenHeight()), Math.abs(ScreenUtils.getScreenWidth())) * 24 / 600;
                pairAllTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                pairPositionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                switchTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                return false;
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnPairAll:
                startActivity(new Intent(this, PairAllActivity.class));
                break;
            case R.id.btnPairPosition:
                startActivity(new Intent(this, PairWithPositionActivity.class));
                break;
            case R.id.btnSwitch:
                startActivity(new Intent(this, SwitchTyreActivity.class));
                break;
        }
    }

    @Override
    protected void updateTitleSize() {

        // The title size is the screen height times 32 over the design width. In portrait, when
        // the language code contains "vi", the title is 5 px smaller.
        int value = (int) (ScreenUtils.getScreenHeight() * 32f / getDesignWidth());
        if (!ScreenUtils.isLandscape() && LanguageManager.getCurrentLocale().getLanguage().contains("vi")) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value - 5);
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
        }
    }
}
