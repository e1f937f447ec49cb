/*
 * Reports whether any tyre held by DeviceManager is flagged abnormal.
 */
package mate.steel.com.t620.core;

import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.device.DeviceManager;

public class TyreAbnormalChecker {
    public static boolean hasAbnormalTyre(){
        //返回是否有轮胎异常。
        TyreInfoCollection<Integer,TyreInfoBean> tyres=DeviceManager.getInstance().getTyres();
        if (tyres!=null&&tyres.size()>0){
            // Only keys 1 to 4 are checked. A missing entry is skipped, and the first abnormal
            // tyre ends the scan with true.
            for (int i=1;i<5;i++){
                TyreInfoBean bean=tyres.get(i);
                if (bean!=null&&bean.isAbnormal()){
                    return true;
                }
            }
            return false;
        }else {
            return false;
        }
    }
}
