package mate.steel.com.t620.core;

/**
 * Command code words.
 */
public interface CommandCodes {
    /**
     * Codes are one or two bytes long. E and F share a first byte and differ only in the second.
     */
    byte[] commandCodeA = {0x61, 0x00};
    byte[] commandCodeB = {0x63, 0x00};
    byte[] commandCodeC = {0x62, 0x00};
    byte[] commandCodeD = {0x65, 0x00};
    byte[] commandCodeE = {0x66, 0x00};
    byte[] commandCodeF = {0x66, (byte) 0xFF};
    byte[] commandCodeG = {0x67, 0x00};
    byte[] commandCodeH = {0x68, 0x0F};
    byte[] commandCodeI = {0x70, 0};
    byte[] commandCodeJ = {113};
    byte[] commandCodeK = {0x68};
    byte[] commandCodeL = {0x11};

    /**
     * Names the device code uses; each is the same array as one letter code above.
     */
    byte[] STATUS = commandCodeA;
    byte[] READ_TYRE = commandCodeB;
    byte[] ALARM = commandCodeC;
    byte[] REFRESH = commandCodeD;
    byte[] SETTINGS = commandCodeE;
    byte[] DEVICE_INFO = commandCodeG;
    byte[] deviceInfoCommand = commandCodeG;
    byte[] CALIBRATE = commandCodeH;
    byte[] TYRE_LIST = commandCodeI;
    byte[] SYNC = commandCodeK;
    byte[] HANDSHAKE = commandCodeL;
}
