/*
 * Pairs a tyre position with an alarm kind. The nested AlarmType enum gives each kind a numeric
 * code from 0 to 6.
 */
package mate.steel.com.t620.bean;

public class TireAlarmBean {
    private int tirePosition;
    private AlarmType alarmType;

    public TireAlarmBean() {
    }

    public TireAlarmBean(int tirePosition, AlarmType alarmType) {
        this.tirePosition = tirePosition;
        this.alarmType = alarmType;
    }

    public int getTirePosition() {
        return tirePosition;
    }

    public void setTirePosition(int tirePosition) {
        this.tirePosition = tirePosition;
    }

    public AlarmType getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(AlarmType alarmType) {
        this.alarmType = alarmType;
    }

    //报警类型

    public enum AlarmType {
        SlowLeak(0), //慢泄
        FastLeak(1), //快泄
        TpHight(2),
        AirLow(3), //气压过低
        AirHight(4),//气压过高
        TyreLose(5),//丢胎
        LowPower(6);//没电
        private int type;

        AlarmType(int newType) {
            type = newType;
        }

        public int getType() {
            return type;
        }

        /**
         * Each enum constant is one shared instance, so setType changes its code for every user of
         * that constant.
         */
        public void setType(int type) {
            this.type = type;
        }
    }


}
