/*
 * Generic one-method callback that receives a single result value; the USB requests post Boolean
 * results to it.
 */
package mate.steel.com.t620.usb;

public interface ResultCallback<T> {
    void onResult(T result);
}
