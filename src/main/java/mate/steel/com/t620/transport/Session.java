package mate.steel.com.t620.transport;

import android.os.Bundle;

/**
 * Extends Codec, so every session also reads and writes byte arrays.
 */
public interface Session2 extends Codec {
    boolean send(Object[] values);

    boolean write(Object[] values);

    boolean isConnected();

    void disconnect();

    void setListener(StateListener listener);

    void saveState(Bundle outState);
}
