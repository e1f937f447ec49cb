package mate.steel.com.t620.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

/**
 * FTDI serial chips (FT232R and the like, vendor 0x0403), first interface. The line is set with
 * FTDI's vendor requests; every IN packet starts with two modem status bytes, which are dropped.
 */
public class FtdiDriver extends BulkSerialDriver {
    public static final int VENDOR_FTDI = 0x0403;

    private static final int REQTYPE_HOST_TO_DEVICE = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int SIO_RESET_SIO = 0;
    private static final int MODEM_STATUS_LENGTH = 2;
    /**
     * Sub-divisor codes for 0/8 .. 7/8 of the baud rate divisor.
     */
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    public FtdiDriver(UsbManager usbManager) {
        super(usbManager);
    }

    public static boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_FTDI;
    }

    @Override
    boolean accepts(UsbDevice device) {
        return isSupported(device);
    }

    @Override
    boolean openInterfaces(UsbDevice device) {
        if (device.getInterfaceCount() < 1) {
            return false;
        }
        UsbInterface usbInterface = device.getInterface(0);
        if (!claim(usbInterface)) {
            return false;
        }
        findBulkEndpoints(usbInterface);
        return controlOut(SIO_RESET, SIO_RESET_SIO, 0);
    }

    /**
     * @param stopBits 0 one, 2048 one and a half, 4096 two
     * @param parity   0 none, 256 odd, 512 even, 768 mark, 1024 space
     */
    @Override
    boolean setLine(int baud, int dataBits, int stopBits, int parity) {
        if (baud <= 0) {
            return false;
        }
        int divisor = baudDivisor(baud);
        return controlOut(SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16)
                && controlOut(SIO_SET_DATA, dataBits | parity | stopBits, 0);
    }

    /**
     * The divisor of the 3 MHz base clock in eighths: 14 integer bits and a 3-bit fraction code
     * from bit 14 on. 9600 baud gives 312.5, sent as 0x4138.
     */
    static int baudDivisor(int baud) {
        int eighths = (3000000 * 8 + baud / 2) / baud;
        if (eighths <= 8) {
            return 0;
        }
        if (eighths <= 12) {
            return 1;
        }
        return (eighths >> 3) | (FRACTION_CODES[eighths & 7] << 14);
    }

    private boolean controlOut(int request, int value, int index) {
        return connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, DEFAULT_TIMEOUT) >= 0;
    }

    @Override
    void unpack(byte[] data, int length, ByteArrayOutputStream out) {
        for (int start = 0; start < length; start += readPacketSize) {
            int end = Math.min(start + readPacketSize, length);
            int from = start + MODEM_STATUS_LENGTH;
            if (end > from) {
                out.write(data, from, end - from);
            }
        }
    }
}
