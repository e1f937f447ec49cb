/*
 * Manages two overlay windows: a small draggable button and a full-screen window whose centred
 * content shows pressure and temperature for four tyres, all sized from the longer screen side.
 * Tyre data enters through applyTyreInfo, which passes each tyre's entry to its
 * TyreItemView.updateDisplay; that method sets the texts, colours, icon animation and the abnormal
 * flag. These flags decide whether the window is forced open and whether the five-second auto-hide
 * swaps it back to the button. Tapping the button opens the window, and tapping the window
 * restores the button at the position saved through AppSettings on each drag release. Every show
 * is gated by AppSettings.isFloatingWindowOpen.
 */
package mate.steel.com.t620.overlay;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;

import java.util.Map;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.common.AppSettings;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.FixedImageBlinker;
import mate.steel.com.t620.ui.ImageBlinker;
import mate.steel.com.t620.ui.LowPowerAnimator;
import mate.steel.com.t620.ui.TyreAnimation;

public class TyreFloatController {

    /**
     * Created on the constructing thread's looper and used only for the auto-hide runnable, which
     * scheduleAutoHide clears and re-posts.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so that a pending or running fade can be cancelled before the alpha is reset.
     */
    private ObjectAnimator animator;
    private final int contentWidth;
    private final int contentHeight;
    public final FloatingView buttonView;
    private final TextView buttonText;
    private final FloatingView windowView;
    private final ImageView warnIcon;
    private final TextView pressUnit;
    private final TextView tempUnit;
    private final TyreItemView rightTopTyre;
    private final TyreItemView leftTopTyre;
    private final TyreItemView rightBottomTyre;
    private final TyreItemView leftBottomTyre;
    private final TyreItemView[] tyreItems;
    /**
     * Last button position, loaded from AppSettings in the constructor and replaced on each drag
     * release; restoreButton moves the button here.
     */
    private int savedX;
    private int savedY;

    public TyreFloatController() {
        // caclulate size
        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();
        // Using the longer side gives the same sizes in either orientation; for example, on
        // 1920x1080 the size is 1920, so contentWidth is 552, contentHeight is 489 and buttonSize
        // is 121.
        float size = (width <= height) ? height : width;
        contentWidth = (int) (0.2875f * size);
        contentHeight = (int) (0.2546875f * size);
        // construct button view
        int buttonSize = (int) (0.06328125f * size);
        buttonView = new FloatingView(R.layout.layout_floating_button,
                buttonSize, buttonSize);
        // FloatingView calls this listener before its own drag handling; on UP the layout params
        // already hold the last MOVE, so the saved position is the final one.
        buttonView.setDragListener(buttonView.getView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resetButtonAlpha();
                        break;
                    case MotionEvent.ACTION_UP:
                        saveButtonPosition(buttonView.getLayoutParams());
                        startFadeAnimation();
                        break;
                }
                return false;
            }
        });
        // FloatingView calls performClick only when the finger is released at the press point, so
        // a drag does not swap to the window.
        buttonView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindow();
                buttonView.hide();
            }
        });
        buttonText = buttonView.getView().findViewById(R.id.textViewButton);
        // construct window view
        windowView = new FloatingView(R.layout.layout_floating_window,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        View windowViewMain = windowView.getView();
        windowViewMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreButton();
                windowView.hide();
            }
        });
        // The content box gets the computed pixel size so that it scales with the screen.
        ConstraintLayout layoutContent = windowViewMain.findViewById(R.id.constraintLayoutContent);
        // content window size
        ViewGroup.LayoutParams layoutParams = layoutContent.getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        layoutContent.setLayoutParams(layoutParams);
        // tyre views
        warnIcon = windowViewMain.findViewById(R.id.ivWarn);
        pressUnit = windowViewMain.findViewById(R.id.textViewPressUnit);
        tempUnit = windowViewMain.findViewById(R.id.textViewTempUnit);
        // The last argument is the key that applyTyreInfo looks up in the data map: 1 right top, 2
        // left top, 3 right bottom, 4 left bottom.
        rightTopTyre = new TyreItemView(windowViewMain.findViewById(R.id.imageViewTireRightTop),
                windowViewMain.findViewById(R.id.layoutTpmsValueRightTop), 1);
        leftTopTyre = new TyreItemView(windowViewMain.findViewById(R.id.imageViewTireLeftTop),
                windowViewMain.findViewById(R.id.layoutTpmsValueLeftTop), 2);
        rightBottomTyre = new TyreItemView(windowViewMain.findViewById(R.id.imageViewTireRightBottom),
                windowViewMain.findViewById(R.id.layoutTpmsValueRightBottom), 3);
        leftBottomTyre = new TyreItemView(windowViewMain.findViewById(R.id.imageViewTireLeftBottom),
                windowViewMain.findViewById(R.id.layoutTpmsValueLeftBottom), 4);
        // Iteration order only affects the order of updates; hasAbnormalTyre reads the four fields
        // directly.
        tyreItems = new TyreItemView[] {
                rightTopTyre, leftTopTyre, rightBottomTyre, leftBottomTyre };
        // fit content window size
        pressUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.073619634f * contentHeight);
        tempUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.073619634f * contentHeight);
        // button pos
        savedX = AppSettings.getFloatingWindowX();
        savedY = AppSettings.getFloatingWindowY();
    }

    /**
     * Shows the label at alpha 0.8, then after 5 s fades it to 0.4 over 1 s; each drag release or
     * restore starts the delay again.
     */
    public void startFadeAnimation() {
        resetButtonAlpha();
        animator = ObjectAnimator.ofFloat(buttonText, "alpha", 0.8f, 0.4f);
        animator.setStartDelay(5000);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * The animator is cancelled before the alpha is set so that a fade already running cannot
     * overwrite the reset value.
     */
    private void resetButtonAlpha() {
        if (animator != null) {
            animator.cancel();
        }
        buttonText.setAlpha(0.8f);
    }

    /**
     * Takes the normal path: normal data resets the button look and restarts the auto-hide timer
     * instead of forcing the window open.
     */
    public void setTyreInfo(Map<Integer, TyreInfoBean> data) {
        applyTyreInfo(data, false);
    }

    /**
     * data must not be null, and a missing key shows placeholders. On any abnormal tyre the window
     * opens unless MainScreenActivity.isScreenResumed() returns true. With rebind, the same happens
     * for normal data, but the button background and warn icon are left as they were.
     */
    public void applyTyreInfo(Map<Integer, TyreInfoBean> data, boolean rebind) {
        // A missing key gives null, which updateDisplay shows as placeholders and counts as not
        // abnormal.
        for (TyreItemView item : tyreItems) {
            item.updateDisplay(data.get(item.index));
        }
        // Reads the abnormal flags that the updateDisplay calls above have just written.
        if (hasAbnormalTyre()) {
            // has alarm, show warn icon and difference background
            buttonText.setBackgroundResource(R.drawable.icon_wheel_alarmban_red);
            warnIcon.setVisibility(View.VISIBLE);
            // While MainScreenActivity reports itself resumed, only the button look changes and
            // the window is not forced open.
            if (!MainScreenActivity.isScreenResumed()) {
                // show alarm window directly
                showWindow();
                if (buttonView != null) {
                    buttonView.hide();
                }
            }
        } else {
            // no alarm
            if (rebind) {
                // show alarm-free window directly
                if (!MainScreenActivity.isScreenResumed()) {
                    showWindow();
                    if (buttonView != null) {
                        buttonView.hide();
                    }
                }
            } else {
                // With normal data the button returns to the white look, and a window that is
                // already open gets a fresh 5 s timer so it falls back to the button.
                buttonText.setBackgroundResource(R.drawable.icon_wheel_alarmban_white);
                warnIcon.setVisibility(View.GONE);
                if (windowView.isShowing()) {
                    scheduleAutoHide();
                }
            }
        }
    }

    /**
     * Returns false when the user setting is off or when FloatingView.show refuses, which happens
     * without overlay permission or when the view is already shown.
     */
    private boolean showIfAllowed(FloatingView view) {
        if (AppSettings.isFloatingWindowOpen()) {
            return view.show();
        } else {
            return false;
        }
    }

    /**
     * The auto-hide timer is armed only when the window was actually added; a window that is
     * already open keeps its current timer.
     */
    public boolean showWindow() {
        boolean r = showIfAllowed(windowView);
        if (r) {
            scheduleAutoHide();
        }
        return r;
    }

    /**
     * The button is moved only after show succeeds, because updatePosition passes the view to
     * updateViewLayout; the saved position is also clamped to the screen.
     */
    public boolean restoreButton() {
        boolean r = showIfAllowed(buttonView);
        if (r) {
            buttonView.moveTo(savedX, savedY);
            startFadeAnimation();
        }
        return r;
    }

    /**
     * Removing every pending message first leaves only the latest timer. If a tyre is still
     * abnormal after 5 s, the window stays open, since nothing here posts the timer again; it
     * closes on a tap or after later normal data.
     */
    public void scheduleAutoHide() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasAbnormalTyre()) {
                    restoreButton();
                    windowView.hide();
                }
            }
        }, 1000 * 5);
    }

    /**
     * Reflects only the data from the last updateDisplay call on each item.
     */
    private boolean hasAbnormalTyre() {
        return leftTopTyre.abnormal || rightTopTyre.abnormal
                || leftBottomTyre.abnormal || rightBottomTyre.abnormal;
    }

    public FloatingView getWindowView() {
        return windowView;
    }

    /**
     * Writes the position to AppSettings and to the cached fields, so restoreButton uses it
     * without reading the settings again.
     */
    private void saveButtonPosition(WindowManager.LayoutParams layoutParams) {
        AppSettings.setFloatingWindowPosition(layoutParams.x, layoutParams.y);
        savedX = layoutParams.x;
        savedY = layoutParams.y;
    }

    /**
     * An inner class because it uses the outer contentHeight, pressUnit and tempUnit; the
     * constructor assigns all three before creating any item, and they must stay assigned first.
     */
    private class TyreItemView {

        private final ImageView tyreImage;
        private final TextView pressText;
        private final TextView tempText;
        private final View underline;
        private final int index;
        private boolean abnormal;

        public TyreItemView(ImageView icon, View layout, int index) {
            tyreImage = icon;
            pressText = layout.findViewById(R.id.textViewPress);
            tempText = layout.findViewById(R.id.textViewTemp);
            underline = layout.findViewById(R.id.viewUnderline);
            this.index = index;
            // fit content window size
            pressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.1595092f * contentHeight);
            tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.10429448f * contentHeight);
            // Starts in the no-data state: placeholders, white text and the gray wheel icon.
            resetDisplay();
        }

        private void resetDisplay() {
            updateDisplay(null);
        }

        /**
         * Rewrites the shared unit labels on every call, so each of the four items sets the same
         * text. A null bean gives white placeholders and a cleared abnormal flag.
         */
        public void updateDisplay(TyreInfoBean tyreInfoBean) {
            pressUnit.setText(DeviceManager.getInstance().getAirUnit());
            tempUnit.setText(DeviceManager.getInstance().getTempUnit());
            abnormal = false;
            String pressValue = "-.-";
            String tempValue = "- -";
            int pressColor = 0xFFFFFFFF;
            int tempColor = 0xFFFFFFFF;
            if (tyreInfoBean != null) {
                // Only this flag feeds hasAbnormalTyre; the colours and icons below are chosen
                // from the individual alarm checks.
                abnormal = tyreInfoBean.isAbnormal();
                if (tyreInfoBean.isHightAp() || tyreInfoBean.isLowAp()
                        || tyreInfoBean.isSlowLeak() || tyreInfoBean.isFastLeak()
                        || tyreInfoBean.isTyreLongInvalid() || tyreInfoBean.isLowPower()) {
                    // red text when has any of these alarm
                    pressColor = 0xFFE60012;
                }
                if (tyreInfoBean.isTpAbnormal()) {
                    // red text when temperature is abnormal
                    tempColor = 0xFFE60012;
                }
                // A long-invalid tyre keeps the placeholders but still gets red pressure text from
                // the check above.
                if (!tyreInfoBean.isTyreLongInvalid()) {
                    pressValue = DeviceManager.getInstance().formatAirValueOf(tyreInfoBean);
                    tempValue = DeviceManager.getInstance().formatTemperatureOf(tyreInfoBean);
                    // When low power is the only alarm besides a long-invalid state, the pressure
                    // shows "LO" and the temperature is blank.
                    if (!tyreInfoBean.isHightAp() && !tyreInfoBean.isLowAp()
                            && !tyreInfoBean.isSlowLeak() && !tyreInfoBean.isFastLeak()
                            && !tyreInfoBean.isTpAbnormal() && tyreInfoBean.isLowPower()) {
                        pressValue = "LO";
                        tempValue = "";
                    }
                }
            }
            // display tyre status information
            pressText.setText(pressValue);
            tempText.setText(tempValue);
            pressText.setTextColor(pressColor);
            tempText.setTextColor(tempColor);
            // The underline takes the temperature colour, so it turns red with a temperature
            // alarm.
            underline.setBackgroundColor(tempColor);
            // reset animation
            AnimationHelper.stopAnimation(tyreImage);
            // display tyre status icon
            if (tyreInfoBean != null
                    && (tyreInfoBean.isAbnormal() || tyreInfoBean.isTyreShortInvalid())) {
                if (tyreInfoBean.isFastLeak() || tyreInfoBean.isHightAp() || tyreInfoBean.isLowAp()
                        || tyreInfoBean.isSlowLeak() || tyreInfoBean.isTpAbnormal()) {
                    TyreAnimation animation = AnimationHelper.getAnimation(tyreImage);
                    if (animation instanceof FixedImageBlinker) {
                        ((FixedImageBlinker)animation).setImages(R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray);
                    } else {
                        animation = new FixedImageBlinker(tyreImage, R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray);
                        tyreImage.setTag(R.id.swtichAnimat, animation);
                    }
                    animation.start();
                } else if (tyreInfoBean.isTyreLongInvalid()) {
                    TyreAnimation animation = AnimationHelper.getAnimation(tyreImage);
                    // An existing ImageBlinker is reused as it is, without setting its images
                    // again.
                    if (!(animation instanceof ImageBlinker)) {
                        animation = new ImageBlinker(tyreImage, R.drawable.icon_wheel_gray, R.drawable.icon_wheelaram_red);
                        tyreImage.setTag(R.id.swtichAnimat, animation);
                    }
                    animation.start();
                } else if (tyreInfoBean.isLowPower()) {
                    TyreAnimation animation = AnimationHelper.getAnimation(tyreImage);
                    if (animation instanceof LowPowerAnimator) {
                        ((LowPowerAnimator) animation).setImages(R.drawable.icon_wheelaram_red,
                                R.drawable.icon_wheel_gray);
                        ((LowPowerAnimator) animation).setEndImage(R.drawable.icon_wheelaram_red);
                        ((LowPowerAnimator) animation).setBlinkCount(5);
                    } else {
                        animation = new LowPowerAnimator(tyreImage, R.drawable.icon_wheelaram_red,
                                R.drawable.icon_wheel_gray, 5, R.drawable.icon_wheelaram_red);
                        tyreImage.setTag(R.id.swtichAnimat, animation);
                    }
                    animation.start();
                } else if (tyreInfoBean.isTyreShortInvalid()) {
                    // A short-invalid tyre with no other alarm gets a still back-gray icon and no
                    // animation.
                    tyreImage.setImageResource(R.drawable.icon_wheel_backgray);
                }
            } else {
                tyreImage.setImageResource(R.drawable.icon_wheel_gray);
            }
        }
    }
}
