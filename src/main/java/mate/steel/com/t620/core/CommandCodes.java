package mate.steel.com.t620.core;

/**
 * Command code words.
 */
public interface CommandCodes {
    /**
     * Codes are one or two bytes long. SETTINGS and F share a first byte and differ only in the
     * second.
     */
    byte[] STATUS = {0x61, 0x00};
    byte[] READ_TYRE = {0x63, 0x00};
    byte[] ALARM = {0x62, 0x00};
    byte[] REFRESH = {0x65, 0x00};
    byte[] SETTINGS = {0x66, 0x00};
    byte[] commandCodeF = {0x66, (byte) 0xFF};
    byte[] DEVICE_INFO = {0x67, 0x00};
    byte[] CALIBRATE = {0x68, 0x0F};
    byte[] TYRE_LIST = {0x70, 0};
    byte[] commandCodeJ = {113};
    byte[] SYNC = {0x68};
    byte[] HANDSHAKE = {0x11};
}
