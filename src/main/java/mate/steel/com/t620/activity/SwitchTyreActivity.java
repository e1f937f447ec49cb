/*
 * Lets the user pick two wheel positions (1 to 4) on a car diagram and asks the device to swap the
 * tyre data of those two positions. Wheel taps go through onViewClicked into selectTyre, which
 * fills two selection slots in turn and blinks the chosen wheels. The action-bar button calls
 * startSwitch, which sends a pair command over USB; on success onSwitchResult swaps the two
 * TyreInfoBean entries in DeviceManager's shared tyre collection, redraws every panel and requests
 * a fresh tyre list. The selected positions and the switched flag are written to the saved-state
 * bundle and read back in isCreateHandled. They are reapplied after the first layout pass because
 * text sizing reads measured view heights.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.core.ScreenScale;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.event.TyreCountEvent;
import mate.steel.com.t620.event.ObjectHolder;
import mate.steel.com.t620.model.Pair;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.usb.ResultCallback;
import mate.steel.com.t620.usb.UsbTransferTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SwitchTyreActivity extends BaseActivity {

    /**
     * Two selection slots keyed 0 and 1, each holding a wheel position and its image view;
     * startSwitch acts only when both are filled.
     */
    private HashMap<Integer, Pair<Integer, ImageView>> selectedTyres = new HashMap<>();
    /**
     * Counts accepted taps, and its parity picks the slot the next tap overwrites. Taps on 1, 3
     * and then 2 put 1 in slot 0, 3 in slot 1, then 2 back in slot 0.
     */
    private int switchCount = 0;
    /**
     * Positions read from the saved-state bundle, consumed by restoreSelection; stays null on a
     * fresh start.
     */
    private HashSet<Integer> selectedPositions;

    /**
     * The pair command task is kept so onDestroy can cancel a command that is still pending.
     */
    private CarViewBean carViewBean;        private UsbTransferTask usbSwitchTask;
    private HashMap<Integer, TyreInfoViewBean> tyreViewBeans;


    /**
     * Set after a successful swap. While set, highlightIfSelected draws the swapped wheels as a
     * steady green image, and the next wheel tap first clears the old pair.
     */
    private boolean alreadySwitched = false;
    /**
     * Set only inside the success callback and reset in onSwitchResult; newTyreArrived can become
     * true only while this is set.
     */
    private boolean switchSuccess = false;
    private boolean newTyreArrived = false;

    /**
     * Registration is checked first because EventBus throws when the same subscriber registers
     * twice. The saved selection is type-checked with instanceof before the unchecked cast.
     */
    @Override
    protected boolean isCreateHandled(Bundle savedInstanceState) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (null != savedInstanceState) {
            Serializable select = savedInstanceState.getSerializable("positions");
            if (select instanceof HashSet) {
                selectedPositions = (HashSet<Integer>) select;
            }

            alreadySwitched = savedInstanceState.getBoolean("alredySwitch");
        }
        return super.isCreateHandled(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_switch_tyre;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        HashSet<Integer> select = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            Pair<Integer, ImageView> entry = selectedTyres.get(i);
            if (null != entry) {
                select.add(entry.getFirst());
            }
        }
        outState.putSerializable("positions", select);
        outState.putBoolean("alredySwitch", alreadySwitched);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initView() {
        ActionBarHelper.setupActionBar(rootView);

        carViewBean = CarViewBean.getCarBean(rootView);
        carViewBean.ivWarn.setVisibility(View.INVISIBLE);

        tyreViewBeans = TyreInfoViewBean.getTyreInfoViewBeans(rootView);
        // Walks keys 1 to 4, stopping earlier when tyreImageViews holds fewer than four entries.
        for (int key = 1; key < 5 && key < carViewBean.tyreImageViews.size() + 1; key++) {
            tyreViewBeans.get(key).contentView.setOnClickListener(this);
        }

        titleView.setText(R.string.descri_switch_tryes);
        settingImageView.setImageResource(R.drawable.icon_exchange_white);

        settingView.setOnClickListener(this);
        settingView.setVisibility(View.VISIBLE);

        // Text sizes depend on measured view heights, so wait for the first layout pass
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener makes it run only once. Returning false cancels this
                // frame's draw, so the next frame uses the new text sizes.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                for (int key = 1; key < 5 && key < carViewBean.tyreImageViews.size() + 1; key++) {
                    adjustTextSizes(tyreViewBeans.get(key));
                }
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        // Restoring waits for the first pre-draw so that updateAllTyres, through adjustTextSizes,
        // reads real view heights.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                restoreSelection();
                return false;
            }
        });
    }

    /**
     * Refills the slots from the saved set in iteration order: index % 2 alternates between slot 0
     * and slot 1. After a completed swap, no blinking is started; updateAllTyres then draws the
     * pair as steady green through highlightIfSelected. The panels are always redrawn from
     * DeviceManager, with placeholders where a position has no data.
     */
    private void restoreSelection() {
        if (null != selectedPositions) {
            Iterator<Integer> keys = selectedPositions.iterator();
            if (null != keys) {
                int index = 0;
                for (; keys.hasNext(); ) {
                    int key = keys.next();

                    selectedTyres.put(index % 2,
                            new Pair<>(key, carViewBean.tyreImageViews.get(key)));

                    index++;
                }
            }

            if (!alreadySwitched) {
                refreshSelectionHighlight();
            }
        }

        updateAllTyres(DeviceManager.getInstance().getTyres(), true);
    }


    /**
     * Maps wheel views to positions: RF 1, LF 2, RR 3, LR 4. The settings button starts the swap
     * instead. A position of -1 leaves the selection unchanged.
     */
    @Override
    protected void onViewClicked(View view) {
        int position = -1;

        switch (view.getId()) {
            case R.id.tyreLF:
                position = 2;
                break;
            case R.id.tyreRF:
                position = 1;
                break;
            case R.id.tyreLR:
                position = 4;
                break;
            case R.id.tyreRR:
                position = 3;
                break;
            case R.id.btnSetting:

                startSwitch();

                position = -1;
                break;
            default:
                position = -1;
                break;
        }

        // After a completed swap, the first new tap drops the old pair and its highlights so that
        // a fresh pair is built.
        if (position != -1) {
            if (alreadySwitched) {
                alreadySwitched = false;

                clearSelection();
            }
            selectTyre(position);
        }
    }

    /**
     * Needs exactly two filled slots; otherwise it only shows a hint. The two positions are copied
     * into finals before the command is sent, so the callback works on the pair that was actually
     * sent even if the selection changes meanwhile.
     */
    private void startSwitch() {
        switchSuccess = false;

        if (selectedTyres.size() == 2) {
            final int position1 = selectedTyres.get(0).getFirst();
            final int position2 = selectedTyres.get(1).getFirst();
            usbSwitchTask = DeviceManager.getInstance().sendPairCommand(position1, position2, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    if (result) {
                        alreadySwitched = true;
                        switchSuccess = true;

                        ToastUtils.showShort(getString(R.string.descri_switch_success));

                        onSwitchResult(true, position1, position2);
                    } else {
                        onSwitchResult(false, position1, position2);
                    }
                }
            });

        } else {
            ToastUtils.showShort(getString(R.string.strSelSwitchTyre));
        }
    }

    /**
     * On success, each bean gets its new position and is stored under the other key. With
     * position1 1 and position2 3, the bean from key 1 now reports 3 and sits at key 3, and the
     * reverse. A missing bean on one side leaves the other key null.
     */
    private void onSwitchResult(boolean success, int position1, int position2) {
        TyreInfoCollection<Integer, TyreInfoBean> tyres = DeviceManager.getInstance().getTyres();

        if (success) {

            TyreInfoBean tyre1 = tyres.get(position1);
            if (null != tyre1) {
                tyre1.setPosition(position2);
            }

            TyreInfoBean tyre2 = tyres.get(position2);
            if (null != tyre2) {
                tyre2.setPosition(position1);
            }

            tyres.put(position2, tyre1);
            tyres.put(position1, tyre2);
        }


        // The redraw runs before selectedTyres is cleared, so highlightIfSelected can still find
        // the swapped pair and mark it steady green.
        updateAllTyres(tyres, true);

        switchSuccess = false;
        newTyreArrived = false;
        selectedTyres.clear();
        // A failed swap leaves no wheel marked, so the blinking of both is stopped.
        if (!success) {
            clearAllHighlights();
        }

        refreshData();
    }


    private void cancelSwitch() {
        if (null != usbSwitchTask) {
            usbSwitchTask.cancel();
        }
    }

    /**
     * Asks DeviceManager to request the current tyre list, so the panels can reflect the device's
     * state after a swap attempt.
     */
    private void refreshData() {
        DeviceManager.getInstance().requestTyreList();
    }

    /**
     * Empties both slots and resets all four wheel images, stopping any blinking.
     */
    private void clearSelection() {
        selectedTyres.clear();
        clearAllHighlights();
    }

    /**
     * Ignores positions outside 1 to 4. Ignores an already selected position without advancing
     * switchCount. The wheel being evicted from the reused slot is reset to gray before its slot
     * is overwritten.
     */
    private void selectTyre(int position) {
        if (position > 0 && position < 5) {
            boolean isSelected = false;
            for (int index = 0; index < 2; index++) {
                Pair<Integer, ImageView> entry = selectedTyres.get(index);
                if (null != entry && position == entry.getFirst()) {
                    isSelected = true;
                }
            }

            if (isSelected) {

                return;
            }

            // The two selection slots are overwritten alternately
            int index = switchCount % 2;
            Pair<Integer, ImageView> entry = selectedTyres.get(index);
            if (null != entry) {

                resetWheelImage(entry.getSecond());
            }

            selectedTyres.put(index, new Pair<>(position, carViewBean.tyreImageViews.get(position)));

            refreshSelectionHighlight();

            switchCount++;
        }
    }

    /**
     * Each selected wheel is reset first, which clears any running animation, and then set
     * blinking between the green and gray drawables.
     */
    private void refreshSelectionHighlight() {
        for (int i = 0; i < 2; i++) {
            Pair<Integer, ImageView> entry = selectedTyres.get(i);
            if (null != entry) {
                resetWheelImage(entry.getSecond());
                AnimationHelper.startAnimation(entry.getSecond(),
                        R.drawable.icon_carriage_wheel_cgange_green,
                        R.drawable.icon_carriage_wheel_normal_gray);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ListenterReciverNewTyresEvent(TyreCountEvent event) {
        if (event == null) {
            return;
        }
        if (switchSuccess) {
            newTyreArrived = true;
        }
    }

    /**
     * A null collection is treated as empty, so every panel then shows placeholders or hidden
     * values.
     */
    private void updateAllTyres(HashMap<Integer, TyreInfoBean> tyreInfoCollection, boolean updateEmptySensor) {
        if (tyreInfoCollection == null) {
            tyreInfoCollection = new HashMap<>();
        }
        for (int key = 1; key < 5
                && key < carViewBean.tyreImageViews.size() + 1;
             key++) {
            TyreInfoBean bean = tyreInfoCollection.get(key);

            updateTyreView(bean, tyreViewBeans.get(key), carViewBean.tyreImageViews.get(key), updateEmptySensor);
        }
    }

    /**
     * All four text views are made visible and their units set first, because the same views are
     * reused on every redraw. A null bean and a bean with a cleared mask both show "_ _"
     * placeholders when updateEmptySensor is true, and hidden values when it is false. Otherwise
     * the formatted values are shown in normal colours.
     */
    private void updateTyreView(TyreInfoBean tyreInfo, TyreInfoViewBean bean, ImageView tyreImageView, boolean updateEmptySensor) {
        bean.tvOtherDes.setText(null);
        bean.tvAirUnit.setVisibility(View.VISIBLE);
        bean.tvAirValue.setVisibility(View.VISIBLE);
        bean.tvTpUnit.setVisibility(View.VISIBLE);
        bean.tvTpValue.setVisibility(View.VISIBLE);

        bean.tvAirUnit.setText(DeviceManager.getInstance().getAirUnit());
        bean.tvTpUnit.setText(DeviceManager.getInstance().getTempUnit());

        if (tyreInfo != null) {
            if (tyreInfo.isClearMask()) {

                if (updateEmptySensor) {
                    bean.tvAirValue.setText("_ _");
                    bean.tvTpValue.setText("_ _");
                } else {
                    bean.tvAirUnit.setVisibility(View.INVISIBLE);
                    bean.tvAirValue.setVisibility(View.INVISIBLE);
                    bean.tvTpUnit.setVisibility(View.INVISIBLE);
                    bean.tvTpValue.setVisibility(View.INVISIBLE);
                }
            } else {
                bean.tvAirValue.setText(DeviceManager.getInstance().formatAirValueOf(tyreInfo));
                bean.tvTpValue.setText(DeviceManager.getInstance().formatTemperatureOf(tyreInfo));

                bean.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
                bean.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));

                // Pressure faults turn the pressure value red, and a temperature fault turns the
                // temperature value red. A long-invalid sensor then shows only "- -", and low
                // power shows only "LO"; long-invalid takes precedence.
                if (tyreInfo.isAbnormal()) {
                    if (tyreInfo.isFastLeak()
                            || tyreInfo.isHightAp()
                            || tyreInfo.isLowAp()
                            || tyreInfo.isSlowLeak()
                            || tyreInfo.isTyreLongInvalid()
                            || tyreInfo.isLowPower()) {
                        bean.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                    }
                    if (tyreInfo.isTpAbnormal()) {
                        bean.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                    }

                    if (tyreInfo.isTyreLongInvalid()) {
                        bean.tvAirUnit.setVisibility(View.INVISIBLE);
                        bean.tvAirValue.setVisibility(View.VISIBLE);
                        bean.tvAirValue.setText("- -");
                        bean.tvTpUnit.setVisibility(View.INVISIBLE);
                        bean.tvTpValue.setVisibility(View.INVISIBLE);
                    } else if (tyreInfo.isLowPower()) {
                        bean.tvAirUnit.setVisibility(View.INVISIBLE);
                        bean.tvAirValue.setVisibility(View.VISIBLE);
                        bean.tvAirValue.setText("LO");
                        bean.tvTpUnit.setVisibility(View.INVISIBLE);
                        bean.tvTpValue.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            if (updateEmptySensor) {

                bean.tvAirValue.setText("_ _");
                bean.tvTpValue.setText("_ _");
            } else {

                bean.tvAirUnit.setVisibility(View.INVISIBLE);
                bean.tvAirValue.setVisibility(View.INVISIBLE);
                bean.tvTpUnit.setVisibility(View.INVISIBLE);
                bean.tvTpValue.setVisibility(View.INVISIBLE);
            }
        }

        // Resizing follows the text changes, because the pressure size depends on the new string's
        // length and width.
        adjustTextSizes(bean);

        highlightIfSelected(tyreImageView);
    }

    /**
     * Text sizes are taken from measured view heights, so this must run after layout. The
     * description size is the parent height plus one slice of the scaled width, using 300 slices
     * in landscape and 512 in portrait. A scaled width of 1024 in portrait gives a slice of 2, so
     * the size is the parent height plus 2 px.
     */
    private void adjustTextSizes(TyreInfoViewBean bean) {
        if (null != bean) {

            int base = 1;
            int sliceCount = ScreenScale.isLandscape() ? 300 : 512;
            float unitWidth = (base * ScreenScale.getScaledWidth()) / sliceCount;
            int size = (int) (((View) bean.tvTpValue.getParent()).getHeight() + unitWidth);
            if (LanguageManager.getCurrentLocale().getLanguage().contains("zh")) {
                bean.tvOtherDes.setLines(1);
                bean.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            } else {
                bean.tvOtherDes.setLines(2);

                // Non-Chinese text gets two lines, sized from screen height against the design
                // width. A height of 720 and a design width of 1280 give 720 × 32 / 1280 = 18 px.
                float textSize = ScreenUtils.getScreenHeight() * 32.0F / getDesignWidth();

                bean.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
            }

            // The pressure value normally fills its parent's height, and placeholders get 8 px
            // less. Text longer than three characters that does not fit its view shrinks to height
            // × 3 / length. With a height of 60 and "12.5", that is 60 × 3 / 4 = 45 px.
            String airText = bean.tvAirValue.getText().toString();
            int airValueViewHeight = ((View) bean.tvAirValue.getParent()).getHeight();
            if ("_ _".equals(bean.tvAirValue.getText())) {
                airValueViewHeight -= 8;
            }
            if (airText.length() > 3) {
                int measureWidth = (int) bean.tvAirValue.getPaint().measureText(airText);
                if (measureWidth >= bean.tvAirValue.getWidth()) {
                    bean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, airValueViewHeight * 3 / airText.length());
                } else {
                    bean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, airValueViewHeight);
                }
            } else {
                bean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, airValueViewHeight);
            }

            // Both unit labels are sized to their own measured heights.
            bean.tvAirUnit.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    bean.tvAirUnit.getHeight());

            bean.tvTpUnit.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    bean.tvTpUnit.getHeight());

            int tpValueViewHeight = ((View) bean.tvTpValue.getParent()).getHeight();
            if ("_ _".equals(bean.tvTpValue.getText())) {
                tpValueViewHeight -= 8;
            }

            bean.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tpValueViewHeight);
        }
    }

    /**
     * Acts only after a successful swap. A wheel in the pair gets the steady green image, with any
     * animation cleared first. Returns whether the view matched either slot.
     */
    private boolean highlightIfSelected(ImageView tyreImageView) {
        if (null != tyreImageView && alreadySwitched) {
            for (int i = 0; i < selectedTyres.size(); i++) {
                Pair<Integer, ImageView> entry = selectedTyres.get(i);
                if (null != entry && tyreImageView.equals(entry.getSecond())) {
                    resetWheelImage(tyreImageView);

                    tyreImageView.setImageResource(R.drawable.icon_carriage_wheel_cgange_green);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the wheels at positions 1 to 4, and skips the reset when carViewBean or its image
     * collection is still null.
     */
    private void clearAllHighlights() {
        for (int i = 1; i < 5; i++) {

            if (carViewBean != null && carViewBean.tyreImageViews != null) {
                resetWheelImage(carViewBean.tyreImageViews.get(i));
            }
        }
    }

    /**
     * Clears any animation on the view first, then shows the normal gray wheel; a null view is
     * ignored.
     */
    private void resetWheelImage(ImageView imageView) {
        if (null == imageView) {
            return;
        }

        AnimationHelper.clearAnimation(imageView);
        imageView.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Unregisters from EventBus, cancels a pending pair command and stops the wheel animations.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        cancelSwitch();

        clearAllHighlights();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReciverSettingInfo(ObjectHolder event) {
    }
}
