/*
 * Turns bytes into lowercase, zero-padded, two-digit hex text.
 */
package mate.steel.com.t620.core;

public class HexUtils {
    private static final String TAG = "HexUtils";
    //byte转十六进制
    public static String toHex(byte b) {
        String hex = Integer.toHexString(b & 0xff);
        return hex.length() < 2 ? "0" + hex : hex;
    }

    //byte[]转十六进制
    public static String bytesToHexString(byte[] bytes) {
        // Null yields an empty string. {0x0A, (byte) 0xFF} yields "0a ff ", with every pair
        // followed by a space, the last one too.
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte theByte : bytes)
                sb.append(toHex(theByte)).append(" ");
        }
        return sb.toString();
    }

}
