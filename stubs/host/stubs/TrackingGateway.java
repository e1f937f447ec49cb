// Stand-in for the tracking gateway (gateway.yingyan.baidu.com:8300), a server that can't be had:
// a TCP server on 127.0.0.1:8300 (the hosts file points the name here) that reads the frames as
// LocationPacket builds them, answers each login, and keeps the locations it received for whoever
// started it to read. Not a defect.
// A frame from the app: FF "YING", length (2; the bytes after FF "YING"), device id (4, the send
// time), type (2), version (1), payload, the device id again (4), checksum (2; the byte sum of all
// before it). The payload's cipher key is empty, so it is read as sent.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackingGateway {
    public static final int PORT = 8300;
    private static final byte[] MAGIC = {(byte) 0xFF, 'Y', 'I', 'N', 'G'};
    private static final int LOGIN = 0x0011, LOCATION = 0x0009, LOGIN_REPLY = 0x1011;

    /** One location frame as received. */
    public static final class Location {
        /** the SN its connection logged in with */
        public final String sn;
        /** 1/10000 minute, as sent; 0 without GPS */
        public final int latitude, longitude;
        /** the cell's lac and cid; -1 without cell */
        public final int lac, cid;
        /** seconds since the epoch, the fix's time as sent */
        public final long time;

        Location(String sn, int latitude, int longitude, int lac, int cid, long time) {
            this.sn = sn;
            this.latitude = latitude;
            this.longitude = longitude;
            this.lac = lac;
            this.cid = cid;
            this.time = time;
        }

        public double latitudeDegrees() {
            return latitude / 600000.0;
        }

        public double longitudeDegrees() {
            return longitude / 600000.0;
        }
    }

    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> logins = new ArrayList<>();
    private final List<Location> locations = new ArrayList<>();

    /** Listens at once; stop() closes it and its connections. */
    public TrackingGateway() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread accepting = new Thread(this::accept, "TrackingGateway");
        accepting.setDaemon(true);
        accepting.start();
    }

    /** The SNs of the logins, in order. */
    public synchronized List<String> getLogins() {
        return new ArrayList<>(logins);
    }

    public synchronized List<Location> getLocations() {
        return new ArrayList<>(locations);
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                Thread serving = new Thread(() -> serve(client), "TrackingGateway-client");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        String sn = "";
        byte[] pending = new byte[0];
        byte[] chunk = new byte[1024];
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int count;
            while ((count = in.read(chunk)) != -1) {
                pending = Arrays.copyOf(pending, pending.length + count);
                System.arraycopy(chunk, 0, pending, pending.length - count, count);
                int end;
                while (pending.length > 0 && (end = frameEnd(pending)) != 0) {
                    if (end > 0) {
                        sn = handle(Arrays.copyOf(pending, end), sn, out);
                    }
                    pending = Arrays.copyOfRange(pending, Math.abs(end), pending.length);
                }
            }
        } catch (IOException e) {
            // the app or stop() closed it
        }
    }

    /**
     * The length of the whole frame at the buffer's start; 0 while incomplete, -1 when no frame
     * starts there or its checksum is wrong.
     */
    private static int frameEnd(byte[] buffer) {
        for (int i = 0; i < Math.min(buffer.length, MAGIC.length); i++) {
            if (buffer[i] != MAGIC[i]) {
                return -1;
            }
        }
        if (buffer.length < 7) {
            return 0;
        }
        int end = 5 + ((buffer[5] & 0xff) << 8 | (buffer[6] & 0xff));
        if (end > buffer.length) {
            return 0;
        }
        return end >= 20 && checksum(buffer, end - 2) == ((buffer[end - 2] & 0xff) << 8 | (buffer[end - 1] & 0xff)) ? end : -1;
    }

    private String handle(byte[] frame, String sn, OutputStream out) throws IOException {
        ByteBuffer payload = ByteBuffer.wrap(frame, 14, frame.length - 20);
        int type = (frame[11] & 0xff) << 8 | (frame[12] & 0xff);
        if (type == LOGIN) {
            int skip = (payload.get() & 0xff) + 8;
            payload.position(payload.position() + skip);
            byte[] text = new byte[payload.get() & 0xff];
            payload.get(text);
            sn = new String(text, "US-ASCII");
            synchronized (this) {
                logins.add(sn);
            }
            out.write(reply(Arrays.copyOfRange(frame, 7, 11), !sn.isEmpty()));
            out.flush();
        } else if (type == LOCATION) {
            payload.get();
            int flag = payload.get();
            int lac = -1, cid = -1, latitude = 0, longitude = 0;
            if ((flag & 0x02) != 0) {
                payload.get();
                payload.get();
                lac = payload.getInt();
                cid = payload.getInt();
                int neighbours = payload.get() & 0xff;
                payload.position(payload.position() + 8 * neighbours);
            }
            if ((flag & 0x08) != 0) {
                payload.get();
                payload.get();
                longitude = payload.getInt();
                latitude = payload.getInt();
            }
            long time = payload.getInt() & 0xffffffffL;
            synchronized (this) {
                locations.add(new Location(sn, latitude, longitude, lac, cid, time));
            }
        }
        return sn;
    }

    /** A 0x1011 frame as LocationPacket.parse reads it: 10-byte payload, byte 0 = 1 accepts. */
    private static byte[] reply(byte[] deviceId, boolean accepted) {
        ByteBuffer frame = ByteBuffer.allocate(35);
        frame.put(MAGIC).putShort((short) 30).put((byte) 0).put(deviceId).putInt(0).putShort((short) LOGIN_REPLY).put((byte) 2);
        frame.put((byte) (accepted ? 1 : 0)).put(new byte[9]);
        frame.putInt((int) (System.currentTimeMillis() / 1000));
        frame.putShort((short) checksum(frame.array(), 33));
        return frame.array();
    }

    private static int checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xff;
        }
        return sum & 0xffff;
    }
}
