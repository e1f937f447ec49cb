/*
 * A HashMap keyed by tyre position that keeps two 4-bit masks in step with its entries.
 * slowLeakStatus has a bit set for each position 1–4 whose state has low two bits equal to 2.
 * otherStatus has a bit set when any of the state's upper six bits are set. put, remove and clear
 * update the masks, and onlyHasSlowLeak reads them.
 */
package mate.steel.com.t620.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * int是胎的position
 */
public class TyreInfoCollection<K extends Integer, V extends TyreInfoBean> extends HashMap<Integer, TyreInfoBean> implements Serializable {
    private static final long serialVersionUID = 7247714666080613254L;
    //状态值
    private byte slowLeakStatus = 0;
    //其它报警状态值
    private byte otherStatus = 0;


    /**
     * Positions outside 1–4 leave both masks unchanged; position 3 maps to bit 2, value 4.
     */
    private void updateSlowLeakStatus(int position, boolean slowLeakStatus, byte state) {
        if (position > 4 || position < 1)
            return;
        //置1
        if (slowLeakStatus) {
            this.slowLeakStatus |= (1 << (position - 1));
        } else {
            this.slowLeakStatus &= ~(1 << (position - 1));
        }
        //其它报警状态置1
        if ((state & 0xFC) != 0) {
            otherStatus |= (1 << (position - 1));
        } else {
            otherStatus &= ~(1 << (position - 1));
        }
    }

    public boolean onlyHasSlowLeak() {
        // Only bits 0–3 are ever set, so the byte is positive whenever some slow-leak bit is set.
        // For example, a slow leak on tyre 2 alone gives 2 and 0, so the result is true.
        if (slowLeakStatus > 0 && otherStatus == 0)
            return true;
        else
            return false;
    }

    /**
     * 这里只是对单个value做操作
     *
     * @param key   轮胎位置
     */
    @Override
    public TyreInfoBean put(Integer key, TyreInfoBean value) {
        if (value != null) {
            byte state = value.getState();
            // 低两位为2表示慢泄
            updateSlowLeakStatus(value.getPosition(), (state & 3) == 2, value.getState());
        } else {
            // Putting null clears both bits for key.
            updateSlowLeakStatus(key, false, (byte) 0);
        }

        return super.put(key, value);
    }

    /**
     * Typed here so that a raw TyreInfoCollection also gives a TyreInfoBean.
     */
    @Override
    public TyreInfoBean get(Object key) {
        return super.get(key);
    }

    @Override
    public TyreInfoBean remove(Object key) {

        TyreInfoBean value = super.remove(key);


        if (value != null) {
            // Bits are cleared by the removed bean's position; a key that held null leaves the
            // masks unchanged.
            updateSlowLeakStatus(value.getPosition(), false, (byte) 0);
        }

        return value;
    }


    @Override
    public void clear() {

        super.clear();

        // No entries remain, so both masks start again from zero.
        slowLeakStatus = 0;
        otherStatus = 0;

    }
}
