/*
 * Hashes text with MD5 and returns the digest as a hex string; null input gives null.
 */
package mate.steel.com.t620.network.request;

import com.blankj.utilcode.util.ConvertUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * An unknown algorithm prints its stack trace and returns null.
     */
    private static byte[] digest(byte[] data, String algorithm) {
        byte[] digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(data);
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        // Text is encoded with the platform default charset, and the 16-byte digest becomes 32 hex
        // characters.
        return ConvertUtils.bytes2HexString(digest(text.getBytes(), "MD5"));
    }
}
