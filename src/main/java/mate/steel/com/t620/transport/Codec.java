package mate.steel.com.t620.transport;

import java.io.IOException;

public interface Codec {
    byte[] read(byte[] values);

    /**
     * Declares IOException, so every caller must handle a failed write.
     */
    boolean writeBytes(byte[] values) throws IOException;
}
