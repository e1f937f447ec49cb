/*
 * One-method callback that receives a byte array, such as a packet.
 */
package mate.steel.com.t620.packet;

public interface ByteCallback {
    void onBytes(byte[] bytes);
}
