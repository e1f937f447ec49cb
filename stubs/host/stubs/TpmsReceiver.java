// Stand-in for the TPMS receiver, a device (the box on the head unit's USB port that hears the tyre
// sensors), plugged in through Robolectric's USB shadows as an FTDI FT232 device (0403:6001). It
// reads the frames the app sends and answers each command from its own state, which whoever starts
// it (a run, a test) sets. It stands in for hardware; it is not a defect.
// Use: UsbHook is installed by robolectric.properties (shadows=); set the state, attach(), then
// let the app open the device as usual; detach() unplugs it.
package stubs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import mate.steel.com.t620.bean.TyreInfoBean;

import static org.robolectric.Shadows.shadowOf;

public class TpmsReceiver {
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static volatile TpmsReceiver plugged;

    /**
     * Robolectric's UsbManager shadow, which also hands the plugged receiver the connection the
     * app opens on it.
     */
    @Implements(UsbManager.class)
    public static class UsbHook extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            TpmsReceiver receiver = plugged;
            if (receiver != null && device != null && DEVICE_NAME.equals(device.getDeviceName())) {
                receiver.connection = connection;
            }
            return connection;
        }
    }

    /**
     * One tyre, or a sensor waiting to be learned, as the receiver holds it.
     */
    public static final class Tyre {
        public final int position;
        /** "0x" and six lowercase hex digits, as the app shows it */
        public final String sensorId;
        public final double bar;
        public final int celsius;
        /** TyreInfoBean's state byte */
        public final int state;

        Tyre(int position, String sensorIdHex6, double bar, int celsius, int state) {
            String hex = sensorIdHex6.startsWith("0x") ? sensorIdHex6.substring(2) : sensorIdHex6;
            this.position = position;
            this.sensorId = String.format("0x%06x", Integer.parseInt(hex, 16) & 0xFFFFFF);
            this.bar = bar;
            this.celsius = celsius;
            this.state = state & 0xFF;
        }

        /** the raw pressure, bar / 0.025 in 10 bits */
        int raw() {
            return (int) Math.max(0, Math.min(1023, Math.round(bar / 0.025)));
        }

        /** the 8-byte pack: position, id (3), raw pressure (2), degrees C + 50, state */
        int[] pack() {
            int id = Integer.parseInt(sensorId.substring(2), 16);
            return new int[]{position, id >> 16, id >> 8, id, raw() >> 8 & 3, raw(), Math.max(0, Math.min(255, celsius + 50)), state};
        }

        Tyre at(int newPosition) {
            return new Tyre(newPosition, sensorId, bar, celsius, state);
        }

        @Override
        public String toString() {
            return position + ":" + sensorId + " " + bar + " bar " + celsius + " C state 0x" + Integer.toHexString(state);
        }
    }

    private final UsbDevice device = ftdiDevice();
    private final TreeMap<Integer, Tyre> tyres = new TreeMap<>();
    private final TreeMap<Integer, Tyre> waiting = new TreeMap<>();
    /** until set: the app's reset values, 3.3 bar, 1.7 bar, 80 C */
    private int maxTenthsBar = 33, minTenthsBar = 17, maxCelsius = 80;
    private String sn = "", hardwareVersion = "", softwareVersion = "", productionTime = "";
    /** 0x0F learning all, 1..4 learning that position, -1 not learning */
    private int learning = -1;
    private volatile boolean answering = true;
    private volatile Thread server;
    private volatile UsbDeviceConnection connection;
    private final AtomicInteger alarms = new AtomicInteger();
    private final AtomicInteger handshakes = new AtomicInteger();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final ConcurrentLinkedQueue<byte[]> outbox = new ConcurrentLinkedQueue<>();

    /**
     * Plugs the receiver in with permission granted, broadcasts USB_DEVICE_ATTACHED as the system
     * does, and serves the connection the app then opens on it.
     */
    public void attach() {
        Application app = RuntimeEnvironment.getApplication();
        Object usb = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
        if (!(usb instanceof UsbHook)) {
            throw new IllegalStateException("TpmsReceiver needs its UsbHook shadow installed");
        }
        TpmsReceiver old = plugged;
        if (old != null) {
            old.server = null;
        }
        plugged = this;
        connection = null;
        server = new Thread(this::serve, "TpmsReceiver");
        server.setDaemon(true);
        server.start();
        ((UsbHook) usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * Unplugs it: removes the device, broadcasts USB_DEVICE_DETACHED and stops serving.
     */
    public void detach() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        server = null;
        connection = null;
        if (plugged == this) {
            plugged = null;
        }
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** True once the app has opened the device since the last attach. */
    public boolean isOpenedByApp() {
        return connection != null;
    }

    private static UsbDevice ftdiDevice() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "FT232R UART", 0xFF, 0xFF, 0xFF);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FT232R", 0x80, 45);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(DEVICE_NAME, 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
                new UsbConfiguration[]{configuration}, "TPMS0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "TPMS0001";
                    }
                });
    }

    /** A position: 1 right front, 2 left front, 3 right rear, 4 left rear; state built from TyreInfoBean's masks. */
    public synchronized void setTyre(int position, String sensorIdHex6, double bar, int celsius, int state) {
        tyres.put(position, new Tyre(position, sensorIdHex6, bar, celsius, state));
    }

    public synchronized void removeTyre(int position) {
        tyres.remove(position);
    }

    public synchronized Map<Integer, Tyre> getTyres() {
        return new TreeMap<>(tyres);
    }

    public synchronized void setSettings(int maxTenthsBar, int minTenthsBar, int maxCelsius) {
        this.maxTenthsBar = maxTenthsBar;
        this.minTenthsBar = minTenthsBar;
        this.maxCelsius = maxCelsius;
    }

    /** {max tenths of bar, min tenths of bar, max degrees C} */
    public synchronized int[] getSettings() {
        return new int[]{maxTenthsBar, minTenthsBar, maxCelsius};
    }

    /**
     * As DeviceInfo reads them: sn up to 32 hex digits (not ending in F), versions "X.YY" with hex
     * fields (e.g. "1.02"), production time up to 18 decimal digits (e.g. "20231105"); "" is absent.
     */
    public synchronized void setDeviceInfo(String sn, String hardwareVersion, String softwareVersion, String productionTime) {
        this.sn = sn;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
        this.productionTime = productionTime;
    }

    /**
     * False: frames are still read, listed and counted, but the state stays and nothing is sent,
     * pushes included, as a receiver that stops answering.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * Presents a sensor for learning at a position. A learn command answers with it, at once if
     * one is already pending (until stop {68}); learned, it becomes that position's tyre, its
     * state from the receiver's limits.
     */
    public synchronized void waitToLearn(int position, String sensorIdHex6, double bar, int celsius) {
        waiting.put(position, new Tyre(position, sensorIdHex6, bar, celsius, stateFor(bar, celsius)));
        if (learning == 0x0F || learning == position) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            answerLearning(out);
            outbox.add(out.toByteArray());
        }
    }

    /** The state byte the receiver gives a reading against its limits. */
    public synchronized int stateFor(double bar, int celsius) {
        int raw = new Tyre(0, "000000", bar, celsius, 0).raw();
        return (raw < minTenthsBar * 4 ? TyreInfoBean.LOW_AP : 0) | (raw > maxTenthsBar * 4 ? TyreInfoBean.HIGHT_AP : 0)
                | (celsius > maxCelsius ? TyreInfoBean.TP_ABNORMAL : 0);
    }

    /** Sends that tyre unasked (63 + pack), as when its sensor reports; dropped while the app has no connection open. */
    public synchronized void pushTyre(int position) {
        Tyre tyre = tyres.get(position);
        if (tyre == null) {
            throw new IllegalStateException("no tyre at " + position);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(out, cat(new int[]{0x63}, tyre.pack()));
        outbox.add(out.toByteArray());
    }

    /** Sends these bytes unasked, as line noise would come; dropped while the app has no connection open. */
    public void pushBytes(int... bytes) {
        byte[] raw = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            raw[i] = (byte) bytes[i];
        }
        outbox.add(raw);
    }

    public int getAlarmCount() {
        return alarms.get();
    }

    public int getHandshakeCount() {
        return handshakes.get();
    }

    /** The data bytes of every frame received with a good checksum, in hex, e.g. "63 00". */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    private void serve() {
        Object served = null;
        byte[] pending = new byte[0];
        while (server == Thread.currentThread()) {
            try {
                UsbDeviceConnection current = connection;
                // the pipe the app writes to; Robolectric makes it when the app claims the interface
                InputStream fromApp = current == null ? null : (InputStream) field(shadowOf(current), "outgoingDataPipedInputStream");
                if (fromApp != served) {
                    served = fromApp;
                    pending = new byte[0];
                }
                int available = fromApp == null ? 0 : fromApp.available();
                if (available > 0) {
                    byte[] all = Arrays.copyOf(pending, pending.length + available);
                    int count = fromApp.read(all, pending.length, available);
                    pending = readFrames(Arrays.copyOf(all, pending.length + count), current);
                }
                boolean pushed = !outbox.isEmpty();
                for (byte[] push = outbox.poll(); push != null; push = outbox.poll()) {
                    send(answering ? current : null, push);
                }
                if (available <= 0 && !pushed) {
                    LockSupport.parkNanos(2000000);
                }
            } catch (Exception e) {
                // the app is opening or closing the port: try again
                LockSupport.parkNanos(10000000);
            }
        }
    }

    /** Takes each whole frame (AA 41 A1 LEN data SUM) with a good sum, answers it, and returns the rest. */
    private byte[] readFrames(byte[] all, UsbDeviceConnection current) {
        int i = 0;
        while (i + 4 <= all.length) {
            int length = all[i + 3] & 0xFF;
            if (all[i] != (byte) 0xAA || all[i + 1] != 0x41 || all[i + 2] != (byte) 0xA1 || length < 6) {
                i++;
                continue;
            }
            if (i + length > all.length) {
                break;
            }
            byte sum = 0;
            for (int k = i; k < i + length - 1; k++) {
                sum += all[k];
            }
            if (sum != all[i + length - 1]) {
                i++;
                continue;
            }
            byte[] data = Arrays.copyOfRange(all, i + 4, i + length - 1);
            i += length;
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(hex.length() > 0 ? " " : "").append(String.format("%02x", b));
            }
            commands.add(hex.toString());
            if (data[0] == 0x62) {
                alarms.incrementAndGet();
            } else if (data[0] == 0x11) {
                handshakes.incrementAndGet();
            }
            if (answering) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                answer(data, out);
                send(current, out.toByteArray());
            }
        }
        return Arrays.copyOfRange(all, i, all.length);
    }

    private synchronized void answer(byte[] data, ByteArrayOutputStream out) {
        int code = data[0] & 0xFF;
        int n = data.length;
        int sub = n > 1 ? data[1] & 0xFF : -1;
        if (code == 0x61 || code == 0x11) { // status, handshake
            frame(out, code, 0x00);
        } else if (code == 0x62) { // alarm
            frame(out, 0x62, 0xAA);
        } else if (code == 0x63 && n == 2 && sub == 0) { // tyre list: header with the count, then one frame per tyre
            frame(out, 0x63, 0x00, tyres.size());
            for (Tyre tyre : tyres.values()) {
                frame(out, cat(new int[]{0x63, 0x00}, tyre.pack()));
            }
        } else if (code == 0x63 && n == 2) { // one tyre {63 pos}
            Tyre tyre = tyres.get(sub);
            frame(out, tyre == null ? new int[]{0x63, 0xFF} : cat(new int[]{0x63}, tyre.pack()));
        } else if (code == 0x65) { // refresh: each tyre as the frame it pushes for a sensor report
            for (Tyre tyre : tyres.values()) {
                frame(out, cat(new int[]{0x63}, tyre.pack()));
            }
        } else if (code == 0x66 && n == 2 && sub == 0) { // settings read
            frame(out, 0x66, 0x00, maxTenthsBar, minTenthsBar, maxTenthsBar, minTenthsBar, 0, 0, 0, 0, 0, 0, maxCelsius + 50);
        } else if (code == 0x66 && n == 13 && sub == 0) { // settings write {66 00 max min max min 0*6 tp+50}
            maxTenthsBar = data[2] & 0xFF;
            minTenthsBar = data[3] & 0xFF;
            maxCelsius = (data[12] & 0xFF) - 50;
            frame(out, 0x66, 0xAA);
        } else if (code == 0x67) { // device info: 67 AA, software version, production time, sn, hardware version
            frame(out, cat(cat(new int[]{0x67, 0xAA}, version(softwareVersion)),
                    cat(cat(digits(productionTime, 10), digits(sn, 16)), version(hardwareVersion))));
        } else if (code == 0x68 && n == 1) { // stop learning
            learning = -1;
            frame(out, 0x68, 0xFF);
        } else if (code == 0x68 && n == 2) { // learn all {68 0F}, learn one {68 pos}
            learning = sub;
            frame(out, 0x68, 0xAA);
            answerLearning(out);
        } else if (code == 0x69 && n == 3) { // swap {69 p1 p2}
            Tyre first = tyres.remove(sub);
            Tyre second = tyres.remove(data[2] & 0xFF);
            if (first != null) {
                tyres.put(data[2] & 0xFF, first.at(data[2] & 0xFF));
            }
            if (second != null) {
                tyres.put(sub, second.at(sub));
            }
            frame(out, 0x69, 0xAA);
        }
    }

    /** Answers the pending learn command with the waiting sensors it covers; nothing if none. */
    private void answerLearning(ByteArrayOutputStream out) {
        if (learning == 0x0F && !waiting.isEmpty()) {
            frame(out, 0x68, 0x0F, waiting.size());
            for (Tyre sensor : waiting.values()) {
                frame(out, cat(new int[]{0x68, 0x0F}, sensor.pack()));
                tyres.put(sensor.position, sensor);
            }
            waiting.clear();
            learning = -1;
        } else if (learning > 0 && learning != 0x0F && waiting.containsKey(learning)) {
            Tyre sensor = waiting.remove(learning);
            frame(out, cat(new int[]{0x68}, sensor.pack()));
            tyres.put(sensor.position, sensor);
            learning = -1;
        }
    }

    /**
     * Writes the bytes as FTDI IN packets of 64 (01 60, up to 62 bytes, zero padding: Robolectric
     * ends a read only on a whole packet), then wakes the app's reader, else it waits up to 1 s.
     */
    private static void send(UsbDeviceConnection current, byte[] bytes) {
        if (current == null || bytes.length == 0) {
            return;
        }
        try {
            ShadowUsbDeviceConnection shadow = shadowOf(current);
            for (int offset = 0; offset < bytes.length; offset += 62) {
                byte[] packet = new byte[64];
                packet[0] = 0x01;
                packet[1] = 0x60;
                System.arraycopy(bytes, offset, packet, 2, Math.min(62, bytes.length - offset));
                shadow.writeIncomingData(packet);
            }
            ((OutputStream) field(field(field(shadow, "dataListener"), "this$0"), "incomingDataPipedOutputStream")).flush();
        } catch (Exception e) {
            // nobody reads the port (no read queued yet, or closed): the bytes are lost
        }
    }

    /** AA A1 41 LEN data SUM: LEN counts the whole frame, SUM is the low byte of the sum of all bytes before it. */
    private static void frame(ByteArrayOutputStream out, int... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xA1;
        frame[2] = 0x41;
        frame[3] = (byte) frame.length;
        for (int i = 0; i < frame.length - 1; i++) {
            frame[i] = i < 4 ? frame[i] : (byte) data[i - 4];
            frame[frame.length - 1] += frame[i];
        }
        out.write(frame, 0, frame.length);
    }

    private static int[] cat(int[] head, int[] tail) {
        int[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /** "X.YY" as two bytes printed in hex; "" is absent (FF FF) */
    private static int[] version(String version) {
        if (version.isEmpty()) {
            return new int[]{0xFF, 0xFF};
        }
        String[] parts = version.split("\\.");
        return new int[]{Integer.parseInt(parts[0], 16), parts.length > 1 ? Integer.parseInt(parts[1], 16) : 0};
    }

    /** digits two to a byte, an odd last one padded with F, then FF to the size */
    private static int[] digits(String text, int size) {
        int[] bytes = new int[size];
        Arrays.fill(bytes, 0xFF);
        String padded = text.length() % 2 == 0 ? text : text + "F";
        for (int i = 0; i < size && 2 * i + 1 < padded.length(); i++) {
            bytes[i] = Integer.parseInt(padded.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
