/*
 * Centered two-button dialog on one fixed layout. Its text sizes, title-tip margin and window size
 * scale with the screen, using a 600-pixel-high reference in landscape and 1024 in portrait.
 * bindViews looks up the shared views, applies the sizes and then calls onContentReady so a
 * subclass can fill in the text. An expanded flag shows the divider and bottom panel and selects
 * the taller height.
 */
package mate.steel.com.t620.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.core.CommonUtils;

public abstract class GeneralDialog extends CenterDialog {

    public TextView contentText;
    public TextView leftButton;
    public TextView rightButton;
    public View line;

    private View divider;

    public View bottomPanel;
    public View contentPanel;
    public TextView titleText;
    public TextView titleTipText;
    private boolean expanded;

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_geneal_layout;
    }

    public GeneralDialog(Context context) {
        super(context);
    }

    @Override
    protected void bindViews(View view) {
        contentText = view.findViewById(R.id.textVContent);
        divider = view.findViewById(R.id.horizontalDivider);
        bottomPanel = view.findViewById(R.id.linearLBottom);
        leftButton = view.findViewById(R.id.textVLeft);
        rightButton = view.findViewById(R.id.textVRight);
        line = view.findViewById(R.id.tvLine);
        contentPanel = view.findViewById(R.id.panelContent);
        titleText = view.findViewById(R.id.tvTitle);
        titleTipText = view.findViewById(R.id.tvTitleTip);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleTipText.getLayoutParams();
        if (ScreenUtils.isLandscape()) {
            // Sizes are 37, 29 or 24 px on a 600-pixel-high screen and scale linearly. At height
            // 1200, for example, the content text becomes 37 * 1200 / 600 = 74 px.
            CommonUtils.setTextSizePx(contentText, (int)(ScreenUtils.getScreenHeight() * 37f / 600));
            CommonUtils.setTextSizePx(leftButton, (int)(ScreenUtils.getScreenHeight() * 29f / 600));
            CommonUtils.setTextSizePx(rightButton, (int)(ScreenUtils.getScreenHeight() * 29f / 600));
            CommonUtils.setTextSizePx(titleText, (int)(ScreenUtils.getScreenHeight() * 37f / 600));
            CommonUtils.setTextSizePx(titleTipText, (int)(ScreenUtils.getScreenHeight() * 24f / 600));
            params.topMargin = (int)(ScreenUtils.getScreenHeight() * 10f / 600);
        } else {
            CommonUtils.setTextSizePx(contentText, (int)(ScreenUtils.getScreenHeight() * 37f / 1024));
            CommonUtils.setTextSizePx(leftButton, (int)(ScreenUtils.getScreenHeight() * 29f / 1024));
            CommonUtils.setTextSizePx(rightButton, (int)(ScreenUtils.getScreenHeight() * 29f / 1024));
            CommonUtils.setTextSizePx(titleText, (int)(ScreenUtils.getScreenHeight() * 37f / 1024));
            CommonUtils.setTextSizePx(titleTipText, (int)(ScreenUtils.getScreenHeight() * 22f / 1024));
            params.topMargin = (int)(ScreenUtils.getScreenHeight() * 10f / 1024);
        }
        titleTipText.setLayoutParams(params);
        // This runs before BaseDialog calls setContentView, so subclasses see bound views but no
        // attached content yet.
        onContentReady();
    }

    protected abstract void onContentReady();

    @Override
    protected int getDialogWidth() {
        if (ScreenUtils.isLandscape()) {
            // Integer math multiplies first, then divides. A 1024-pixel-wide landscape screen
            // gives 1024 * 255 / 512 = 510, and a 768-pixel-wide portrait screen gives 768 * 300 /
            // 384 = 600.
            return ScreenUtils.getScreenWidth() * 255/512;
        } else {
            return ScreenUtils.getScreenWidth() * 300/384;
        }
    }

    @Override
    protected int getDialogHeight() {
        if (ScreenUtils.isLandscape()) {
            // At landscape height 600 this gives 145 px collapsed and 600 * 110 / 300 = 220 px
            // expanded. At portrait height 1024 it gives the same 145 and 220.
            if (!expanded) {
                return (int)(ScreenUtils.getScreenHeight() * 145f / 600);
            }
            return ScreenUtils.getScreenHeight() * 110/300;
        } else {
            if (!expanded) {
                return (int)(ScreenUtils.getScreenHeight() * 145f / 1024);
            }
            return ScreenUtils.getScreenHeight() * 110/512;
        }
    }

    public void setExpanded(boolean expand) {
        expanded = expand;
        // Views exist only after bindViews, so a call made before the dialog is created just
        // records the flag. The height is read only at creation, so a later call toggles the
        // panels without resizing the window.
        if (expand && divider != null) {
            divider.setVisibility(View.VISIBLE);

            bottomPanel.setVisibility(View.VISIBLE);
        } else if (divider != null) {
            divider.setVisibility(View.GONE);

            bottomPanel.setVisibility(View.GONE);
        }
    }
}
