package mate.steel.com.t620.transport;

/**
 * Forwards each callback to the wrapped listener. With a null delegate every callback does
 * nothing, so callers need no null checks.
 */
public class StateListenerDelegate implements StateListener {
    private StateListener delegate;

    public StateListenerDelegate(StateListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onConnected() {
        if (delegate != null) {
            delegate.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        if (delegate != null) {
            delegate.onDisconnected();
        }
    }

    @Override
    public void onError() {
        if (delegate != null) {
            delegate.onError();
        }
    }

    @Override
    public void onTimeout() {
        if (delegate != null) {
            delegate.onTimeout();
        }
    }
}
