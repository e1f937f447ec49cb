/*
 * Turns a response body string into a typed value.
 */
package mate.steel.com.t620.network;

public interface Parser<T> {
    T parse(String json);
}
