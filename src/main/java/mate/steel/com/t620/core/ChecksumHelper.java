package mate.steel.com.t620.core;

/**
 * The two checksum bytes that close a location frame.
 */
public class ChecksumHelper {

    /**
     * The sum of all bytes (each read unsigned), kept to 16 bits, big-endian.
     */
    public static byte[] checksum(byte[] data) {
        int sum = 0;
        if (data != null) {
            for (byte b : data) {
                sum += b & 0xff;
            }
        }
        return new byte[]{(byte) ((sum >> 8) & 0xff), (byte) (sum & 0xff)};
    }
}
