/*
 * Request holding bytes to write and a callback for the Boolean outcome.
 */
package mate.steel.com.t620.usb;

public class UsbWriteTask extends Request {
    ResultCallback<Boolean> callback;
    byte[] data;
}
