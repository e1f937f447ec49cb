/*
 * Handles unencrypted responses: the data field is used directly as the body, and msg becomes the
 * error message before the shared parsing.
 */
package mate.steel.com.t620.network.request;

import mate.steel.com.t620.network.Parser;

public class PlainResponseHandler<T> extends ResponseHandler<T> {
    public PlainResponseHandler(Parser<T> parser) {
        this.parser = parser;
    }

    @Override
    protected void parseData() {
        errorMessage = (String) message;
        super.parseData();
    }

    @Override
    protected String getBody() {
        // The data field must be a JSON string or absent; an object or array comes back from Gson
        // as another type and the cast throws.
        return (String) rawData;
    }
}
