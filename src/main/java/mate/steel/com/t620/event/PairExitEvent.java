/*
 * Empty class with no fields; only its type carries meaning.
 */
package mate.steel.com.t620.event;

public class PairExitEvent {
}
