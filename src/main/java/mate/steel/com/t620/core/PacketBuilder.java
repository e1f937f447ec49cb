/*
 * Frames a payload as three fixed header bytes, a total-length byte, the payload and a one-byte
 * checksum; null input gives null.
 */
package mate.steel.com.t620.core;

public class PacketBuilder {
    public static byte[] buildFrame(byte[] data) {
        if (data == null) return null;
        int dataLength = data.length;
        byte[] packet = new byte[dataLength + 5];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) 0x41;
        packet[2] = (byte) 0xA1;
        packet[3] = (byte) packet.length;

        // The checksum is the sum of all earlier bytes, truncated to a byte. Payload {0x61, 0x00}
        // gives length 7, a sum of 500 and checksum 0xF4.
        byte checksum = (byte) (packet[0] + packet[1] + packet[2] + packet[3]);

        for (int i = 0; i < dataLength; i++) {
            if (i + 4 >= packet.length) {
                break;
            }

            packet[i + 4] = data[i];

            //checksum add
            checksum += data[i];
        }

        //checksum
        packet[packet.length - 1] = checksum;

        return packet;
    }
}
