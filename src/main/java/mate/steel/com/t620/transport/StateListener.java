/*
 * Callbacks for connection state: connecting, connected, disconnected and failed.
 */
package mate.steel.com.t620.transport;

public interface StateListener {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onConnectFailed();
}
