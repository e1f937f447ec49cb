/*
 * Receives the result of a request: either the failure with its exception or the response text,
 * each with a status code.
 */
package mate.steel.com.t620.network;

public interface ResponseListener {


    void onError(Exception e, int errorStatusCode);

    void onResponse(String data, int errorStatusCode);
}
