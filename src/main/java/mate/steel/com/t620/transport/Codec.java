package mate.steel.com.t620.transport;

import java.io.IOException;

public interface Codec {
    byte[] encode(byte[] values);

    /**
     * Declares IOException, so every caller must handle a failed decode.
     */
    boolean decode(byte[] values) throws IOException;
}
