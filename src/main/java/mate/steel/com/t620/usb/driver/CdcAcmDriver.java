package mate.steel.com.t620.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB CDC-ACM serial devices: a communication interface (class 2, or a device of class 2) and a
 * data interface (class 10) whose bulk endpoints carry the bytes. The line is set with
 * SET_LINE_CODING on the communication interface.
 */
public class CdcAcmDriver extends BulkSerialDriver {
    private static final int REQTYPE_CLASS_INTERFACE = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;

    private int controlIndex = 0;

    public CdcAcmDriver(UsbManager usbManager) {
        super(usbManager);
    }

    public static boolean isSupported(UsbDevice device) {
        if (device == null) {
            return false;
        }
        boolean comm = device.getDeviceClass() == UsbConstants.USB_CLASS_COMM;
        boolean data = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_COMM) {
                comm = true;
            } else if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                data = true;
            }
        }
        return comm && data;
    }

    @Override
    boolean accepts(UsbDevice device) {
        return isSupported(device);
    }

    @Override
    boolean openInterfaces(UsbDevice device) {
        UsbInterface control = null;
        UsbInterface data = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                control = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) {
                data = usbInterface;
            }
        }
        if (data == null) {
            return false;
        }
        controlIndex = control != null ? control.getId() : 0;
        if (control != null && !claim(control)) {
            return false;
        }
        if (!claim(data)) {
            return false;
        }
        findBulkEndpoints(data);
        return true;
    }

    /**
     * Turns the FTDI-style parameters into the 7-byte line coding: dwDTERate (little endian),
     * bCharFormat (0 one stop bit, 1 one and a half, 2 two), bParityType (0 none, 1 odd, 2 even,
     * 3 mark, 4 space), bDataBits. DTR and RTS are raised after it.
     */
    @Override
    boolean setLine(int baud, int dataBits, int stopBits, int parity) {
        byte charFormat;
        switch (stopBits) {
            case 4096:
                charFormat = 2;
                break;
            case 2048:
                charFormat = 1;
                break;
            default:
                charFormat = 0;
                break;
        }
        byte[] lineCoding = {
                (byte) (baud & 0xFF), (byte) ((baud >> 8) & 0xFF), (byte) ((baud >> 16) & 0xFF), (byte) ((baud >> 24) & 0xFF),
                charFormat, (byte) ((parity >> 8) & 0x07), (byte) dataBits};
        if (connection.controlTransfer(REQTYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, controlIndex,
                lineCoding, lineCoding.length, DEFAULT_TIMEOUT) < 0) {
            return false;
        }
        // some devices send nothing until DTR is up; a device that refuses it still works
        connection.controlTransfer(REQTYPE_CLASS_INTERFACE, SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, controlIndex,
                null, 0, DEFAULT_TIMEOUT);
        return true;
    }
}
