package mate.steel.com.t620.bean;

/**
 * A neighbouring cell of CellInfoBean.
 */
public class NeighboringCellInfoBean {
    public int cid;
    public int lac;
}
