/*
 * Forwards each connection-state callback to a wrapped listener and does nothing when that
 * listener is null, so a caller needs no null checks.
 */
package mate.steel.com.t620.transport;

public class StateListenerDelegate implements StateListener {
    /**
     * Set once in the constructor; null is allowed and turns every callback into a no-op.
     */
    private StateListener delegate;

    public StateListenerDelegate(StateListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onConnecting() {
        if (delegate != null) {
            delegate.onConnecting();
        }
    }

    @Override
    public void onConnected() {
        if (delegate != null) {
            delegate.onConnected();
        }
    }

    @Override
    public void onConnectFailed() {
        if (delegate != null) {
            delegate.onConnectFailed();
        }
    }

    @Override
    public void onDisconnected() {
        if (delegate != null) {
            delegate.onDisconnected();
        }
    }
}
