/*
 * Inspects one chunk of raw bytes read from the port and answers whether it is accepted.
 */
package mate.steel.com.t620.usb;

public interface PacketFilter {
    boolean accept(byte[] bytes);
}
