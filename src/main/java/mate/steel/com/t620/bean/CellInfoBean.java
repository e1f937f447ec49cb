package mate.steel.com.t620.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The serving cell as LocationReporter sends or caches it (kept as JSON in LocationDataBean).
 */
public class CellInfoBean {
    /**
     * 1 for GSM, 2 for other networks (set by LocationReporter).
     */
    public int netType;
    /**
     * dBm.
     */
    public int signalStrength;
    /**
     * Location (or tracking) area code.
     */
    public int lac;
    /**
     * Cell id.
     */
    public int cid;
    public List<NeighboringCellInfoBean> neighboringCellInfo = new ArrayList<>();
    /**
     * Time the cell was read, in milliseconds since the epoch.
     */
    public long timestamp;
}
