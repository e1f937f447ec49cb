// Stand-in for com.xt.tcp.TcpClient, which no registry serves: a single TCP connection over
// java.net.Socket that connects on its own thread and hands whole frames to a listener.
package com.xt.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class TcpClient {

    public interface OnConnectListener {
        void onConnected();
    }

    public interface OnErrorListener {
        void onError(IOException e);
    }

    public interface OnDataListener {
        void onReceive(byte[] data);
    }

    // A frame starts with 0xFF "YING"; the next two bytes are a big-endian length that counts
    // every byte after those five, so a whole frame is 5 + length bytes long.
    private static final byte[] MAGIC = {(byte) 0xFF, 'Y', 'I', 'N', 'G'};
    private static final int HEADER_SIZE = 7;

    private static final TcpClient INSTANCE = new TcpClient();

    private volatile Socket socket;
    private volatile OnConnectListener onConnectListener;
    private volatile OnErrorListener onErrorListener;
    private volatile OnDataListener onDataListener;

    public static TcpClient getInstance() {
        return INSTANCE;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        onConnectListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnDataListener(OnDataListener listener) {
        onDataListener = listener;
    }

    public boolean isConnected() {
        return socket != null;
    }

    // Returns at once. The connect and then the reading run on a new thread.
    public void connect(final String host, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket connected;
                try {
                    connected = new Socket(host, port);
                } catch (IOException e) {
                    notifyError(e);
                    return;
                }
                socket = connected;
                OnConnectListener listener = onConnectListener;
                if (listener != null) {
                    listener.onConnected();
                }
                readFrames(connected);
            }
        }, "TcpClient").start();
    }

    public synchronized void send(byte[] data) throws IOException {
        Socket current = socket;
        if (current == null) {
            throw new IOException("not connected");
        }
        OutputStream out = current.getOutputStream();
        out.write(data);
        out.flush();
    }

    // Closing here is not reported to OnErrorListener.
    public void disconnect() {
        Socket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readFrames(Socket connected) {
        byte[] pending = new byte[0];
        byte[] chunk = new byte[1024];
        try {
            InputStream in = connected.getInputStream();
            int count;
            while ((count = in.read(chunk)) != -1) {
                pending = Arrays.copyOf(pending, pending.length + count);
                System.arraycopy(chunk, 0, pending, pending.length - count, count);
                pending = deliverFrames(pending);
            }
            throw new EOFException("connection closed by peer");
        } catch (IOException e) {
            // Only the current connection reports; one closed by disconnect() stays quiet.
            if (socket == connected) {
                disconnect();
                notifyError(e);
            }
        }
    }

    // Hands out every whole frame in the buffer and returns the bytes left over. Bytes that do
    // not start a frame are skipped.
    private byte[] deliverFrames(byte[] buffer) {
        int pos = 0;
        while (buffer.length - pos >= HEADER_SIZE) {
            int frameSize = MAGIC.length + (((buffer[pos + 5] & 0xff) << 8) | (buffer[pos + 6] & 0xff));
            if (!startsWithMagic(buffer, pos) || frameSize < HEADER_SIZE) {
                pos++;
                continue;
            }
            if (buffer.length - pos < frameSize) {
                break;
            }
            OnDataListener listener = onDataListener;
            if (listener != null) {
                listener.onReceive(Arrays.copyOfRange(buffer, pos, pos + frameSize));
            }
            pos += frameSize;
        }
        return Arrays.copyOfRange(buffer, pos, buffer.length);
    }

    private static boolean startsWithMagic(byte[] buffer, int pos) {
        for (int i = 0; i < MAGIC.length; i++) {
            if (buffer[pos + i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private void notifyError(IOException e) {
        OnErrorListener listener = onErrorListener;
        if (listener != null) {
            listener.onError(e);
        }
    }
}
