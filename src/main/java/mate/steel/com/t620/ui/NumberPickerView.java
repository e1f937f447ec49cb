package mate.steel.com.t620.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A vertical wheel of values drawn on a Canvas. Five rows are visible; the middle one is the
 * selected value. Dragging scrolls the wheel, a fling keeps it turning, and it always comes to
 * rest on a row. A tap on a row above or below the middle scrolls that row in. The value is the
 * index of the selected row, from minValue to maxValue; row i shows displayedValues[i - minValue]
 * when displayed values are set, otherwise the number itself.
 */
public class NumberPickerView extends View {
    private static final int SHOWN_COUNT = 5;
    private static final int SNAP_DURATION = 300;

    private String[] displayedValues;
    private int minValue = 0;
    private int maxValue = 0;
    private int value = 0;
    private OnValueChangedListener listener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private int textSizeNormal;
    private int textSizeSelected;
    private int textColorNormal = Color.GRAY;
    private int textColorSelected = Color.WHITE;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Scroll position in pixels: (value - minValue) * item height when at rest.
     */
    private float offset;
    private float lastY;
    private float downY;
    private boolean dragging;
    private boolean flinging;

    /**
     * Called when the user scrolls the wheel to another value, also while it is still moving.
     * setValue does not call it.
     */
    public interface OnValueChangedListener {
        void onValueChanged(NumberPickerView picker, int oldVal, int newVal);
    }

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        textSizeNormal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        textSizeSelected = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(textColorNormal);
        setClickable(true);
    }

    /**
     * May be called before setMaxValue: the value is kept inside the rows that exist.
     */
    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(maxValue, minValue);
        setValue(value);
    }

    /**
     * Jumps to the value, clamped to the range, without calling the listener.
     */
    public void setValue(int value) {
        scroller.forceFinished(true);
        flinging = false;
        this.value = clamp(value);
        offset = (this.value - minValue) * getItemHeight();
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setTextSizeNormal(int px) {
        textSizeNormal = px;
        invalidate();
    }

    public void setTextSizeSelected(int px) {
        textSizeSelected = px;
        invalidate();
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(v, minValue + getRowCount() - 1));
    }

    /**
     * Rows from minValue to maxValue, but never more than there are displayed values.
     */
    private int getRowCount() {
        int count = maxValue - minValue + 1;
        if (displayedValues != null) {
            count = Math.min(count, displayedValues.length);
        }
        return Math.max(count, 1);
    }

    private float getItemHeight() {
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / SHOWN_COUNT;
    }

    private float getMaxOffset() {
        return (getRowCount() - 1) * getItemHeight();
    }

    private String getRowText(int index) {
        if (displayedValues != null) {
            return displayedValues[index - minValue];
        }
        return String.valueOf(index);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        offset = (value - minValue) * getItemHeight();
    }

    /**
     * Moves the wheel and reports the row nearest the middle as the new value.
     */
    private void moveWheelTo(float newOffset) {
        offset = Math.max(0, Math.min(newOffset, getMaxOffset()));
        float itemHeight = getItemHeight();
        if (itemHeight > 0) {
            int newValue = clamp(minValue + Math.round(offset / itemHeight));
            if (newValue != value) {
                int oldValue = value;
                value = newValue;
                if (listener != null) {
                    listener.onValueChanged(this, oldValue, newValue);
                }
            }
        }
        invalidate();
    }

    private void snapToValue(int target) {
        float targetOffset = (clamp(target) - minValue) * getItemHeight();
        flinging = false;
        scroller.startScroll(0, Math.round(offset), 0, Math.round(targetOffset - offset), SNAP_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            moveWheelTo(scroller.getCurrY());
            postInvalidate();
        } else if (flinging) {
            // A fling ends anywhere; the wheel then settles on the nearest row.
            flinging = false;
            snapToValue(value);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                flinging = false;
                dragging = false;
                lastY = event.getY();
                downY = lastY;
                // The wheel keeps vertical drags for itself, also inside a ScrollView.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    moveWheelTo(offset + lastY - event.getY());
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        flinging = true;
                        scroller.fling(0, Math.round(offset), 0, -velocity, 0, 0, 0, Math.round(getMaxOffset()));
                        invalidate();
                    } else {
                        snapToValue(value);
                    }
                } else {
                    // A tap: the tapped row is scrolled to the middle.
                    float itemHeight = getItemHeight();
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    int rows = itemHeight > 0 ? Math.round((event.getY() - centerY) / itemHeight) : 0;
                    snapToValue(value + rows);
                    performClick();
                }
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                snapToValue(value);
                recycleVelocityTracker();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // Lines above and below the selected row.
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2, getWidth() - getPaddingRight(),
                centerY - itemHeight / 2, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2, getWidth() - getPaddingRight(),
                centerY + itemHeight / 2, linePaint);

        int first = minValue + (int) Math.floor(offset / itemHeight) - SHOWN_COUNT / 2 - 1;
        int last = minValue + (int) Math.ceil(offset / itemHeight) + SHOWN_COUNT / 2 + 1;
        for (int i = Math.max(first, minValue); i <= Math.min(last, minValue + getRowCount() - 1); i++) {
            float rowCenter = centerY + (i - minValue) * itemHeight - offset;
            boolean selected = i == value;
            textPaint.setTextSize(selected ? textSizeSelected : textSizeNormal);
            textPaint.setColor(selected ? textColorSelected : textColorNormal);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = rowCenter - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(getRowText(i), centerX, baseline, textPaint);
        }
    }
}
