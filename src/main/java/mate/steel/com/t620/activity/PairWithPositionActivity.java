/*
 * Lets the user tap one of four tyre positions to pair a sensor there, reading values through
 * DeviceManager and drawing them on a car view. A tap cancels any running request, redraws every
 * tyre from the stored readings, then starts a single-tyre read with three callbacks: started,
 * result and timed out. The started callback locks selection, stops the idle timer and animates
 * the chosen wheel. The result callback stores the reading and redraws, and a timeout opens a
 * dialog that posts PairTimeoutEvent and closes the screen. Readings and the position being paired
 * are kept in the instance state, so a recreated activity redraws them and restarts the read.
 */
package mate.steel.com.t620.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.blankj.utilcode.util.ScreenUtils;

import java.io.Serializable;
import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.event.PairTimeoutEvent;
import mate.steel.com.t620.event.StateFlag;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.core.ScreenScale;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.dialog.GeneralDialog;
import mate.steel.com.t620.usb.ResultCallback;
import mate.steel.com.t620.usb.UsbTransferTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * tyre sensor pair
 *
 */
public class PairWithPositionActivity extends BaseActivity {
    /**
     * Tyre info views keyed by position, built in initView from the root view.
     */
    private HashMap<Integer, TyreInfoViewBean> tyreViews;
    /**
     * Readings keyed by the position each reading reports; saved in the instance state and
     * restored on creation.
     */
    private HashMap<Integer, TyreInfoBean> tyreInfos = new HashMap<>();
    private CarViewBean carView;
    /**
     * Position whose read has started and not yet returned, or -1 when none; saved so initData can
     * restart pairing there.
     */
    private int pairingPosition = -1;
    /**
     * Handle of the last read request, kept so cancelPairing can stop it; it is not cleared after
     * cancelling or finishing.
     */
    private UsbTransferTask tyreRequest;
    /**
     * False from the moment a read reports it has started until its result arrives; also returned
     * by isAutoFinishEnabled.
     */
    private boolean selectable = true;
    private GeneralDialog timeoutDialog;

    @Override
    protected boolean isCreateHandled(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (savedInstanceState != null) {
            pairingPosition = savedInstanceState.getInt("pairingPosition");
            Serializable tyreInfoCollection = savedInstanceState.getSerializable("tyreInfoCollection");
            // The map is only saved when it is not empty, so the key may be missing; a null value
            // fails instanceof and leaves tyreInfos empty.
            if (tyreInfoCollection instanceof HashMap) {
                // Unchecked cast; the map is the one written by onSaveInstanceState.
                HashMap<Integer, TyreInfoBean> hashMap = (HashMap<Integer, TyreInfoBean>) tyreInfoCollection;
                tyreInfos.putAll(hashMap);
            }
        }
        return super.isCreateHandled(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An empty map is not saved; a restore then starts with no readings.
        if (tyreInfos.size() > 0) {
            outState.putSerializable("tyreInfoCollection", tyreInfos);
        }
        outState.putInt("pairingPosition", pairingPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isAutoFinishEnabled() {
        // Turns the base class auto-finish off while a read is running.
        return selectable;
    }

    @Override
    protected void initView() {
        ActionBarHelper.setupActionBar(rootView);
        carView = CarViewBean.getCarBean(rootView);
        carView.ivWarn.setVisibility(View.INVISIBLE);
        tyreViews = TyreInfoViewBean.getTyreInfoViewBeans(rootView);
        // Click setup and text sizing wait for the first pre-draw, because resizeTyreTexts reads
        // view widths and heights, which are zero before layout.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the setup runs only on the first pre-draw.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Positions run from 1 to 4 but stop at the number of tyre images; with three
                // images only positions 1 to 3 are set up.
                for (int i = 1; i < 5 && i < carView.tyreImageViews.size() + 1; i++) {
                    tyreViews.get(i).contentView.setOnClickListener(PairWithPositionActivity.this);
                    resizeTyreTexts(tyreViews.get(i));
                }

                titleView.setText(R.string.descri_tyre_pair);
                // Returning false cancels this drawing pass, so the frame is drawn again with the
                // resized texts.
                return false;
            }
        });

    }

    @Override
    protected void initData() {
        refreshTyreViews(tyreInfos);
        // A fresh start with no readings and no pairing shows every wheel greyed; a saved position
        // above zero restarts the read there.
        if (tyreInfos.size() <= 0 && pairingPosition == -1) {
            showAllUnpaired();
        } else if (pairingPosition > 0) {
            pairTyre(pairingPosition);
        }
    }

    /**
     * show all tyres as not yet paired
     */
    private void showAllUnpaired() {
        for (int i = 1; i < 5; i++) {
            AnimationHelper.startAnimation(carView.tyreImageViews.get(i), R.drawable.icon_carriage_wheel_normal_gray,
                    R.drawable.icon_carriage_wheel_normal_small_gray);
        }
    }

    /**
     * listener connection state
     *
     * @param flag
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterConnect(StateFlag flag) {
        // Only a disabled connection flag cancels the read and redraws, which clears the pairing
        // animation.
        if (flag != null && !flag.getEnabled()) {
            cancelPairing();
            refreshTyreViews(tyreInfos);
        }
    }

    @Override
    protected void onViewClicked(View v) {
        // RF is 1, LF is 2, RR is 3 and LR is 4; any other view id leaves -1 and does nothing.
        int position = -1;
        switch (v.getId()) {
            case R.id.tyreRF:
                position = 1;
                break;
            case R.id.tyreLF:
                position = 2;
                break;
            case R.id.tyreRR:
                position = 3;
                break;
            case R.id.tyreLR:
                position = 4;
                break;
        }
        if (position != -1) {
            // The old request is cancelled and every tyre redrawn, so the previous wheel loses its
            // green animation before the new read starts.
            cancelPairing();
            refreshTyreViews(tyreInfos);
            pairTyre(position);
        }
    }

    /**
     * [Pair]select tyre first
     *
     * @param position
     */
    private void pairTyre(int position) {
        if (position != -1) {
            // Cleared before the request, so a read that never reports its start is not restarted
            // after recreation.
            this.pairingPosition = -1;
            tyreRequest = DeviceManager.getInstance().readSingleTyre(position, new ResultCallback<TyreInfoBean>() {
                @Override
                public void onResult(TyreInfoBean tyreInfo) {
                    // Selection is unlocked, the idle timer restarted and the pending position
                    // cleared before the reading, which may be null, is stored.
                    selectable = true;
                    PairWithPositionActivity.this.restartIdleTimer();
                    PairWithPositionActivity.this.pairingPosition = -1;
                    PairWithPositionActivity.this.onTyreInfoReceived(tyreInfo);
                }
            }, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean started) {
                    if (started) {
                        PairWithPositionActivity.this.cancelIdleTimer();
                        PairWithPositionActivity.this.selectable = false;
                        // Recorded only once the device reports the read has started.
                        PairWithPositionActivity.this.pairingPosition = position;
                        AnimationHelper.startAnimation(carView.tyreImageViews.get(position),
                                R.drawable.icon_carriage_wheel_cgange_green,
                                R.drawable.icon_carriage_wheel_normal_gray);
                    }
                }
            }, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean timedOut) {
                    // Only a true value opens the dialog.
                    if (timedOut) {
                        PairWithPositionActivity.this.showTimeoutDialog();
                    }
                }
            });
        }
    }

    /**
     * show pair timeout dialog
     */
    private void showTimeoutDialog() {
        // The dialog is built once and reused; tapping its text or pressing back posts
        // PairTimeoutEvent and finishes, and a touch outside does not close it.
        if (timeoutDialog == null) {
            timeoutDialog = new GeneralDialog(this) {
                @Override
                protected void onContentReady() {
                    setExpanded(false);
                    contentText.setText(R.string.descri_pair_timeout);
                    contentText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new PairTimeoutEvent());
                            PairWithPositionActivity.this.finish();
                        }
                    });
                }

            };
            timeoutDialog.setCanceledOnTouchOutside(false);
            timeoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the back key's down action acts; returning false leaves the key
                    // unconsumed.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        EventBus.getDefault().post(new PairTimeoutEvent());
                        finish();
                    }
                    return false;
                }
            });
        }
        if (!timeoutDialog.isShowing()) {
            timeoutDialog.show();
        }
    }

    /**
     * Stop sending data
     *
     */
    private void cancelPairing() {
        // Does nothing if no read was ever started.
        if (tyreRequest != null) {
            tyreRequest.cancel();
        }
    }

    /**
     * update UI after receiving the data
     *
     * @param tyreInfo
     */
    private void onTyreInfoReceived(TyreInfoBean tyreInfo) {
        if (tyreInfo != null) {
            // drop the same sensor from any other position
            for (int i = 0; i < 5; i++) {
                TyreInfoBean selected = tyreInfos.get(i);
                if (selected != null && selected.getSensorId().equals(tyreInfo.getSensorId())) {
                    tyreInfos.remove(i);
                }
            }
            // Keyed by the position in the reading, not by the tapped position.
            tyreInfos.put(tyreInfo.getPosition(), tyreInfo);
            // refresh car view
            refreshTyreViews(tyreInfos);
        } else {
            // A null reading still redraws, which clears the pairing animation.
            refreshTyreViews(tyreInfos);
        }
    }

    /**
     * refresh Tyre Views with data recieved
     *
     * @param tyreInfos
     */
    private void refreshTyreViews(HashMap<Integer, TyreInfoBean> tyreInfos) {
        new StringBuffer();
        if (tyreInfos == null) {
            // With no map, every tyre is drawn unpaired.
            tyreInfos = new HashMap<>();
        }

        // Each shown position is rebound from its reading, or drawn unpaired when it has none.
        for (int i = 1; i < 5 && i < carView.tyreImageViews.size() + 1; i++) {
            TyreInfoBean selected = tyreInfos.get(i);
            bindTyreView(selected, tyreViews.get(i), carView.tyreImageViews.get(i));
            if (selected != null) {
                selected.isAbnormal();
            }
        }
    }

    /**
     * bind data collected to display view
     *
     * @param tyreInfo
     * @param tyreView
     * @param imageView
     */
    private void bindTyreView(TyreInfoBean tyreInfo, TyreInfoViewBean tyreView, ImageView imageView) {
        // clear animation
        AnimationHelper.clearAnimation(imageView);

        // unset hightlight
        tyreView.tvOtherDes.setText(null);
        // The description is reset to grey on each bind; only the unpaired branch fills it in
        // again.
        tyreView.tvOtherDes.setTextColor(
                ContextCompat.getColor(this, R.color.color_c3c2c2));

        // Units are set in both branches, so a change of unit shows on the next redraw.
        tyreView.tvAirUnit.setText(DeviceManager.getInstance().getAirUnit());
        tyreView.tvTpUnit.setText(DeviceManager.getInstance().getTempUnit());

        // A paired tyre shows white pressure and grey temperature with a green wheel; an unpaired
        // one hides the values, shows its description and a grey wheel.
        if (tyreInfo != null) {
            // set values
            tyreView.tvAirValue.setText(
                    DeviceManager.getInstance().formatAirValueOf(tyreInfo));
            tyreView.tvTpValue.setText(
                    DeviceManager.getInstance().formatTemperatureOf(tyreInfo));

            // set highlight
            tyreView.tvAirUnit.setVisibility(View.VISIBLE);
            tyreView.tvAirValue.setVisibility(View.VISIBLE);

            tyreView.tvTpUnit.setVisibility(View.VISIBLE);
            tyreView.tvTpValue.setVisibility(View.VISIBLE);

            tyreView.tvAirValue.setTextColor(
                    ContextCompat.getColor(this, R.color.color_ffffff));
            tyreView.tvTpValue.setTextColor(
                    ContextCompat.getColor(this, R.color.color_c9c9c9));

            // set tyre image
            {
                imageView.setImageResource(R.drawable.icon_carriage_wheel_cgange_green);
            }
        } else {
            tyreView.tvAirUnit.setVisibility(View.INVISIBLE);
            tyreView.tvAirValue.setVisibility(View.INVISIBLE);

            tyreView.tvTpUnit.setVisibility(View.INVISIBLE);
            tyreView.tvTpValue.setVisibility(View.INVISIBLE);

            tyreView.tvOtherDes.setText(tyreView.tyreDes);

            // set tyre image
            {
                imageView.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
            }
        }

        // resize text
        resizeTyreTexts(tyreView);
    }

    /**
     * Sizes each text from the height of its own view or its parent, so it gives useful sizes only
     * after layout.
     */
    private void resizeTyreTexts(TyreInfoViewBean viewBean) {
        if (viewBean != null) {
            Rect rect = new Rect();
            getWindow().getDecorView().findViewById(android.R.id.content).getDrawingRect(rect);
            // The correction is the scaled width divided by 300 in landscape or 512 in portrait,
            // and is added to the height of the temperature value's parent.
            int defWidthNum = ScreenScale.isLandscape() ? 300 : 512;
            float correctFactor = ScreenScale.getScaledWidth() * 1 / defWidthNum;

            int otherDesHeight = (int) (((View) viewBean.tvTpValue.getParent()).getHeight() + correctFactor);
            // A Chinese locale gets one description line sized from that height; other languages
            // get two lines sized as screen height × 32 / design width, e.g. 720 × 32 / 1280 = 18
            // px.
            if (LanguageManager.getCurrentLocale().getLanguage().contains("zh")) {
                viewBean.tvOtherDes.setLines(1);
                viewBean.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherDesHeight);
            } else {
                viewBean.tvOtherDes.setLines(2);
                viewBean.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int) (ScreenUtils.getScreenHeight() * 32f / getDesignWidth()));
            }

            // value text size calculated by pressure
            String t = viewBean.tvAirValue.getText().toString();
            // A pressure text longer than three characters that is wider than its view shrinks to
            // parent height × 3 / length; with a 60 px parent, "32.5" gets 60 × 3 / 4 = 45 px.
            if (t.length() > 3) {
                int charLength = (int) viewBean.tvAirValue.getPaint().measureText(t);
                if (charLength >= viewBean.tvAirValue.getWidth()) {
                    viewBean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((View) viewBean.tvAirValue.getParent()).getHeight() * 3 / t.length());
                } else {
                    viewBean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((View) viewBean.tvAirValue.getParent()).getHeight());

                }
            } else {
                viewBean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ((View) viewBean.tvAirValue.getParent()).getHeight());
            }

            // Unit texts are sized to their own view height.
            viewBean.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewBean.tvAirUnit.getHeight());

            viewBean.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewBean.tvTpUnit.getHeight());
            viewBean.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) viewBean.tvTpValue.getParent()).getHeight());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pair_position;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subscriber is unregistered first, so a late connection event cannot reach the screen
        // while it is being torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        cancelPairing();
        refreshTyreViews(tyreInfos);
        // Sends the sync command with no argument, after the running read has been cancelled.
        DeviceManager.getInstance().sendSyncCommand(null);
        if (timeoutDialog != null) {
            // Dismissed here so the dialog window does not outlive the activity.
            timeoutDialog.dismiss();
        }
        // Releases the car view's animations last, after the final redraw has cleared them.
        AnimationHelper.releaseCarView(carView);
    }
}
