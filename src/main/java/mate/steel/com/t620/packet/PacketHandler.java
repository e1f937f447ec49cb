/*
 * Decides per packet whether it is accepted; canPost defaults to true.
 */
package mate.steel.com.t620.packet;

public abstract class PacketHandler {

    public abstract boolean handlePacket(byte[] packet);

    public boolean canPost() {
        return true;
    }
}
