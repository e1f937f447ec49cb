/*
 * Handles responses whose data field holds URL-escaped Base64 ciphertext. getBody restores the
 * Base64 characters and decrypts with the key used as both key and IV, and parseData copies msg
 * into the error message before the shared parsing.
 */
package mate.steel.com.t620.network.request;

import mate.steel.com.t620.network.AesCipher;
import mate.steel.com.t620.network.Parser;
import mate.steel.com.t620.network.UrlEscape;

public class AesResponseHandler<T> extends ResponseHandler<T> {
    protected String key;

    public AesResponseHandler(String key, Parser<T> parser) {
        this.key = key;
        this.parser = parser;
    }

    @Override
    protected void parseData() {
        // The cast needs msg to be a JSON string or absent; Gson gives a number or object as
        // another type, and the cast then throws.
        errorMessage = (String) message;
        super.parseData();
    }

    @Override
    protected String getBody() {
        String base64 = UrlEscape.unescapeUrl((String) rawData);
        return AesCipher.decrypt(base64, key, key);
    }
}
