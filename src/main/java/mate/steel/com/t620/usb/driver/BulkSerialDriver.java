/*
 * Opens the first device a subclass accepts, one at a time: configure finds it, asks for
 * permission if needed, opens it, lets the subclass claim interfaces and set the line, then starts
 * the read thread. Once open, further configure calls only resend the line parameters. The read
 * thread and read() share the received buffer under its own lock, while write, read and isOpen
 * read connection without the driver lock. close tears everything down in a fixed order and is
 * also the cleanup path for a failed open.
 */
package mate.steel.com.t620.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * What the FTDI and CDC-ACM drivers share: finding and opening the device, the bulk endpoints,
 * writes with bulkTransfer on the OUT endpoint, and a read thread that keeps one UsbRequest of
 * one packet (the IN endpoint's max packet size) queued on the IN endpoint and collects what
 * arrives, so read() only takes what is already there.
 */
abstract class BulkSerialDriver extends UsbDriver {
    private static final String TAG = "BulkSerialDriver";
    static final int DEFAULT_TIMEOUT = 1000;
    /**
     * Longer writes are split: 40000 bytes go out as 16384, 16384 and 7232.
     */
    private static final int MAX_BULK_LENGTH = 16384;

    protected final UsbManager usbManager;
    /**
     * close clears this first, so unlocked read, write and isOpen calls see the device as closed
     * from then on.
     */
    protected volatile UsbDeviceConnection connection;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;
    protected int readPacketSize = 64;
    private final List<UsbInterface> claimedInterfaces = new ArrayList<>();
    /**
     * Filled by the read thread through unpack and drained by read; every access holds its
     * monitor.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private UsbRequest readRequest;
    private Thread readThread;
    private volatile boolean reading;

    BulkSerialDriver(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * True for a device this driver serves.
     */
    abstract boolean accepts(UsbDevice device);

    /**
     * Claims the interfaces it needs (with claim) and sets readEndpoint and writeEndpoint.
     */
    abstract boolean openInterfaces(UsbDevice device);

    /**
     * Sends the line parameters to the open device.
     */
    abstract boolean setLine(int baud, int dataBits, int stopBits, int parity);

    /**
     * Appends the data bytes of one finished IN transfer to out.
     */
    void unpack(byte[] data, int length, ByteArrayOutputStream out) {
        // Runs on the read thread with the received lock held.
        out.write(data, 0, length);
    }

    final boolean claim(UsbInterface usbInterface) {
        // The force flag detaches a kernel driver bound to the interface; only claimed interfaces
        // are released in close.
        if (connection.claimInterface(usbInterface, true)) {
            claimedInterfaces.add(usbInterface);
            return true;
        }
        return false;
    }

    final void findBulkEndpoints(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                // The first bulk IN and first bulk OUT endpoint win, and endpoints already set are
                // kept; close resets both to null.
                if (readEndpoint == null) {
                    readEndpoint = endpoint;
                }
            } else if (writeEndpoint == null) {
                writeEndpoint = endpoint;
            }
        }
    }

    private UsbDevice findDevice() {
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return null;
        }
        // The first accepted device in the manager's list is used, even if several are attached.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (accepts(device)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean configure(int baud, int dataBits, int stopBits, int parity) {
        // An open device is not reopened; only the line parameters are sent again.
        if (connection != null) {
            return setLine(baud, dataBits, stopBits, parity);
        }
        UsbDevice device = findDevice();
        if (device == null) {
            return false;
        }
        // Returns false without opening; configure must be called again once permission is
        // granted.
        if (!usbManager.hasPermission(device)) {
            // 请求usb权限，授权后由广播通知重新连接
            if (permissionIntent != null) {
                usbManager.requestPermission(device, permissionIntent);
            }
            return false;
        }
        connection = usbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        // Any step that fails after openDevice goes through close, which releases claimed
        // interfaces and the connection.
        if (openInterfaces(device) && readEndpoint != null && writeEndpoint != null
                && setLine(baud, dataBits, stopBits, parity) && startReading()) {
            return true;
        }
        Log.w(TAG, "could not open " + device.getDeviceName());
        close();
        return false;
    }

    private boolean startReading() {
        final UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) {
            return false;
        }
        synchronized (received) {
            // Drops bytes left from an earlier session.
            received.reset();
        }
        // An endpoint reporting a size of 0 falls back to 64 bytes per request.
        readPacketSize = readEndpoint.getMaxPacketSize() > 0 ? readEndpoint.getMaxPacketSize() : 64;
        final int packetSize = readPacketSize;
        // The thread keeps its own references, so close clearing the fields does not change what
        // it waits on.
        final UsbDeviceConnection usbConnection = connection;
        readRequest = request;
        reading = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(packetSize);
                while (reading) {
                    buffer.clear();
                    UsbRequest done = null;
                    try {
                        if (request.queue(buffer, packetSize)) {
                            // requestWait blocks until a request on this connection completes, or
                            // fails once the connection is closed.
                            done = usbConnection.requestWait();
                        }
                    } catch (Exception e) {
                        // closed while waiting
                        done = null;
                    }
                    // After close, whatever requestWait returned is discarded.
                    if (!reading) {
                        break;
                    }
                    if (done == request) {
                        // The completed request leaves the buffer position at the number of bytes
                        // received.
                        int count = buffer.position();
                        if (count > 0) {
                            synchronized (received) {
                                unpack(buffer.array(), count, received);
                            }
                        }
                    } else {
                        try {
                            // A failed queue or wait pauses 20 ms so the loop does not spin.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }, "UsbDriverReadThread");
        // A daemon thread does not keep the process alive.
        readThread.setDaemon(true);
        readThread.start();
        return true;
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public synchronized boolean close() {
        UsbDeviceConnection usbConnection = connection;
        if (usbConnection == null) {
            return false;
        }
        connection = null;
        // The read thread checks this flag after each wait and stops.
        reading = false;
        UsbRequest request = readRequest;
        readRequest = null;
        if (request != null) {
            request.cancel();
        }
        for (UsbInterface usbInterface : claimedInterfaces) {
            usbConnection.releaseInterface(usbInterface);
        }
        claimedInterfaces.clear();
        usbConnection.close();
        // the read thread leaves requestWait once the connection is closed; the request is
        // released after it
        if (readThread != null) {
            try {
                // Waits at most 200 ms for the read thread before the request is released.
                readThread.join(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            readThread = null;
        }
        if (request != null) {
            request.close();
        }
        readEndpoint = null;
        writeEndpoint = null;
        return true;
    }

    @Override
    public int write(byte[] data) throws IOException {
        return writeWithTimeout(data, DEFAULT_TIMEOUT);
    }

    @Override
    public int writeWithTimeout(byte[] data, int timeoutMillis) throws IOException {
        UsbDeviceConnection usbConnection = connection;
        UsbEndpoint endpoint = writeEndpoint;
        if (usbConnection == null || endpoint == null) {
            throw new IOException("device not open");
        }
        // A negative timeout means 1000 ms; zero is passed through to bulkTransfer as is.
        int timeout = timeoutMillis < 0 ? DEFAULT_TIMEOUT : timeoutMillis;
        int offset = 0;
        while (offset < data.length) {
            int length = Math.min(data.length - offset, MAX_BULK_LENGTH);
            int written = usbConnection.bulkTransfer(endpoint, data, offset, length, timeout);
            if (written <= 0) {
                // Bytes sent before the failure stay sent; the message reports how many.
                throw new IOException("bulk write failed after " + offset + " of " + data.length + " bytes");
            }
            offset += written;
        }
        return offset;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Never blocks: -1 means closed, 0 means nothing has arrived yet.
        if (connection == null) {
            return -1;
        }
        synchronized (received) {
            int count = Math.min(received.size(), buffer.length);
            if (count <= 0) {
                return 0;
            }
            // Takes the oldest bytes and keeps the rest in order: with 100 buffered and a 64-byte
            // buffer, 64 are returned and 36 wait for the next call.
            byte[] all = received.toByteArray();
            System.arraycopy(all, 0, buffer, 0, count);
            received.reset();
            received.write(all, count, all.length - count);
            return count;
        }
    }
}
