/*
 * Holds one enabled flag, set by the constructor and read-only afterwards.
 */
package mate.steel.com.t620.event;

public class StateFlag {
    private boolean enabled = false;

    public StateFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
}
