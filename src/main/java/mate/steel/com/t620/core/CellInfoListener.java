/*
 * Callback pair: onNoCellInfo signals nothing available, onCellInfo delivers a CellInfoBean.
 */
package mate.steel.com.t620.core;

import mate.steel.com.t620.bean.CellInfoBean;

public interface CellInfoListener {
    void onNoCellInfo();

    void onCellInfo(CellInfoBean cellInfo);
}
