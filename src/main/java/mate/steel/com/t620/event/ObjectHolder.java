/*
 * Wraps one object of any type, set once and read through getValue.
 */
package mate.steel.com.t620.event;

public class ObjectHolder {
    private Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
