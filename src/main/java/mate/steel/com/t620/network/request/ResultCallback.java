/*
 * Receives the outcome of a response handler; execute is called for transport errors and passes
 * them to onFailure unless a subclass overrides it.
 */
package mate.steel.com.t620.network.request;

public abstract class ResultCallback<T> {
    public abstract void onFailure(ResponseHandler<T> handler);

    public abstract void onSuccess(ResponseHandler<T> handler);

    public void execute(ResponseHandler<T> handler) {
        onFailure(handler);
    }
}
