/*
 * Holds alarm thresholds: the highest and lowest air pressure, both stored in tenths, and a
 * temperature value. The getters ending in StrValue format these as plain numbers. The getters
 * ending in WithUnit hand the values to the DeviceManager singleton, which formats them in its
 * current unit.
 */
package mate.steel.com.t620.bean;

import java.io.Serializable;

import mate.steel.com.t620.device.DeviceManager;

public class SettingBean implements Serializable {
    //最高气压预警值
    private int maxAirValue;
    //最低气压预警值
    private int minAirValue;
    private int tpValue;

    public String getMaxAirStrValue() {
        // The value is held in tenths, so 325 gives "32.5".
        return maxAirValue / 10 + "." + maxAirValue % 10;
    }

    public String getMinAirStrValue() {
        return minAirValue / 10 + "." + minAirValue % 10;
    }

    public String getTpStrValue() {
        return (tpValue + "");
    }

    public int getMaxAirValue() {
        return maxAirValue;
    }

    public void setMaxAirValue(int maxAirValue) {
        this.maxAirValue = maxAirValue;
    }

    public int getMinAirValue() {
        return minAirValue;
    }

    public void setMinAirValue(int minAirValue) {
        this.minAirValue = minAirValue;
    }

    public int getTpValue() {
        return tpValue;
    }

    public void setTpValue(int tpValue) {
        this.tpValue = tpValue;
    }

    public String getMaxAirValueWithUnit() {
        // Builds the same tenths text and parses it back to a float, so 325 reaches
        // formatAirPressure as 32.5f.
        return DeviceManager.getInstance().formatAirPressure(Float.parseFloat(maxAirValue / 10 + "." + maxAirValue % 10));
    }


    public String getMinAirValueWithUnit() {
        return DeviceManager.getInstance().formatAirPressure(Float.parseFloat(minAirValue / 10 + "." + minAirValue % 10));
    }

    public String getTpValueWithUnit() {
        // Temperature is passed unscaled, with no tenths conversion.
        return DeviceManager.getInstance().formatTemperature(tpValue);
    }

    @Override
    public String toString() {
        return "SettingBean{" +
                "getMaxAirStrValue='" + getMaxAirStrValue() + '\'' +
                ", getMinAirStrValue='" + getMinAirStrValue() + '\'' +
                ", getTpStrValue='" + getTpStrValue() + '\'' +
                ", maxAirValue=" + maxAirValue +
                ", minAirValue=" + minAirValue +
                ", tpValue=" + tpValue +
                '}';
    }
}
