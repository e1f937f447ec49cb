/*
 * A USB request queue that sends every packet its default parser reassembles to
 * DeviceManager.onBytes, and logs raw data through AppLog. For a single read request, receive
 * gives the task its own parser. The caller's PacketHandler decides whether a packet is accepted,
 * and accepted packets go to an optional ByteCallback.
 */
package mate.steel.com.t620.device;

import android.content.Context;

import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.packet.ByteCallback;
import mate.steel.com.t620.packet.PacketHandler;
import mate.steel.com.t620.packet.PacketParser;
import mate.steel.com.t620.transport.StateListener;
import mate.steel.com.t620.usb.ConnectionStateListener;
import mate.steel.com.t620.usb.ResultCallback;
import mate.steel.com.t620.usb.UsbRequestQueue;
import mate.steel.com.t620.usb.UsbTransferTask;

public class UsbDataReceiver extends UsbRequestQueue {

    /**
     * This parser has no PacketHandler, so it logs and accepts every packet with a valid checksum
     * and posts each one to the main thread.
     */
    private PacketParser parser = new PacketParser() {
        @Override
        protected void onPacket(byte[] packet) {
            DeviceManager.getInstance().onBytes(packet);
        }
    };

    private ResultCallback<byte[]> dataListener = new ResultCallback<byte[]>() {
        @Override
        public void onResult(byte[] data) {
            // Logs with flag true; the handler-less parser logs parsed packets with false.
            AppLog.log(true, data);
        }
    };

    public UsbDataReceiver(Context context, String action, StateListener listener,
                           ConnectionStateListener stateListener, boolean autoReconnect) {
        super(context, action, listener, stateListener, autoReconnect);
        setListener(parser);
        setCallback(dataListener);
    }

    public UsbTransferTask receive(byte[] request, PacketHandler callback, ByteCallback byteCallback) {
        // newReadRequest may return null, and then no parser is attached and null is returned.
        UsbTransferTask task = super.newReadRequest(request);
        if (task != null) {
            // Each task gets a fresh parser with its own buffer, so leftover bytes of one read
            // never mix with another's; byteCallback may be null, and then accepted packets are
            // dropped.
            task.setListener(new PacketParser(callback) {
                @Override
                protected void onPacket(byte[] packet) {
                    if (byteCallback != null) {
                        byteCallback.onBytes(packet);
                    }
                }
            });
        }
        return task;
    }

}
