/*
 * Callback that reports USB connection changes as one boolean: connected or not.
 */
package mate.steel.com.t620.usb;

/**
 *  这里只监听usb连接状态
 */
public interface ConnectionStateListener {
    void onConnectionChanged(boolean connected);
}
