package mate.steel.com.t620.bean;

/**
 * One GPS fix as LocationReporter sends or caches it (kept as JSON in LocationDataBean).
 */
public class GpsInfoBean {
    /**
     * Metres.
     */
    public float accuracy;
    /**
     * Degrees.
     */
    public float bearing;
    /**
     * Metres per second.
     */
    public float speed;
    /**
     * Metres.
     */
    public double altitude;
    /**
     * Degrees.
     */
    public double longitude;
    /**
     * Degrees.
     */
    public double latitude;
    /**
     * Time of the fix in milliseconds since the epoch.
     */
    public long timestamp;
    public int gpsSatelliteNumber;
}
