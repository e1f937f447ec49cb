package mate.steel.com.t620.core;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic: the values go through their decimal text, so 300 x 0.025 gives 7.5
 * and not 7.500000000000001.
 */
public class DimensionScale {

    /**
     * v1 x v2
     */
    public static double multiply(float v1, double v2) {
        BigDecimal b1 = new BigDecimal(Float.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * v1 / v2, rounded half up to the given number of decimals. 1024 / 1920 with 1 decimal gives
     * 0.5.
     */
    public static double scale(double v1, double v2, int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
