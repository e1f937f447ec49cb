package mate.steel.com.t620.network.request;

import com.blankj.utilcode.util.ConvertUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static byte[] digest(byte[] paramArrayByte, String paramString) {
        byte[] arrayOfByte = null;
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance(paramString);
            localMessageDigest.update(paramArrayByte);
            arrayOfByte = localMessageDigest.digest();
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            localNoSuchAlgorithmException.printStackTrace();
        }
        return arrayOfByte;
    }

    public static String md5(String paramString) {
        if (paramString == null) {
            return null;
        }
        return ConvertUtils.bytes2HexString(digest(paramString.getBytes(), "MD5"));
    }
}
