/*
 * Parses a 37-byte device-info reply into software version, production time, serial and hardware
 * version strings, and gives AppLog a one-line summary through getDevInfo. getDeviceInfo checks
 * the frame header, copies 30 payload bytes starting at offset 6 and decodes fixed slots, treating
 * a 0xFF byte as an unset field. A frame that fails the check yields an instance whose strings are
 * all empty.
 */
package mate.steel.com.t620.bean;

import android.text.TextUtils;

import mate.steel.com.t620.core.AppLog;
import mate.steel.com.t620.core.CommandCodes;
import mate.steel.com.t620.core.CommonUtils;

public class DeviceInfo implements AppLog.DevInfoSource {
    public String softVersion = "";
    public String productionTime = "";
    private long timestamp;
    public String devSn = "";
    //硬件版本  XX.XX
    public String hardwareVersion = "";

    public static DeviceInfo getDeviceInfo(byte[] value) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // Byte 4 must equal the first DEVICE_INFO byte and byte 5 must be 0xAA. Null input or a
        // wrong length also returns the default instance.
        if (null == value || value.length != 37 || value[4] != CommandCodes.DEVICE_INFO[0] || value[5] != (byte) 0xAA) {
            return deviceInfo;
        }

        // Payload slots by key index: 0-1 software version, 2-11 timestamp, 12-27 serial, 28-29
        // hardware version.
        byte key[] = new byte[30];
        System.arraycopy(value, 6, key, 0, key.length);
        if (key[0] != (byte) 0xFF) {
            deviceInfo.softVersion = CommonUtils.byteToHex(key[0], false) + "." + CommonUtils.byteToHex(key[1], true);
        }

        // The third argument is an exclusive end index, not a length, so this reads key[2] to
        // key[11]. The hex text is then parsed as a decimal long, so any hex digit above 9 makes
        // parseLong throw NumberFormatException.
        String timestamp = getHexString(key, 2, 12); //时间戳
        if (!TextUtils.isEmpty(timestamp)) {
            deviceInfo.timestamp = Long.parseLong(timestamp);
            deviceInfo.productionTime = "" + Long.parseLong(timestamp);
        }

        String deviceSn = getHexString(key, 12, 28);
        if (!TextUtils.isEmpty(deviceSn)) {
            deviceInfo.devSn = deviceSn;
        }

        if (key[28] != (byte) 0xFF) {
            deviceInfo.hardwareVersion = CommonUtils.byteToHex(key[28], false) + "." + CommonUtils.byteToHex(key[29], true);
        }
        return deviceInfo;
    }

    /**
     * length is the exclusive end index. The result is empty when start is 0 or below, start is
     * not less than length, or length exceeds data.length. Reading stops at the first 0xFF byte,
     * and one trailing uppercase F is dropped.
     */
    private static String getHexString(byte[] data, int start, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        if (null == data || start <= 0 || start >= length || length > data.length) {
            return stringBuilder.toString();
        }
        for (int i = start; i < length; i++) {
            if (data[i] == (byte) 0xFF) {
                break;
            }
            stringBuilder.append(CommonUtils.byteToHex(data[i], true));
        }
        String result = stringBuilder.toString();
        if (result.endsWith("F")) {
            // stringBuilder.length() equals result.length() here, since result was just built from
            // it.
            result = result.substring(0, stringBuilder.length() - 1);
        }
        return result;
    }

    @Override
    public String getDevInfo() {
        return "sn(" + devSn + "),"
                + "softVersion(" + softVersion + "),"
                + "hardwareVersion(" + hardwareVersion + ")";
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "softVersion='" + softVersion + '\'' +
                ", productionTime='" + productionTime + '\'' +
                ", timestamp=" + timestamp +
                ", devSn='" + devSn + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                '}';
    }
}
