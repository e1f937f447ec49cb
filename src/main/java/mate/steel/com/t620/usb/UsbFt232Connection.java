package mate.steel.com.t620.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import mate.steel.com.t620.transport.Session;
import mate.steel.com.t620.transport.StateListener;
import mate.steel.com.t620.usb.driver.CdcAcmDriver;
import mate.steel.com.t620.usb.driver.FtdiDriver;
import mate.steel.com.t620.usb.driver.UsbDriver;

/**
 * Registers a USB broadcast receiver on the application context when constructed; disconnect
 * unregisters it.
 */
class UsbFt232Connection implements Session {
    /**
     * broadcast action for the USB permission result; replaced by the "action" constructor param when given
     */
    public static String ACTION_USB_PERMISSION = UsbFt232Connection.class.getName() + ".UsbFT232Connecttion." + "ACTION_USB_PERMISSION";
    /**
     * tag for log
     */
    private static final String TAG = UsbFt232Connection.class.getSimpleName();
    private final ConnectionStateListener permissionListener;
    /**
     * Baudrate
     */
    private int baudRate = 9600;
    /**
     * Data bits, between 5 and 8
     */
    private int dataBits = 8;
    /**
     * Parity
     */
    private int parity = 0;
    /**
     * Stop bits
     */
    private int stopBits = 1;
    /**
     * One reused buffer, so a single read returns at most 1024 bytes.
     */
    private byte[] readBuffer = new byte[1024];
    private byte[] emptyBytes = new byte[0];
    private UsbDriver driver;
    /**
     * auto reconnect
     */
    private final boolean autoReconnect;
    private StateListener listener;
    private Context context;

    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //broadcast check device plug in
                usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // On attach, it reconnects only when autoReconnect is set and the driver is not
                // already open.
                if (driver != null && UsbDriver.isSupported(usbDevice)) {
                    // auto connect if need
                    if (autoReconnect) {
                        if (!isOpen())
                            open();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                //broadcast check device plug out
                usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (driver != null && UsbDriver.isSupported(usbDevice)) {
                    // On detach, it closes only an open driver, which also fires onDisconnected on
                    // the listener.
                    if (isOpen()) {
                        AppLogger.log(">>>>>>>>>>>USB断开<<<<<<<<<<<");
                        close();
                    }
                }
            } else if (UsbFt232Connection.ACTION_USB_PERMISSION.equals(action)) {
                //broadcast check permission
                synchronized (this) {
                    usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // If permission is granted but the extra holds no device, no callback
                        // fires. A denial always reports false.
                        if (usbDevice != null) {
                            if (permissionListener != null)
                                permissionListener.onConnectionChanged(true);
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + usbDevice);
                        if (permissionListener != null)
                            permissionListener.onConnectionChanged(false);
                    }
                }
            }
        }
    };

    /**
     * create connection
     *
     * @param context            context
     * @param action             if action != null , will use custom
     * @param permissionListener listener for receive permission
     * @param listener           transport state listener
     * @param autoReconnect      true: auto reconnect
     */
    public UsbFt232Connection(Context context, String action, StateListener listener,
                              ConnectionStateListener permissionListener, boolean autoReconnect) {
        this.listener = listener;
        this.permissionListener = permissionListener;
        this.autoReconnect = autoReconnect;
        this.context = context.getApplicationContext();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.driver = new DriverSelector(this.context, manager);
        // The action must be set before the filter is built so the filter and receiver use the
        // same action.
        if (action != null)
            ACTION_USB_PERMISSION = action;

        //register broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        this.context.registerReceiver(usbReceiver, filter);
    }

    @Override
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void configure(Bundle args) {
        // A null bundle keeps the current settings. Missing keys fall back to 9600, 8, 1 and 0.
        if (args == null) return;

        int baudrate = args.getInt("UsbFT232Connecttion.EXTRA_INIT_BAUDRATE", 9600);
        int databit = args.getInt("UsbFT232Connecttion.EXTRA_INIT_DATA_BIT", 8);
        int stopbit = args.getInt("UsbFT232Connecttion.EXTRA_INIT_STOP_BIT", 1);
        int parity = args.getInt("UsbFT232Connecttion.EXTRA_INIT_PARITY", 0);
        configure(baudrate, databit, stopbit, parity);
    }

    /**
     * set params
     *
     * @param baudRate  baudRate
     * @param dataBits  between 5 and 8
     * @param stopBits  Stop bits
     * @param parity    Parity
     */
    public final void configure(int baudRate, int dataBits, int stopBits, int parity) {
        // Values are only stored here; they are checked and applied to the driver on the next
        // open.
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    /**
     * Returns false at the first unsupported value. It also rewrites stopBits in place, so a later
     * configure with stop bits 1 or 2 must be validated again.
     */
    private final boolean validateParams() {
        switch (baudRate) {
            case 4800:
            case 9600:
            case 19200:
            case 38400:
            case 57600:
            case 115200:
            case 230400:
                break;
            default:
                Log.e(TAG, ">>>>>>>>>>>mBaudrate is wrong");
                return false;
        }

        switch (dataBits) {
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            default:
                Log.e(TAG, ">>>>>>>>>>>mDataBits is wrong");
                return false;
        }

        // stop-bit counts 1 and 2 are mapped to the driver values 0 and 4096
        switch (stopBits) {
            // Already-mapped values pass unchanged, so validating twice gives the same result.
            case 0:
            case 4096:
                break;

            case 1:
                stopBits = 0;
                break;

            case 2:
                stopBits = 4096;
                break;

            default:
                Log.e(TAG, ">>>>>>>>>>>mStopBits is wrong");
                return false;
        }

        // Parity is accepted only as 0, 256 or 512.
        switch (parity) {
            case 0:
                break;

            case 256:
                break;

            case 512:
                break;

            default:
                Log.e(TAG, ">>>>>>>>>>>mParity is wrong");
                return false;
        }

        return true;
    }

    @Override
    public final byte[] read(byte[] args) {
        // Returns null on a missing driver or a failed read, and an empty array for a negative
        // count. Otherwise it returns a copy of exactly readCount bytes; a count of 5 gives a
        // 5-byte array.
        if (driver == null) return null;
        // read
        Arrays.fill(readBuffer, (byte) 0);
        int readCount = -1;
        try {
            readCount = driver.read(this.readBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (readCount >= 0) {
            byte[] buf = new byte[readCount];
            for (int i = 0; i < readCount; i++) {
                buf[i] = readBuffer[i];
            }
            return buf;
        }
        return emptyBytes;
    }

    @Override
    public final boolean writeBytes(byte[] bytes) throws IOException {
        if (bytes == null || driver == null) {
            // This path is also taken when there is no driver.
            Log.e(TAG, ">>>>write data fail because data is null<<<<");
            return false;
        }
        // Any non-negative count, including 0, counts as success.
        if (driver.writeWithTimeout(bytes, -1) >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public final synchronized boolean open() {
        if (listener != null) {
            listener.onConnecting();
        }
        // The driver (a DriverSelector over these two types) gets range-checked values, with stop
        // bits mapped to the driver's form.
        if (driver instanceof DriverSelector || driver instanceof FtdiDriver || driver instanceof CdcAcmDriver) {
            if (!validateParams()) {
                if (listener != null) {
                    listener.onConnectFailed();
                }
                return false;
            }
        }
        // A missing driver or a refused configuration reports onConnectFailed and returns false.
        if (driver != null && driver.configure(baudRate, dataBits, stopBits, parity)) {
            if (listener != null) {
                listener.onConnected();
            }
            return true;
        } else {
            if (listener != null) {
                listener.onConnectFailed();
            }
            return false;
        }
    }

    @Override
    public final boolean close() {
        // Closes the driver and fires onDisconnected; it always returns true.
        if (driver != null) {
            driver.close();
        }
        if (listener != null) {
            listener.onDisconnected();
        }
        return true;
    }

    @Override
    public final boolean isOpen() {
        if (driver == null) {
            return false;
        }
        // True only when a driver exists and reports itself open.
        return driver.isOpen();
    }

    @Override
    public final void disconnect() {
        if (context == null) return;

        // Android throws IllegalArgumentException if a receiver is unregistered twice, so the
        // context is dropped and a later call returns at once.
        context.unregisterReceiver(usbReceiver);
        context = null;
    }
}
