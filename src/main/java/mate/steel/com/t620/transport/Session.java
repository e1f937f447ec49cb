package mate.steel.com.t620.transport;

import android.os.Bundle;

/**
 * Extends Codec, so every session also reads and writes byte arrays.
 */
public interface Session extends Codec {
    boolean isOpen();

    boolean close();

    boolean open();

    void disconnect();

    void setListener(StateListener listener);

    void configure(Bundle settings);
}
