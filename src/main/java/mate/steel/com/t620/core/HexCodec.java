package mate.steel.com.t620.core;

import android.text.TextUtils;

/**
 * Hex text without separators (upper case, two digits a byte) and big-endian numbers, for the
 * location frames. HexUtils is for logs: its text has spaces.
 */
public class HexCodec {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * {0x0A, 0xFF} gives "0AFF"; null or empty gives "".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * "0AFF" gives {0x0A, 0xFF}; "" gives an empty array. Case does not matter.
     */
    public static byte[] fromHex(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The text's bytes as hex, e.g. "YING" gives "59494E47".
     */
    public static String stringToHex(String value) {
        return toHex(value.getBytes());
    }

    /**
     * Eight bytes, big-endian.
     */
    public static byte[] toBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Four bytes, big-endian.
     */
    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Four bytes, big-endian, as hex: 1 gives "00000001".
     */
    public static String intToHex(int value) {
        return toHex(toBytes(value));
    }

    /**
     * Reads up to eight hex digits as an unsigned number: "1011" gives 4113; "" gives 0.
     */
    public static int hexToInt(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return 0;
        }
        return (int) Long.parseLong(hex, 16);
    }
}
