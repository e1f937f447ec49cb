/*
 * Joins string parts into a buffer, hashes the buffer into a signature on sign, and exposes the
 * first 16 characters of that signature.
 */
package mate.steel.com.t620.network.request;

public class SignBuilder {
    private String buffer = "";
    private String signature = "";

    public SignBuilder append(String param) {
        buffer += param;
        return this;
    }

    public String sign() {
        signature = md5Prefix(buffer);
        return signature;
    }

    /**
     * sign must have run first; before that the signature is empty and substring throws.
     */
    String getSignaturePrefix() {
        return signature.substring(0, 16);
    }

    private static String md5Prefix(String text) {
        if (text == null) {
            return "";
        }
        // The signature is the MD5 of the first 15 hex characters of the MD5 of the joined parts.
        return Md5Utils.md5(Md5Utils.md5(text).substring(0, 15));
    }
}
