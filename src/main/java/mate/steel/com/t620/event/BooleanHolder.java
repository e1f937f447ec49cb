/*
 * Wraps one boolean fixed at construction and read through getValue.
 */
package mate.steel.com.t620.event;

public class BooleanHolder {
    private boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
