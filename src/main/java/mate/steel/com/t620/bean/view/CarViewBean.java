package mate.steel.com.t620.bean.view;

import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import mate.steel.com.t620.R;

/**
 * The car drawing of a screen: its four wheel images and the warning icon.
 */
public class CarViewBean {

    /**
     * Keys are 1 right front, 2 left front, 3 right rear and 4 left rear, as in TyreInfoViewBean.
     * A wheel missing from the layout has no entry.
     */
    public HashMap<Integer, ImageView> tyreImageViews;

    public View ivWarn;

    /**
     * Returns null for a null root.
     */
    public static CarViewBean getCarBean(View root) {
        if (root == null) {
            return null;
        }
        CarViewBean carBean = new CarViewBean();
        carBean.tyreImageViews = new HashMap<>();
        putWheel(carBean.tyreImageViews, 1, root.findViewById(R.id.ivWheelRF));
        putWheel(carBean.tyreImageViews, 2, root.findViewById(R.id.ivWheelLF));
        putWheel(carBean.tyreImageViews, 3, root.findViewById(R.id.ivWheelRR));
        putWheel(carBean.tyreImageViews, 4, root.findViewById(R.id.ivWheelLR));
        carBean.ivWarn = root.findViewById(R.id.ivWarn);
        return carBean;
    }

    private static void putWheel(HashMap<Integer, ImageView> wheels, int key, View view) {
        if (view != null) {
            wheels.put(key, (ImageView) view);
        }
    }
}
