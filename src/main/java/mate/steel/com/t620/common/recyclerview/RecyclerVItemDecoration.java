/*
 * Spaces and draws dividers between the items of a linear RecyclerView. getItemOffsets reserves
 * space after each item, and before the first item when that is enabled. onDraw paints the divider
 * into that space for each attached child. Both use getThickness and hasDividerAfter, so the
 * reserved gap and the drawn strip agree. With a null divider there is no gap and nothing is
 * drawn.
 */
package mate.steel.com.t620.common.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws a divider between the items of a linear list, vertical (LinearLayout.VERTICAL) or
 * horizontal. The divider's intrinsic height (vertical) or width (horizontal) is its thickness.
 * By default there is none before the first item and one after the last.
 */
public class RecyclerVItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Compared with LinearLayout.VERTICAL; any other value is treated as horizontal.
     */
    private final int orientation;
    private Drawable divider;
    private boolean drawFirstDivider = false;
    private boolean drawLastDivider = true;

    /**
     * Starts with the theme's list divider until setDivider replaces it.
     */
    public RecyclerVItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // Reads the theme's android:listDivider. A theme without one leaves divider null, and the
        // decoration then does nothing.
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();
    }

    /**
     * Null turns the decoration off. Offsets are taken during layout, so a divider of another
     * thickness changes the spacing only at the next layout.
     */
    public void setDivider(Drawable divider) {
        this.divider = divider;
    }

    public void setDrawFirstDivider(boolean drawFirstDivider) {
        this.drawFirstDivider = drawFirstDivider;
    }

    public void setDrawLastDivider(boolean drawLastDivider) {
        this.drawLastDivider = drawLastDivider;
    }

    private boolean isVertical() {
        return orientation == LinearLayout.VERTICAL;
    }

    private int getThickness() {
        // The thickness comes from the drawable's intrinsic height or width, so the drawable needs
        // one set.
        return isVertical() ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
    }

    /**
     * For example, with 5 items, positions 0 to 3 always get a divider after them, and position 4
     * only when drawLastDivider is true.
     */
    private boolean hasDividerAfter(int position, int itemCount) {
        return position < itemCount - 1 || drawLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // A view with no adapter position, such as one being removed, gets no offset.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int thickness = getThickness();
        // The first item's leading divider takes the top edge (vertical) or the left edge
        // (horizontal).
        if (position == 0 && drawFirstDivider) {
            if (isVertical()) {
                outRect.top = thickness;
            } else {
                outRect.left = thickness;
            }
        }
        // state.getItemCount counts adapter items, so "last" means the last item of the list, not
        // the last visible child.
        if (hasDividerAfter(position, state.getItemCount())) {
            if (isVertical()) {
                outRect.bottom = thickness;
            } else {
                outRect.right = thickness;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int thickness = getThickness();
        int itemCount = state.getItemCount();
        // Only attached children get dividers; the space for the others is not painted.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Margins are added so the divider sits outside the child's margin box, where
            // getItemOffsets left the gap.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (isVertical()) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                // Adding the translation moves the divider with the child during item animations.
                int translation = Math.round(child.getTranslationY());
                if (position == 0 && drawFirstDivider) {
                    // For example, child top 100, topMargin 4, translation 0 and thickness 2 draw
                    // from 94 to 96.
                    int bottom = child.getTop() - params.topMargin + translation;
                    divider.setBounds(left, bottom - thickness, right, bottom);
                    divider.draw(canvas);
                }
                if (hasDividerAfter(position, itemCount)) {
                    // For example, child bottom 200, bottomMargin 4 and thickness 2 draw from 204
                    // to 206.
                    int top = child.getBottom() + params.bottomMargin + translation;
                    divider.setBounds(left, top, right, top + thickness);
                    divider.draw(canvas);
                }
            } else {
                // A horizontal divider spans the parent's height inside its padding.
                int top = parent.getPaddingTop();
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                int translation = Math.round(child.getTranslationX());
                if (position == 0 && drawFirstDivider) {
                    int right = child.getLeft() - params.leftMargin + translation;
                    divider.setBounds(right - thickness, top, right, bottom);
                    divider.draw(canvas);
                }
                if (hasDividerAfter(position, itemCount)) {
                    int left = child.getRight() + params.rightMargin + translation;
                    divider.setBounds(left, top, left + thickness, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
