package mate.steel.com.t620.usb.driver;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * A serial driver over one USB device. The line parameters come in FTDI SET_DATA form: data bits
 * 5 to 8; stop bits 0 = one, 2048 = one and a half, 4096 = two; parity 0 none, 256 odd, 512 even,
 * 768 mark, 1024 space.
 */
public abstract class UsbDriver {
    /**
     * Sent to ask the user for permission when configure finds the device without it.
     */
    protected PendingIntent permissionIntent;

    public UsbDriver() {
    }

    /**
     * True for a device one of the drivers can serve (CDC-ACM or FTDI).
     */
    public static boolean isSupported(UsbDevice device) {
        return CdcAcmDriver.isSupported(device) || FtdiDriver.isSupported(device);
    }

    public void attachPermissionIntent(PendingIntent permissionIntent) {
        this.permissionIntent = permissionIntent;
    }

    /**
     * Finds the device, opens it and sets the line. Without permission it asks for it with the
     * attached intent and returns false; the caller tries again once permission is granted.
     */
    public abstract boolean configure(int baud, int dataBits, int stopBits, int parity);

    public abstract boolean isOpen();

    public abstract boolean close();

    /**
     * @return the number of bytes written, >= 0
     */
    public abstract int write(byte[] data) throws IOException;

    /**
     * @param timeoutMillis a negative value takes the driver's default
     * @return the number of bytes written, >= 0
     */
    public abstract int writeWithTimeout(byte[] data, int timeoutMillis) throws IOException;

    /**
     * Copies the bytes received so far into buffer without waiting for more.
     *
     * @return the count copied (0 when nothing came), or -1 when the device is not open
     */
    public abstract int read(byte[] buffer) throws IOException;
}
