/*
 * Encrypts and decrypts strings with AES in CBC mode without cipher padding, filling inputs out to
 * a whole block with zero bytes by hand and carrying the ciphertext as Base64 text. encrypt pads
 * the plaintext but uses the key and IV bytes as given, while decrypt pads the key and IV and
 * trims the decrypted text to drop the zero fill. Any failure prints its stack trace and yields
 * null from encrypt or an empty string from decrypt.
 */
package mate.steel.com.t620.network;

import android.util.Base64;

import com.blankj.utilcode.util.EncodeUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String encrypt(String str, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            byte[] dataBytes = str.getBytes();
            int plaintextLength = dataBytes.length;
            // NoPadding accepts only whole blocks, so the length is rounded up; with a 16-byte
            // block a 20-byte plaintext becomes 20 + (16 - 4) = 32 bytes, and a 32-byte one stays
            // at 32.
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            // The bytes past the copied text keep the zero value of a new array, which is the fill
            // decrypt later trims off.
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            // Key and IV bytes are not padded here, so the key must be 16, 24 or 32 bytes and the
            // IV 16 bytes, or init throws and null is returned.
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            byte[] encrypted = cipher.doFinal(plaintext);
            return EncodeUtils.base64Encode2String(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key doubles as the IV, matching how the response side decrypts.
     */
    public static String encrypt(String str, String key) {
        return encrypt(str, key, key);
    }

    public static String decrypt(String str, String key, String iv) {
        try {
            // "算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            int blockSize = cipher.getBlockSize();

            // For example, a 10-byte key becomes 16 bytes, of which the last six are zero.
            byte[] keyPadded = padToBlockSize(key, blockSize);

            byte[] ivPadded = padToBlockSize(iv, blockSize);

            SecretKeySpec keyspec = new SecretKeySpec(keyPadded, "AES");

            IvParameterSpec ivspec = new IvParameterSpec(ivPadded);

            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            byte[] decoded = Base64.decode(str, 0);
            byte[] original = cipher.doFinal(decoded);

            // trim strips trailing characters at or below space, which removes the zero fill and
            // also any real trailing whitespace.
            return new String(original).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the string's bytes in the platform default charset, extended with zeros to the next
     * multiple of blockSize; lengths already on a boundary are unchanged, and an empty string
     * gives an empty array.
     */
    public static byte[] padToBlockSize(String dataString, int blockSize) {
        byte[] dataBytes = dataString.getBytes();

        int plaintextLength = dataBytes.length;
        if (plaintextLength % blockSize != 0) {
            plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
        }

        byte[] paddedData = new byte[plaintextLength];
        System.arraycopy(dataBytes, 0, paddedData, 0, dataBytes.length);
        return paddedData;
    }
}
