/*
 * Reassembles packets from byte chunks that arrive in any split, keeping unconsumed bytes between
 * calls. A packet starts with bytes AA A1 41, and its fourth byte is the total packet length,
 * header and checksum included. Its last byte must equal the 8-bit sum of all bytes before it.
 * Each accepted packet is posted to onPacket on the main thread. An optional PacketHandler decides
 * whether a packet is accepted and what accept returns; without one, every valid packet is logged
 * and accepted.
 */
package mate.steel.com.t620.packet;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.core.CommonUtils;
import mate.steel.com.t620.core.HexUtils;
import mate.steel.com.t620.usb.PacketFilter;

public abstract class PacketParser implements PacketFilter {

    /**
     * 数据消费监听，及数据处理回调
     */
    private PacketHandler callback;

    /**
     * 用来保存历史数据，来将数据处理同时支持粘包和半包两种情况
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean accept(byte[] originData) {
        // Null or empty input adds nothing, but the buffered bytes are still parsed.
        if (originData != null && originData.length >= 1) {
            try {
                if (callback == null && AppUtils.isAppDebug()) {
                    LogUtils.w("原始数据：" + CommonUtils.bytesToHex(originData, true));
                }
                buffer.write(originData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // All buffered bytes are taken and the buffer emptied; any unconsumed tail is written back
        // at the end.
        byte[] pendingBytes = buffer.toByteArray();
        buffer.reset();
        boolean canPost = false;
        if (pendingBytes != null) {
            int postedIndex = -1;
            for (int i = 0; i < pendingBytes.length; i++) {
                // Each header byte is checked in turn. If the data ends inside the header,
                // scanning stops and the bytes are kept for the next call.
                if (pendingBytes[i] != (byte) 0xAA) {
                    continue;
                }
                if (i + 1 >= pendingBytes.length) {
                    break;
                }
                if (pendingBytes[i + 1] != (byte) 0xA1) {
                    continue;
                }
                if (i + 2 >= pendingBytes.length) {
                    break;
                }
                if (pendingBytes[i + 2] != 0x41) {
                    continue;
                }
                if (i + 3 < pendingBytes.length) {
                    // The length counts from the header's first byte, so the packet is i up to but
                    // not including j. A length of 6 takes six bytes, and the last of them is the
                    // checksum.
                    int length = pendingBytes[i + 3] & 0xFF;
                    int j = i + length;
                    // A zero length, or a packet that would run past the data, is not parsed now;
                    // scanning goes on from the next byte, and the bytes stay in the kept tail.
                    if (length > 0 && j <= pendingBytes.length) {
                        final byte[] packet = new byte[length];
                        // The sum wraps at 256: AA A1 41 06 01 adds to 403, which becomes 0x93, so
                        // the sixth byte must be 0x93.
                        byte value = 0;
                        for (int index = 0; index < packet.length; index++) {
                            packet[index] = pendingBytes[i + index];
                            if (index < packet.length - 1) {
                                value = (byte) (value + packet[index]);
                            }
                        }
                        // On a mismatch nothing is consumed and scanning resumes at the next byte.
                        if (packet[packet.length - 1] == value) {
                            boolean accepted;
                            if (callback != null) {
                                accepted = callback.handlePacket(packet);
                                LogUtils.i("valid data canpost = " + accepted);
                            } else {
                                LogUtils.i("解析后数据 = " + CommonUtils.bytesToHex(packet, true));
                                AppLog.log(false, packet);
                                accepted = true;
                            }
                            if (accepted) {
                                // packet is a copy, so posting it to the main thread is not
                                // affected by later changes to the buffer.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPacket(packet);
                                    }
                                });
                                // Reflects only the last accepted packet of this call; if none is
                                // accepted, accept returns false.
                                canPost = callback != null ? callback.canPost() : true;
                            }
                            // A packet with a valid checksum is consumed even if the handler
                            // rejects it; setting i to j - 1 makes the loop resume right after the
                            // packet.
                            postedIndex = j;
                            /**
                             * 继续向后解析数据
                             */
                            i = j - 1;
                        }
                    }
                }
            }
            // Keeps the bytes after the last valid packet, or all bytes if none was found, but
            // only when fewer than 512 remain; a longer remainder is dropped. For example, 600
            // bytes with no valid packet are discarded.
            if ((postedIndex != -1 && pendingBytes.length - postedIndex > 0 && pendingBytes.length - postedIndex < 512)) {
                buffer.write(pendingBytes, postedIndex, pendingBytes.length - postedIndex);
                System.out.println(">>>>>>>>>>>>>>pix data = " + HexUtils.bytesToHexString(buffer.toByteArray()));
            } else if (postedIndex == -1 && pendingBytes.length > 0 && pendingBytes.length < 512) {
                buffer.write(pendingBytes, 0, pendingBytes.length);
                System.out.println(">>>>>>>>>>>>>>pix data = " + HexUtils.bytesToHexString(buffer.toByteArray()));
            }
        }
        return canPost;
    }

    /**
     * Runs on the main thread, once per accepted packet, in order.
     */
    protected abstract void onPacket(byte[] packet);

    /**
     * Without a handler, every packet with a valid checksum is logged and accepted, and accept
     * returns true after one is accepted.
     */
    public PacketParser() {
    }

    public PacketParser(PacketHandler handler) {
        callback = handler;
    }
}
