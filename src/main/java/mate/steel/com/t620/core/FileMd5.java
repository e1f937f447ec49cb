/*
 * Computes a file's MD5 digest as bytes or, through CommonUtils.bytesToHex, as a string. The file
 * is read in 256 KiB chunks, and each chunk is passed through CommonUtils.bytesToHexBytes before
 * the digest is updated, so the digest covers that converted output, not the raw bytes.
 */
package mate.steel.com.t620.core;

import com.blankj.utilcode.util.CloseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {
        public static String getFileMd5(File file){
            return CommonUtils.bytesToHex(computeMd5(file),false);
        }

        public static byte[] computeMd5(File file) {
            // A null or missing file, an unavailable algorithm or a read error all return null
            // instead of throwing.
            if (file == null||!file.exists()) {
                return null;
            }
            FileInputStream in=null;

            try {
                in=new FileInputStream(file);
                MessageDigest digester = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[256*1024];
                byte[] temp;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if(len == buffer.length) {
                        temp = CommonUtils.bytesToHexBytes(buffer, true);
                        digester.update(temp);
                    } else {
                        // A short final read is copied into an array of exactly len bytes, so
                        // bytes left over from the previous chunk are not digested.
                        temp = new byte[len];
                        System.arraycopy(buffer, 0, temp, 0, len);
                        temp = CommonUtils.bytesToHexBytes(temp, true);
                        digester.update(temp);
                    }
                }
                return digester.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }finally {
                CloseUtils.closeIO(in);
            }
        }


}
