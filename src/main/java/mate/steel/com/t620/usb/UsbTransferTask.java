/*
 * Timed request holding a payload, a Boolean result callback and a chainable packet filter.
 */
package mate.steel.com.t620.usb;

public class UsbTransferTask extends TimedRequest {
    ResultCallback<Boolean> callback;
    PacketFilter listener;
    byte[] payload;

    public UsbTransferTask setListener(PacketFilter listener) {
        this.listener = listener;
        return this;
    }
}
