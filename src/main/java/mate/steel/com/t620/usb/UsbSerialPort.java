/*
 * Wraps a USB serial session so callers can open, read, write and close a device. The constructor
 * builds a UsbFt232Connection, which registers its USB broadcast receiver, and passes it default
 * line settings through a Bundle. open checks and applies those settings, write spaces calls by
 * writeDelay and hands each payload to the callback, and read returns what the driver delivers.
 * release unregisters the receiver, which listens for attach, detach and permission broadcasts
 * until then.
 */
package mate.steel.com.t620.usb;

import android.content.Context;
import android.os.Bundle;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.transport.Session;
import mate.steel.com.t620.transport.StateListener;

public class UsbSerialPort {
    private Session connection;
    private int writeDelay = 0;
    /**
     * Starts at -1, so the first write finds a large gap and never sleeps.
     */
    private long lastWriteTime = -1;
    private ResultCallback<byte[]> callback;

    /**
     * Line settings are stored only as defaults here (9600 baud, 8 data bits, 1 stop bit, parity
     * 0). The keys must match the ones configure reads, or its defaults apply.
     */
    public UsbSerialPort(Context context, String action,
                         StateListener listener, ConnectionStateListener permissionListener, boolean autoReconnect) {
        connection = new UsbFt232Connection(
                context, action, listener, permissionListener, autoReconnect);

        Bundle state = new Bundle();
        state.putInt("UsbFT232Connecttion.EXTRA_INIT_BAUDRATE", 9600);
        state.putInt("UsbFT232Connecttion.EXTRA_INIT_DATA_BIT", 8);
        state.putInt("UsbFT232Connecttion.EXTRA_INIT_STOP_BIT", 1);
        state.putInt("UsbFT232Connecttion.EXTRA_INIT_PARITY", 0);
        connection.configure(state);
    }

    void setListener(StateListener listener) {
        connection.setListener(listener);
    }

    public void setCallback(ResultCallback<byte[]> callback) {
        this.callback = callback;
    }

    protected byte[] read() {
        return connection.read(null);
    }

    protected synchronized boolean write(byte[] bytes) {
        try {
            if (writeDelay > 0) {
                long cur = System.currentTimeMillis();
                long del = cur - lastWriteTime;
                // Example: with writeDelay 50 and the last write 20 ms ago, del is 20 and the
                // thread sleeps 30 ms.
                if (del < writeDelay) {
                    try {
                        Thread.sleep(writeDelay - del);
                    } catch (InterruptedException e) {
                        // An interrupt is swallowed and the write goes ahead early.
                        e.printStackTrace();
                    }
                }
            }

            // The time is taken before the write, so spacing runs from the start of one write to
            // the start of the next.
            lastWriteTime = System.currentTimeMillis();
            boolean result = connection.writeBytes(bytes);
            AppLogger.debug("write = " + CommonUtils.bytesToHex(bytes, true) + "\nresult = " + result);

            // The callback gets the payload even when result is false.
            if (callback != null) {
                callback.onResult(bytes);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean open() {
        // If the driver is already open, it is left as is. Otherwise the connection's open
        // validates and applies the stored line settings.
        if (isOpen()) {
            return true;
        }
        return connection.open();
    }

    /**
     * close connection
     */
    public boolean close() {
        if (connection == null) return false;

        // The session closes the driver, fires onDisconnected and returns true.
        return connection.close();
    }

    public boolean isOpen() {
        return connection.isOpen();
    }

    public void release() {
        //disconnect
        if (connection == null) return;

        // A second call returns at once, because the session drops its context after
        // unregistering.
        connection.disconnect();
    }
}
