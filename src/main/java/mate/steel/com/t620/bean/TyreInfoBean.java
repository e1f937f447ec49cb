package mate.steel.com.t620.bean;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import mate.steel.com.t620.R;

/**
 * One tyre as read from the receiver.
 * <p>
 * The state byte: the two low bits are the leak field (1 fast leak, 2 slow leak), each higher bit
 * is one flag, in the order of TireAlarmBean.AlarmType: 0x04 high temperature, 0x08 low pressure,
 * 0x10 high pressure, 0x20 sensor lost (long invalid), 0x40 low power, 0x80 short invalid.
 */
public class TyreInfoBean implements Serializable {
    private static final long serialVersionUID = -3017526944731520413L;

    public static final int LEAK_MASK = 0x03;
    public static final int FAST_LEAK = 0x01;
    public static final int SLOW_LEAK = 0x02;
    public static final int TP_ABNORMAL = 0x04;
    public static final int LOW_AP = 0x08;
    public static final int HIGHT_AP = 0x10;
    public static final int TYRE_LONG_INVALID = 0x20;
    public static final int LOW_POWER = 0x40;
    public static final int TYRE_SHORT_INVALID = 0x80;

    /**
     * 位置 1 右前, 2 左前, 3 右后, 4 左后; -1 means nothing was read
     */
    private int position;
    /**
     * "0x" and six lowercase hex digits
     */
    private String sensorId;
    /**
     * 气压, bar with one decimal
     */
    private float airValue;
    private String airPressure;
    /**
     * 温度, whole degrees C as text
     */
    private String temperature;
    private int temperatureValue;
    private byte state;
    private int airValueDistortCount = 0;
    private int temperatureValueDistortCount = 0;

    public TyreInfoBean() {
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public float getAirValue() {
        return airValue;
    }

    public void setAirValue(float airValue) {
        this.airValue = airValue;
    }

    public void setAirPressure(String airPressure) {
        this.airPressure = airPressure;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public int getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(int temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public int getAirValueDistortCount() {
        return airValueDistortCount;
    }

    public void setAirValueDistortCount(int airValueDistortCount) {
        this.airValueDistortCount = airValueDistortCount;
    }

    public int getTemperatureValueDistortCount() {
        return temperatureValueDistortCount;
    }

    public void setTemperatureValueDistortCount(int temperatureValueDistortCount) {
        this.temperatureValueDistortCount = temperatureValueDistortCount;
    }

    private boolean hasFlag(int mask) {
        return (state & mask) != 0;
    }

    //慢漏气
    public boolean isSlowLeak() {
        return (state & LEAK_MASK) == SLOW_LEAK;
    }

    //快漏气
    public boolean isFastLeak() {
        return (state & LEAK_MASK) == FAST_LEAK;
    }

    //高温
    public boolean isTpAbnormal() {
        return hasFlag(TP_ABNORMAL);
    }

    //低压
    public boolean isLowAp() {
        return hasFlag(LOW_AP);
    }

    //高压
    public boolean isHightAp() {
        return hasFlag(HIGHT_AP);
    }

    //丢失信号
    public boolean isTyreLongInvalid() {
        return hasFlag(TYRE_LONG_INVALID);
    }

    //低电
    public boolean isLowPower() {
        return hasFlag(LOW_POWER);
    }

    //短时低功耗
    public boolean isTyreShortInvalid() {
        return hasFlag(TYRE_SHORT_INVALID);
    }

    /**
     * Any alarm flag; short invalid alone is not an alarm.
     */
    public boolean isAbnormal() {
        return isSlowLeak() || isFastLeak() || isTpAbnormal() || isLowAp() || isHightAp()
                || isTyreLongInvalid() || isLowPower();
    }

    /**
     * No sensor at this position: an empty or all-zero sensor id.
     */
    public boolean isClearMask() {
        if (TextUtils.isEmpty(sensorId)) {
            return true;
        }
        String digits = sensorId.startsWith("0x") ? sensorId.substring(2) : sensorId;
        return digits.replace("0", "").length() == 0;
    }

    /**
     * The fault text for the title: position, then each alarm, e.g. "LF: Fast leak, Low power  ".
     * Empty when nothing is abnormal.
     */
    public String getStateDescri(Context context) {
        ArrayList<String> faults = new ArrayList<>();
        if (isSlowLeak()) {
            faults.add(context.getString(R.string.descri_slow_leak));
        }
        if (isFastLeak()) {
            faults.add(context.getString(R.string.descri_fast_leak));
        }
        if (isTpAbnormal()) {
            faults.add(context.getString(R.string.descri_tp_high));
        }
        if (isLowAp()) {
            faults.add(context.getString(R.string.descri_low_ap));
        }
        if (isHightAp()) {
            faults.add(context.getString(R.string.descri_high_ap));
        }
        if (isTyreLongInvalid()) {
            faults.add(context.getString(R.string.descri_tyre_lost));
        }
        if (isLowPower()) {
            faults.add(context.getString(R.string.descri_low_power));
        }
        if (faults.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        switch (position) {
            case 1:
                builder.append(context.getString(R.string.descri_tyre_rf)).append(": ");
                break;
            case 2:
                builder.append(context.getString(R.string.descri_tyre_lf)).append(": ");
                break;
            case 3:
                builder.append(context.getString(R.string.descri_tyre_rb)).append(": ");
                break;
            case 4:
                builder.append(context.getString(R.string.descri_tyre_lb)).append(": ");
                break;
            default:
                break;
        }
        builder.append(TextUtils.join(", ", faults)).append("  ");
        return builder.toString();
    }

    @Override
    public String toString() {
        return "TyreInfoBean{" +
                "position=" + position +
                ", sensorId='" + sensorId + '\'' +
                ", airValue=" + airValue +
                ", airPressure='" + airPressure + '\'' +
                ", temperature='" + temperature + '\'' +
                ", state=0x" + Integer.toHexString(state & 0xFF) +
                ", airValueDistortCount=" + airValueDistortCount +
                ", temperatureValueDistortCount=" + temperatureValueDistortCount +
                '}';
    }
}
