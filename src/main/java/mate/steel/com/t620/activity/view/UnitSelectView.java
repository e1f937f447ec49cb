/*
 * Builds a vertical list of selectable rows inside a caller's LinearLayout, one row per string in
 * items, each row showing its text and an icon, with a thin gray divider between rows and one
 * click listener shared by every row. adjustLayout sizes margins, row heights, text and icons from
 * the current screen size, against a 768×1024 reference in portrait or a 1024×600 reference in
 * landscape. A row is shown as selected by making only its icon visible. setTopMargin has to be
 * called before adjustLayout for the landscape top margin to be anything but 0.
 */
package mate.steel.com.t620.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mate.steel.com.t620.R;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.helper.AppHelper;

public class UnitSelectView {

    public String[] items;
    public LinearLayout container;
    /**
     * Parallel arrays: index i of itemViews, valueViews and iconViews all belong to the row built
     * for items[i].
     */
    public View[] itemViews;
    public TextView[] valueViews;
    public ImageView[] iconViews;
    /**
     * Landscape top offset, on a 600-unit reference height. It stays 0 until setTopMargin is
     * called, so the landscape top margin is then 0.
     */
    int topMargin;

    /**
     * The container's background and orientation are overwritten, and rows are appended after any
     * children it already holds. The listener receives the row view itself, so it can find the row
     * by matching the clicked view against itemViews.
     */
    public UnitSelectView(LinearLayout container, String[] items, View.OnClickListener listener) {
        Context context = container.getContext();
        container.setBackgroundResource(R.drawable.rectangle_solid_white_corner_5);
        container.setOrientation(LinearLayout.VERTICAL);
        this.items = items;
        this.container = container;
        //生成子view
        int size = this.items.length;
        itemViews = new View[size];
        valueViews = new TextView[size];
        iconViews = new ImageView[size];


        for (int i = 0; i < size; i++) {
            View itemV = View.inflate(context, R.layout.layout_item_unit_select, null);
            itemViews[i] = itemV;
            itemV.setOnClickListener(listener);
            TextView textV = itemV.findViewById(R.id.textV);
            valueViews[i] = textV;
            textV.setText(this.items[i]);

            ImageView imageV = itemV.findViewById(R.id.imageV);
            iconViews[i] = imageV;
            container.addView(itemV);
            // Dividers go only between rows, so n items give n-1 dividers; with 3 items the
            // container holds row, divider, row, divider, row.
            if (i != size - 1) {
                //设置分割线
                View dividerView = new View(context);
                dividerView.setBackgroundColor(0xFF696969);
                container.addView(dividerView);
                CommonUtils.setViewWidth(dividerView, ViewGroup.LayoutParams.MATCH_PARENT);
                CommonUtils.setViewHeight(dividerView, CommonUtils.dpToPx(0.5f));
            }
        }
    }

    /**
     * Sizes come from the screen dimensions at call time, so this has to run again after a
     * configuration change. When neither AppHelper check passes, nothing is changed.
     */
    public void adjustLayout(Configuration configuration) {
        int width = CommonUtils.getScreenWidth();
        int height = CommonUtils.getScreenHeight();
        if (AppHelper.isPortrait(configuration)) {
            //top 104/1024   left 73/768
            int left = (int) (73f * width / 768);
            int top = (int) (104f * height / 1024);
            CommonUtils.setMargins(container, left, top, left, 0);
            for (int i = 0; i < itemViews.length; i++) {
                CommonUtils.setViewHeight(itemViews[i], (int) (78f * height / 1024));
                CommonUtils.setTextSizePx(valueViews[i], (int) (22f * height / 1024));
                CommonUtils.setMargins(valueViews[i], (int) (29f * width / 768), 0, 0, 0);
                //宽高 44/1024
                int size = (int) (44f * height / 1024);
                CommonUtils.setViewHeight(iconViews[i], size);
                CommonUtils.setViewWidth(iconViews[i], size);
                CommonUtils.setMargins(iconViews[i], 0, 0, (int) (28f * width / 768), 0);

            }
        }

        if (AppHelper.isLandscape(configuration)) {
            //top 设定高度/600   left 200/1024
            int left = (int) (200f * width / 1024);
            // With setTopMargin(100) on a 1200-high screen, top = 200.
            int top = (int) (height * topMargin / 600f);
            CommonUtils.setMargins(container, left, top, left, 0);
            for (int i = 0; i < itemViews.length; i++) {
                CommonUtils.setViewHeight(itemViews[i], (int) (78f * height / 600));
                CommonUtils.setTextSizePx(valueViews[i], (int) (22f * height / 600));
                CommonUtils.setMargins(valueViews[i], (int) (30f * width / 1024), 0, 0, 0);
                //宽高 44/600
                int size = (int) (44f * height / 600);
                CommonUtils.setViewHeight(iconViews[i], size);
                CommonUtils.setViewWidth(iconViews[i], size);

                CommonUtils.setMargins(iconViews[i], 0, 0, (int) (28f * width / 1024), 0);

            }
        }
    }

    /**
     * Uses TextUtils.equals, so a null value matches only a null item. With no match the icons are
     * left as they were; with duplicate texts every match is selected in turn, and the last one
     * stays visible.
     */
    public void selectByText(String value) {
        for (int i = 0; i < items.length; i++) {
            if (TextUtils.equals(value, items[i])) {
                selectIndex(i);
            }
        }
    }

    /**
     * index must be in 0..items.length-1. Otherwise iconViews[index] throws
     * ArrayIndexOutOfBoundsException after every icon has already been hidden.
     */
    public void selectIndex(int index) {
        //全隐藏后显示index位置
        for (ImageView iconView : iconViews) {
            // INVISIBLE keeps the icon's space, so row text does not shift when the selection
            // moves.
            iconView.setVisibility(View.INVISIBLE);
        }
        iconViews[index].setVisibility(View.VISIBLE);
    }

    /**
     * Only stored here; it takes effect at the next adjustLayout call in landscape.
     */
    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }
}
