package mate.steel.com.t620.core;

/**
 * Stay-time levels: how long the main screen stays in front after a USB start. [0..4] are the
 * labels shown and stored, [5] is the stored value for "forever".
 */
public class TimeLevels {
    public static final String[] LEVELS = {"5s", "10s", "30s", "60s", "120s", "-1"};
}
