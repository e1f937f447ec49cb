package mate.steel.com.t620.yingyan;

import android.text.TextUtils;

import java.util.Arrays;

import mate.steel.com.t620.bean.CellInfoBean;
import mate.steel.com.t620.bean.GpsInfoBean;
import mate.steel.com.t620.bean.NeighboringCellInfoBean;
import mate.steel.com.t620.core.ChecksumHelper;
import mate.steel.com.t620.core.HexCodec;
import mate.steel.com.t620.core.PacketCipher;

public class LocationPacket {

    String magic;

    String lengthHeader;
    String extra;
    String deviceId;

    String reserved;
    String typeCode;
    String protocolVersion;


    String payload;
    String timestamp;
    String checksum;


    public LocationPacket() {
        this.magic = "FF" + HexCodec.stringToHex("YING");
        this.reserved = "";
    }

    public LocationPacket(String typeCode, String payloadHex, String timestamp) {
        this();
        this.extra = "";
        this.deviceId = timestamp;
        this.typeCode = typeCode;
        this.protocolVersion = "02";

        payload = HexCodec.toHex(PacketCipher.encrypt(HexCodec.fromHex(payloadHex),
                HexCodec.fromHex("")
        ));


        this.timestamp = timestamp;
        this.lengthHeader = computeLengthHeader(typeCode, payloadHex, timestamp);

        this.checksum = computeChecksum();
    }

    private String computeLengthHeader(String typeCode, String payloadHex, String timestamp) {
        int length = (extra + timestamp + reserved + typeCode + protocolVersion + payloadHex + timestamp).length() / 2 + 2 + 2;
        return HexCodec.toHex(new byte[]{(byte) (length >> 8), (byte) length});
    }

    private String computeChecksum() {
        return HexCodec.toHex(ChecksumHelper.checksum(HexCodec.fromHex(magic + lengthHeader + extra + deviceId
                + reserved + typeCode + protocolVersion + payload + timestamp)));
    }

    public byte[] toBytes() {
        return HexCodec.fromHex(magic + lengthHeader + extra + deviceId + reserved + typeCode + protocolVersion + payload + timestamp + checksum);
    }

    public static String timestampHex(long timestampMs) {
        if (timestampMs == 0) {
            timestampMs = System.currentTimeMillis();
        }
        long timestampSeconds = timestampMs / 1000;
        byte[] timestamp = HexCodec.toBytes(timestampSeconds);
        // Keep the low four bytes of the eight-byte value
        return HexCodec.toHex(new byte[]{timestamp[4], timestamp[5], timestamp[6], timestamp[7]});
    }

    public static String fixedCode() {
        return HexCodec.toHex(HexCodec.toBytes(151510L));
    }

    public static String lengthPrefixedString(String value) {
        return HexCodec.toHex(new byte[]{(byte) (value.length() & 0xff)}) + (!TextUtils.isEmpty(value) ? HexCodec.stringToHex(value) : "");
    }

    public static String buildLoginBody(String sn) {
        return lengthPrefixedString("") + fixedCode()
                + lengthPrefixedString(sn) + lengthPrefixedString("") + lengthPrefixedString("")
                + lengthPrefixedString("") + lengthPrefixedString("");
    }

    public static byte[] buildLoginPacket(String sn) {
        return new LocationPacket("0011",
                buildLoginBody(sn), timestampHex(0)).toBytes();
    }

    public static String buildLocationBody(CellInfoBean cellInfo, GpsInfoBean gpsInfo, String timestampHex) {
        int locationFlag = 0;
        if (cellInfo != null) {
            locationFlag = locationFlag | 0x02;
        }

        if (gpsInfo != null) {
            locationFlag = locationFlag | 0x08;
        }

        String cellLocationHex = encodeCell(cellInfo);
        String gpsLocationHex = encodeGps(gpsInfo);

        return "00" + HexCodec.toHex(new byte[]{(byte) locationFlag}) + cellLocationHex + gpsLocationHex + timestampHex;
    }

    private static String encodeGps(GpsInfoBean gpsInfo) {
        if (gpsInfo == null) {
            return "";
        }
        String gpsSatelliteNumber = HexCodec.toHex(new byte[]{(byte) gpsInfo.gpsSatelliteNumber});
        String accuracyHex = HexCodec.toHex(new byte[]{});
        int bearing = (int) (gpsInfo.bearing / 2);
        String bearingHex = HexCodec.toHex(new byte[]{(byte) (bearing > 178 ? 178 : bearing)});
        String speedHex = HexCodec.toHex(new byte[]{});
        String altitudeHex = HexCodec.toHex(new byte[]{});
        // Coordinates are sent in units of 1/10000 minute
        String longitudeHex = HexCodec.toHex(HexCodec.toBytes((int) (gpsInfo.longitude * 60 * 10000)));
        String latitudeHex = HexCodec.toHex(HexCodec.toBytes((int) (gpsInfo.latitude * 60 * 10000)));
        return gpsSatelliteNumber + accuracyHex + bearingHex + speedHex + altitudeHex + longitudeHex + latitudeHex;
    }

    private static String encodeCell(CellInfoBean cellInfo) {
        if (cellInfo == null) {
            return "";
        }
        String netType = HexCodec.toHex(new byte[]{(byte) cellInfo.netType});
        String signalStrength = HexCodec.toHex(new byte[]{(byte) cellInfo.signalStrength});
        String mcc = HexCodec.toHex(new byte[]{});
        String mnc = HexCodec.toHex(new byte[]{});

        String lacHex = HexCodec.toHex(HexCodec.toBytes(cellInfo.lac));
        String cidHex = HexCodec.toHex(HexCodec.toBytes(cellInfo.cid));
        String neighboringCellInfoSize = HexCodec.toHex(new byte[]{(byte) cellInfo.neighboringCellInfo.size()});
        String neighboringCellInfoHex = "";
        for (NeighboringCellInfoBean neighboringCellInfo : cellInfo.neighboringCellInfo) {
            neighboringCellInfoHex += HexCodec.intToHex(neighboringCellInfo.lac);
            neighboringCellInfoHex += HexCodec.intToHex(neighboringCellInfo.cid);
        }

        return netType + signalStrength + mcc + mnc + lacHex + cidHex + neighboringCellInfoSize + neighboringCellInfoHex;
    }


    public static byte[] buildLocationPacket(GpsInfoBean gpsInfo, CellInfoBean cellInfo) {
        long cellTime = 0;
        long gpsTime = 0;
        if (gpsInfo != null) {
            gpsTime = gpsInfo.timestamp;
        }
        if (cellInfo != null) {
            cellTime = cellInfo.timestamp;
        } else {
            cellTime = gpsTime;
        }
        String payloadHex = buildLocationBody(cellInfo, gpsInfo, timestampHex(cellTime));
        LocationPacket locationPacket = new LocationPacket("0009",
                payloadHex, timestampHex(System.currentTimeMillis()));
        return locationPacket.toBytes();
    }


    public static LocationPacket parse(byte[] response, int payloadLength) {
        if (response == null || response.length < payloadLength + 19 + 6) {
            return null;
        }
        LocationPacket packet = new LocationPacket();
        packet.magic = HexCodec.toHex(Arrays.copyOfRange(response, 0, 5));
        packet.lengthHeader = HexCodec.toHex(Arrays.copyOfRange(response, 5, 7));

        packet.extra = HexCodec.toHex(Arrays.copyOfRange(response, 7, 8));
        packet.deviceId = HexCodec.toHex(Arrays.copyOfRange(response, 8, 12));
        packet.reserved = HexCodec.toHex(Arrays.copyOfRange(response, 12, 16));
        packet.typeCode = HexCodec.toHex(Arrays.copyOfRange(response, 16, 18));
        packet.protocolVersion = HexCodec.toHex(Arrays.copyOfRange(response, 18, 19));
        packet.payload = HexCodec.toHex(Arrays.copyOfRange(response, 19, payloadLength + 19));

        packet.timestamp = HexCodec.toHex(Arrays.copyOfRange(response, payloadLength + 19, payloadLength + 19 + 4));
        packet.checksum = HexCodec.toHex(Arrays.copyOfRange(response, payloadLength + 19 + 4, payloadLength + 19 + 4 + 2));
        // The length header counts every byte after the five-byte magic
        if (HexCodec.hexToInt(packet.lengthHeader) + 5 != response.length) {
            return null;
        }
        return packet;
    }

    public static byte[] decryptPayload(LocationPacket packet) {
        return PacketCipher.decrypt(HexCodec.fromHex(packet.payload), HexCodec.fromHex(""));
    }

    public static LocationPacket parseResponse(byte[] response) {
        LocationPacket locationPacket = LocationPacket.parse(response, 10);
        if (locationPacket != null) {
            if (HexCodec.hexToInt("1011") == HexCodec.hexToInt(locationPacket.typeCode)) {
                return locationPacket;
            }
        }
        return null;
    }


}
