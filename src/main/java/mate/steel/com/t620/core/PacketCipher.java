package mate.steel.com.t620.core;

/**
 * Payload cipher of the location frames: each byte XORed with the key, the key repeated over
 * the data. The output is as long as the input; an empty key leaves the data as it is.
 */
public class PacketCipher {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return xor(data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return xor(data, key);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        if (data == null) {
            return null;
        }
        byte[] result = data.clone();
        if (key == null || key.length == 0) {
            return result;
        }
        for (int i = 0; i < result.length; i++) {
            result[i] ^= key[i % key.length];
        }
        return result;
    }
}
