/*
 * Shows the four tyres of a car and runs a read of all of them through DeviceManager. initData
 * starts readAllTyresWithStatus only when no tyre map was restored from saved state. Its callbacks
 * do three things: while syncing they block auto-finish and animate the wheels, on a result they
 * store and render it, and on failure they open a timeout dialog. refreshTyreInfos decides whether
 * a result is complete enough to show or whether readMissingTyres must fill the gaps. Every render
 * goes through updateTyreViews and bindTyreView, and text is sized from measured view sizes, so
 * first sizing waits until layout has run.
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
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.core.ScreenScale;
import mate.steel.com.t620.device.DeviceManager;
import mate.steel.com.t620.event.PairExitEvent;
import mate.steel.com.t620.ui.ActionBarHelper;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.dialog.GeneralDialog;
import mate.steel.com.t620.usb.ResultCallback;
import mate.steel.com.t620.usb.UsbTransferTask;

import org.greenrobot.eventbus.EventBus;

public class PairAllActivity extends BaseActivity {

    private CarViewBean carBean;

    private ImageView leftFrontArrow;
    private ImageView rightFrontArrow;
    private ImageView leftRearArrow;
    private ImageView rightRearArrow;

    /**
     * Keyed by tyre position 1 to 4 as filled in initView, where 1 is sysRF, 2 sysLF, 3 sysRR and
     * 4 sysLR. tyreDescViews uses the same keys, and updateTyreViews looks up the tyre maps, view
     * beans and wheel images with the same key.
     */
    private HashMap<Integer, View> tyreContainerViews = new HashMap<>();
    private HashMap<Integer, TextView> tyreDescViews = new HashMap<>();

    private UsbTransferTask pairTask;

    /**
     * Latest tyre result. A non-null value makes initData skip starting a new read, and
     * onSaveInstanceState keeps it across recreation.
     */
    private HashMap<Integer, TyreInfoBean> tyreInfoBeans;

    private GeneralDialog timeoutDialog;

    private HashMap<Integer, TyreInfoViewBean> tyreInfoViewBeans;

    /**
     * Cleared only while the device reports syncing tyres and set again on a result.
     * isAutoFinishEnabled returns it.
     */
    private boolean enabled = true;

    /**
     * Set by the failure callback. It lets refreshTyreInfos still call readMissingTyres when the
     * result is null or empty.
     */
    private boolean pairFailed = false;

    @Override
    protected boolean isCreateHandled(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the map written by onSaveInstanceState, so initData renders it instead of
            // reading the device again.
            Object object = savedInstanceState.getSerializable("tyreInfoBeans");
            if (object instanceof HashMap) {
                tyreInfoBeans = (HashMap<Integer, TyreInfoBean>) object;
            }
        }
        return super.isCreateHandled(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (tyreInfoBeans != null) {
            outState.putSerializable("tyreInfoBeans", tyreInfoBeans);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isAutoFinishEnabled() {
        return enabled;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pair_all;
    }

    @Override
    protected void initView() {
        ActionBarHelper.setupActionBar(rootView);

        carBean = CarViewBean.getCarBean(rootView);
        carBean.ivWarn.setVisibility(View.INVISIBLE);

        tyreInfoViewBeans = TyreInfoViewBean.getTyreInfoViewBeans(rootView);

        // The bound keeps i within 1 to 4 and within the wheel count. For example, three wheel
        // images give keys 1 to 3.
        for (int i = 1; i < 5 && i < carBean.tyreImageViews.size() + 1; i++) {
            tyreInfoViewBeans.get(i).contentView.setOnClickListener(this);
        }

        titleView.setText(R.string.descri_pair_all);

        tyreContainerViews.put(2, findViewById(R.id.sysLF));
        tyreContainerViews.put(1, findViewById(R.id.sysRF));
        tyreContainerViews.put(4, findViewById(R.id.sysLR));
        tyreContainerViews.put(3, findViewById(R.id.sysRR));

        leftFrontArrow = rootView.findViewById(R.id.sysLF).findViewById(R.id.ivArrow);
        rightFrontArrow = rootView.findViewById(R.id.sysRF).findViewById(R.id.ivArrow);
        leftRearArrow = rootView.findViewById(R.id.sysLR).findViewById(R.id.ivArrow);
        rightRearArrow = rootView.findViewById(R.id.sysRR).findViewById(R.id.ivArrow);

        tyreDescViews.put(2, rootView.findViewById(R.id.sysLF)
                .findViewById(R.id.tvDes));
        tyreDescViews.put(1, rootView.findViewById(R.id.sysRF)
                .findViewById(R.id.tvDes));
        tyreDescViews.put(4, rootView.findViewById(R.id.sysLR)
                .findViewById(R.id.tvDes));
        tyreDescViews.put(3, rootView.findViewById(R.id.sysRR)
                .findViewById(R.id.tvDes));

        if (isPortraitMode()) {
            leftFrontArrow.setImageResource(R.drawable.icon_right_arrow_red);
            leftRearArrow.setImageResource(R.drawable.icon_right_arrow_red);
            rightFrontArrow.setImageResource(R.drawable.icon_left_arrow_red);
            rightRearArrow.setImageResource(R.drawable.icon_left_arrow_red);
        }

        // Text sizes depend on measured widths and heights, which are zero before layout. Sizing
        // therefore runs in the first pre-draw pass, and the listener removes itself so it runs
        // once.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                for (int i = 1; i < 5 && i < carBean.tyreImageViews.size() + 1; i++) {
                    resizeTyreText(tyreInfoViewBeans.get(i));
                    Rect rect = new Rect();
                    getWindow().getDecorView().findViewById(android.R.id.content).getDrawingRect(rect);
                    // The label size is 26/600 of the shorter side of the content area. For
                    // example, a 600 by 1024 area gives 600 * 26 / 600 = 26 px.
                    tyreDescViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(Math.abs(rect.right), Math.abs(rect.bottom)) * 26 / 600);
                }
                // Returning false cancels this drawing pass, so the next frame is drawn with the
                // new sizes.
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        // Renders the restored data, or empty placeholders when the map is null, before any read
        // starts.
        updateTyreViews(tyreInfoBeans);

        pairFailed = false;

        if (tyreInfoBeans == null) {
            // The task is kept so cancelPairTask can stop it, both in the result callback and in
            // onDestroy.
            pairTask = DeviceManager.getInstance().readAllTyresWithStatus(new ResultCallback<HashMap<Integer, TyreInfoBean>>() {
                @Override
                public void onResult(HashMap<Integer, TyreInfoBean> tyreInfos) {
                    // On a result, auto-finish is allowed again, the task is cancelled and the
                    // idle timer restarts. The map is stored before refreshTyreInfos decides how
                    // to show it.
                    enabled = true;

                    cancelPairTask();

                    restartIdleTimer();

                    tyreInfoBeans = tyreInfos;

                    refreshTyreInfos(tyreInfos);
                }
            }, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean syncingTyres) {
                    // While syncing, the idle timer stops and the wheel images animate until
                    // bindTyreView stops them.
                    if (syncingTyres) {

                        cancelIdleTimer();
                        enabled = false;

                        resetTyreImages();
                    }
                }
            }, null, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean pairFailed) {
                    // Read by refreshTyreInfos to decide whether an empty result is still passed
                    // on. A true value here, the timeout, opens the timeout dialog.
                    PairAllActivity.this.pairFailed = pairFailed;
                    if (pairFailed) {
                        showTimeoutDialog();
                    }
                }
            });
        }
    }

    private void refreshTyreInfos(HashMap<Integer, TyreInfoBean> infoHashMap) {
        // A complete result has all of keys 1 to 4 set. Four or more entries with any of those
        // keys missing still go to readMissingTyres; for example, keys 1, 2, 3 and 5 lack key 4.
        if (infoHashMap != null && infoHashMap.size() >= 4) {
            boolean anyNull = false;
            for (int i = 1; i <= 4; i++) {
                if (infoHashMap.get(i) == null) {
                    anyNull = true;
                    break;
                }
            }

            if (!anyNull) {
                updateTyreViews(infoHashMap);
            } else {
                readMissingTyres(infoHashMap);
            }
        } else if ((infoHashMap != null && infoHashMap.size() > 0) || pairFailed) {
            readMissingTyres(infoHashMap);
        }
    }

    private void readMissingTyres(HashMap<Integer, TyreInfoBean> infoHashMap) {
        // Passes the partial map to readAllTyres and renders the answer only when it holds at
        // least one entry. An empty answer leaves the current views as they are.
        DeviceManager.getInstance().readAllTyres(infoHashMap, new Consumer<HashMap<Integer, TyreInfoBean>>() {
            @Override
            public void accept(HashMap<Integer, TyreInfoBean> infoHashMap) throws Exception {
                if (infoHashMap != null && infoHashMap.size() > 0) {
                    updateTyreViews(infoHashMap);
                }
            }
        });
    }

    private void showTimeoutDialog() {
        // The dialog is built once and reused, and it is shown again only when it is not already
        // showing.
        if (timeoutDialog == null) {
            timeoutDialog = new GeneralDialog(this) {
                @Override
                protected void onContentReady() {
                    setExpanded(false);
                    contentText.setText(R.string.descri_pair_timeout);
                    contentText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the message posts PairExitEvent before closing this screen.
                            EventBus.getDefault().post(new PairExitEvent());
                            PairAllActivity.this.finish();
                        }
                    });
                }
            };
            // Touches outside the dialog cannot dismiss it. Only the text tap or the back key
            // leads out, and both post PairExitEvent and finish.
            timeoutDialog.setCanceledOnTouchOutside(false);
            timeoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Reacts only on key down, so one back press finishes once. Returning false
                    // leaves the dialog's normal key handling in place.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        EventBus.getDefault().post(new PairExitEvent());
                        PairAllActivity.this.finish();
                    }
                    return false;
                }
            });
        }

        if (!timeoutDialog.isShowing()) {
            timeoutDialog.show();
        }
    }

    @Override
    protected void onViewClicked(View view) {
        switch (view.getId()) {
        }
    }

    private void cancelPairTask() {
        if (pairTask != null) {
            pairTask.cancel();
        }
    }

    private void resetTyreImages() {
        // Loops over keys 1 to 4 without the size check used elsewhere, so tyreImageViews needs
        // all four keys.
        for (int i = 1; i < 5; i++) {
            AnimationHelper.startAnimation(carBean.tyreImageViews.get(i), R.drawable.icon_carriage_wheel_normal_gray, R.drawable.icon_carriage_wheel_normal_small_gray);
        }
    }

    /**
     * A null map is replaced by an empty one, so every position is bound as having no data.
     */
    private void updateTyreViews(HashMap<Integer, TyreInfoBean> tyreInfoBeans) {
        if (tyreInfoBeans == null) {
            tyreInfoBeans = new HashMap<>();
        }

        for (int i = 1; i < 5 && i < carBean.tyreImageViews.size() + 1; i++) {
            TyreInfoBean bean = tyreInfoBeans.get(i);

            bindTyreView(bean, tyreInfoViewBeans.get(i), carBean.tyreImageViews.get(i), tyreContainerViews.get(i));
        }
    }

    private void bindTyreView(TyreInfoBean infoBean, TyreInfoViewBean bean, ImageView imageView, View container) {
        // Each bind first stops any sync animation and resets the wheel to the plain gray image.
        AnimationHelper.stopAnimation(imageView);
        imageView.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);

        bean.tvOtherDes.setText(null);
        bean.tvOtherDes.setTextColor(ContextCompat.getColor(this, R.color.color_c3c2c2));

        bean.tvAirUnit.setText(DeviceManager.getInstance().getAirUnit());
        bean.tvTpUnit.setText(DeviceManager.getInstance().getTempUnit());

        if (infoBean != null) {
            bean.tvAirValue.setText(DeviceManager.getInstance().formatAirValueOf(infoBean));
            bean.tvTpValue.setText(DeviceManager.getInstance().formatTemperatureOf(infoBean));

            bean.tvAirUnit.setVisibility(View.VISIBLE);
            bean.tvAirValue.setVisibility(View.VISIBLE);
            bean.tvTpUnit.setVisibility(View.VISIBLE);
            bean.tvTpValue.setVisibility(View.VISIBLE);

            // With data, the values show and the description container hides. Without data, the
            // values go INVISIBLE, which keeps their layout space, and the container shows
            // instead.
            container.setVisibility(View.GONE);
            bean.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
            bean.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));

        } else {
            bean.tvAirUnit.setVisibility(View.INVISIBLE);
            bean.tvAirValue.setVisibility(View.INVISIBLE);
            bean.tvTpUnit.setVisibility(View.INVISIBLE);
            bean.tvTpValue.setVisibility(View.INVISIBLE);

            container.setVisibility(View.VISIBLE);
        }

        // Resizing follows binding because the length of the air value text decides its size.
        resizeTyreText(bean);
    }

    private void resizeTyreText(TyreInfoViewBean bean) {
        if (bean != null) {
            int designH = 300;
            int designW = 512;

            // Extra size for tvOtherDes is the scaled width divided by 300 in landscape or 512 in
            // portrait. For example, a width of 1024 in portrait adds 2.
            float textSize = ScreenScale.getScaledWidth() * 1 / (ScreenScale.isLandscape() ? designH : designW);

            bean.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) bean.tvTpValue.getParent()).getHeight() + textSize);

            String airText = bean.tvAirValue.getText().toString();
            // Texts longer than three characters that overflow the view shrink to parent height *
            // 3 / length, so a 60 px parent and a five-character value give 36 px. Otherwise the
            // value takes the full parent height.
            if (airText.length() > 3) {
                if ((int) bean.tvAirValue.getPaint().measureText(airText) >= bean.tvAirValue.getWidth()) {
                    bean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) bean.tvAirValue.getParent()).getHeight() * 3 / airText.length());
                } else {
                    bean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) bean.tvAirValue.getParent()).getHeight());
                }
            } else {
                bean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) bean.tvAirValue.getParent()).getHeight());
            }
            bean.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, bean.tvAirUnit.getHeight());
            bean.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, bean.tvTpUnit.getHeight());
            bean.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) bean.tvTpValue.getParent()).getHeight());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets every position to the no-data state, which also stops the wheel animations. The
        // task is then cancelled and the dialog and car view are released.
        updateTyreViews(null);

        cancelPairTask();

        DeviceManager.getInstance().sendSyncCommand(null);

        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }

        AnimationHelper.releaseCarView(carBean);
    }
}
