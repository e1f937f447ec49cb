/*
 * Wraps two concrete serial drivers behind one UsbDriver and chooses between them only when
 * configure is called. configure refuses while a driver is open, scans the attached devices, then
 * selects or reuses the matching driver. It gives that driver a fresh one-shot permission
 * PendingIntent and forwards the line settings. Every other call is a null-checked pass-through to
 * whichever driver was last selected.
 */
package mate.steel.com.t620.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.HashMap;

import mate.steel.com.t620.usb.driver.CdcAcmDriver;
import mate.steel.com.t620.usb.driver.FtdiDriver;
import mate.steel.com.t620.usb.driver.UsbDriver;

/**
 * Picks a CDC-ACM or FTDI driver for an attached device and forwards every UsbDriver call to it.
 * Instances are cached by class, so switching back reuses the earlier one. With no driver
 * selected, write and read return -1 and close returns false.
 */
public class DriverSelector extends UsbDriver {
    private UsbManager usbManager;
    private Context context;
    private UsbDriver selectedDriver;
    private HashMap<String, UsbDriver> driverCache = new HashMap<>();

    public DriverSelector(Context context, UsbManager usbManager) {
        this.context = context;
        this.usbManager = usbManager;
    }

    /**
     * Check if device is supported.
     *
     * @param device Device.
     * @return True if device supported.
     */
    public static boolean isSupported(UsbDevice device) {
        // Checks one device only and does not change the selection.
        return CdcAcmDriver.isSupported(device) || FtdiDriver.isSupported(device);
    }

    @Override
    public void attachPermissionIntent(PendingIntent permissionIntent) {
        // With no driver selected yet, the intent is dropped, since nothing exists to hold it.
        if (selectedDriver == null) {
            return;
        }
        selectedDriver.attachPermissionIntent(permissionIntent);
    }

    /**
     * 创建关联usb授权的intent，
     * 请求码是动态的
     *
     * @param requestCode 请求码
     * @return result
     */
    private PendingIntent createPermissionIntent(int requestCode) {
        // FLAG_ONE_SHOT: each intent works once and configure builds a new one.
        return PendingIntent.getBroadcast(context, requestCode,
                new Intent(UsbFt232Connection.ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
    }

    @Override
    public boolean configure(int baud, int dataBits, int stopBits, int parity) {
        // A driver must be closed before it can be configured again.
        if (isOpen()) return false;
        // The result of selectDriver is ignored. When no supported device is found, a driver
        // chosen by an earlier call stays selected and is configured.
        selectDriver();
        if (selectedDriver == null) return false;
        // 创建intent，主要用Broadcast 来发送数据，来处理 usb授权
        PendingIntent permissionIntent = createPermissionIntent((int) (100 * Math.random()));
        selectedDriver.attachPermissionIntent(permissionIntent);
        return selectedDriver.configure(baud, dataBits, stopBits, parity);
    }

    /**
     * Takes the first device, in the map's iteration order, that either driver supports, and
     * checks CDC-ACM before FTDI for each device. The current driver is kept when it already has
     * the matching class. Otherwise the cached instance for that class is used, or a new one is
     * created and stored under the class's simple name. Returns false on a null device list or
     * when no device matches.
     */
    private boolean selectDriver() {
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        if (usbDeviceList == null) {
            return false;
        }
        for (UsbDevice device : usbDeviceList.values()) {
            if (CdcAcmDriver.isSupported(device)) {
                if (!(selectedDriver instanceof CdcAcmDriver)) {
                    selectedDriver = driverCache.get(CdcAcmDriver.class.getSimpleName());
                    if (selectedDriver == null) {
                        selectedDriver = new CdcAcmDriver(usbManager);
                        driverCache.put(CdcAcmDriver.class.getSimpleName(), selectedDriver);
                    }
                }
                return true;
            }
            if (FtdiDriver.isSupported(device)) {
                if (!(selectedDriver instanceof FtdiDriver)) {
                    selectedDriver = driverCache.get(FtdiDriver.class.getSimpleName());
                    if (selectedDriver == null) {
                        selectedDriver = new FtdiDriver(usbManager);
                        driverCache.put(FtdiDriver.class.getSimpleName(), selectedDriver);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        if (selectedDriver == null) return false;
        return selectedDriver.isOpen();
    }

    @Override
    public int write(byte[] data) throws IOException {
        if (selectedDriver == null) return -1;
        return selectedDriver.write(data);
    }

    @Override
    public int writeWithTimeout(byte[] data, int timeoutMillis) throws IOException {
        if (selectedDriver == null) return -1;
        return selectedDriver.writeWithTimeout(data, timeoutMillis);
    }

    @Override
    public int read(byte[] data) throws IOException {
        if (selectedDriver == null) return -1;
        return selectedDriver.read(data);
    }

    @Override
    public boolean close() {
        if (selectedDriver == null) return false;
        return selectedDriver.close();
    }
}
