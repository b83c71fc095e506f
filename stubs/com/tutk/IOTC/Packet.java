/*
 * Stand-in for Packet of the doorbell maker's P2P library (TUTK IOTC): the little-endian
 * conversions between ints/shorts and bytes that the app calls.
 */
package com.tutk.IOTC;

public class Packet {

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] shortToByteArray_Little(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }

    public static int byteArrayToInt_Little(byte[] data, int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 3] & 0xFF) << 24;
    }

    public static short byteArrayToShort_Little(byte[] data, int pos) {
        return (short) ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
    }
}
