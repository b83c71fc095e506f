/*
 * Stand-in for AVIOCTRLDEFs of the doorbell maker's P2P library (TUTK IOTC): the request
 * builders and reply structs the app calls, laid out as the app reads them.
 */
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

    /** 808 / 0x328 and 810: the request carries only a reserved int. */
    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 816 / 0x330: the request carries only a reserved int. */
    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 810: channel int and a reserved int. */
    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 836: the request carries only a reserved int. */
    public static class SMsgAVIoctrlGetWifiReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 832: the request carries only a reserved int. */
    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 834: ssid 32 bytes @0, password 32 bytes @32, mode @64, enctype @65, 10 reserved. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            byte[] result = new byte[32 + 32 + 1 + 1 + 10];
            System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
            System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
            result[64] = mode;
            result[65] = enctype;
            return result;
        }
    }

    /** One stream of 809: index int @0, channel int @4. */
    public static class SStreamDef {
        public int index;
        public int channel;

        public SStreamDef(byte[] data) {
            index = Packet.byteArrayToInt_Little(data, 0);
            channel = Packet.byteArrayToInt_Little(data, 4);
        }

        public static byte[] parseContent(int index, int channel) {
            byte[] result = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(index), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 4, 4);
            return result;
        }
    }

    /** 8 bytes: year short @0, month @2, day @3, weekday @4, hour @5, minute @6, second @7. */
    public static class STimeDay {
        public short year;
        public byte month;
        public byte day;
        public byte wday;
        public byte hour;
        public byte minute;
        public byte second;

        public STimeDay(byte[] data) {
            year = Packet.byteArrayToShort_Little(data, 0);
            month = data[2];
            day = data[3];
            wday = data[4];
            hour = data[5];
            minute = data[6];
            second = data[7];
        }

        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            byte[] result = new byte[8];
            System.arraycopy(Packet.shortToByteArray_Little((short) year), 0, result, 0, 2);
            result[2] = (byte) month;
            result[3] = (byte) day;
            result[4] = (byte) wday;
            result[5] = (byte) hour;
            result[6] = (byte) minute;
            result[7] = (byte) second;
            return result;
        }
    }

    /** One access point of 833: ssid 32 bytes, mode, enctype, signal (percent), status. */
    public static class SWifiAp {
        public byte[] ssid;
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            this.ssid = ssid;
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }
}
