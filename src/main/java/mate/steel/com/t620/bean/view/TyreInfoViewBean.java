/*
 * Builds holders for the value and unit TextViews inside four tyre sub-layouts of one parent view
 * and returns them in a map keyed by tyre position. getTyreInfoViewBeans looks up each sub-layout
 * by id through the three-argument getTyreInfoBean, which hands the found view to the two-argument
 * overload to collect its child TextViews. A null parent gives a null map, and a sub-layout that
 * is not found stores a null value under its key.
 */
package mate.steel.com.t620.bean.view;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import mate.steel.com.t620.R;

public class TyreInfoViewBean {

    /**
     * String resource id of the tyre's description, copied from desResId; it is not applied to any
     * view here.
     */
    public int tyreDes;

    public TextView tvAirValue;

    public TextView tvAirUnit;

    public TextView tvTpValue;

    public TextView tvTpUnit;

    public TextView tvOtherDes;

    public View contentView;

    /**
     * Returns null when contentView is null, for example when the parent lacks the requested
     * sub-layout id.
     */
    private static TyreInfoViewBean getTyreInfoBean(View contentView, int desResId){
        if (contentView != null) {
            TyreInfoViewBean viewBean = new TyreInfoViewBean();
            viewBean.contentView = contentView;
            viewBean.tvAirValue = contentView.findViewById(R.id.tvAirValue);
            viewBean.tvAirUnit  = contentView.findViewById(R.id.tvAirUnit);
            viewBean.tvTpValue  = contentView.findViewById(R.id.tvTpValue);
            viewBean.tvTpUnit   = contentView.findViewById(R.id.tvTpUnit);
            viewBean.tvOtherDes = contentView.findViewById(R.id.tvOtherDes);
            viewBean.tyreDes = desResId;
            return viewBean;
        }
        return null;
    }

    /**
     * Resolves contentId inside parentView before delegating, so the TextView lookups are scoped
     * to that one tyre's layout.
     */
    private static TyreInfoViewBean getTyreInfoBean(View parentView, int contentId, int desResId){
        if (parentView != null) {
            View contentView = parentView.findViewById(contentId);
            return getTyreInfoBean(contentView, desResId);
        }
        return null;
    }

    /**
     * Keys follow the same numbering as the tyre indices in TyreFloatController: 1 right front, 2
     * left front, 3 right rear, 4 left rear.
     */
    public static HashMap<Integer, TyreInfoViewBean> getTyreInfoViewBeans(View parentView){
        if (parentView != null) {
            HashMap<Integer, TyreInfoViewBean> mapViewBean = new HashMap<>();
            mapViewBean.put(2, getTyreInfoBean(parentView, R.id.tyreLF, R.string.descri_tyre_lf));
            mapViewBean.put(1, getTyreInfoBean(parentView, R.id.tyreRF, R.string.descri_tyre_rf));
            mapViewBean.put(4, getTyreInfoBean(parentView, R.id.tyreLR, R.string.descri_tyre_lb));
            mapViewBean.put(3, getTyreInfoBean(parentView, R.id.tyreRR, R.string.descri_tyre_rb));
            return mapViewBean;
        }
        return null;
    }
}
