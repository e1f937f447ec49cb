/*
 * Package-private hook through which a TimedRequest tells its queue that its timeout fired.
 */
package mate.steel.com.t620.usb;

interface TimeoutListener {
    void onTimeout(TimedRequest request);
}
