/*
 * Serializes doorbell and push settings into fixed-size byte arrays for the extended IO control
 * commands whose codes are declared at the end. Ints are written through
 * Packet.intToByteArray_Little. Each nested class lists the fields of one device record, but only
 * its static parseContent produces bytes. The instance fields are never read or written here, so
 * the offsets inside each method are the actual layout. Every method allocates a zeroed array of
 * the record's full size and copies each argument to a fixed offset, so any field it does not take
 * goes out as zero. A record built this way can be passed as buf to
 * SMSGAVIOCTRLSMSGEXT.parseContent, which places it behind a command and sub-command header.
 */
package com.tutk.extcmd;

import com.tutk.IOTC.Packet;

public class ZILINKEXTCMD {

    //DBELL
    //PUSH CONFIG
    public static class SMSGAVIOCTRLSMSGEXT {
        int cmd;
        int result;
        byte[] cmd_reserve;
        int sub_cmd;
        byte[] buf;

        /**
         * Returns a 988-byte frame with cmd at 0..3, sub_cmd at 8..11 and buf from 24, leaving
         * 4..7 and 12..23 zero. A null buf leaves the body all zero. Otherwise buf.length bytes
         * are copied, so a shorter payload is fine and the frame length stays 988. buf may hold at
         * most 964 bytes; one more makes arraycopy throw IndexOutOfBoundsException.
         */
        public static byte[] parseContent(int cmd, int sub_cmd, byte[] buf) {
            byte[] result = new byte[988];
            System.arraycopy(Packet.intToByteArray_Little(cmd), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(sub_cmd), 0, result, 8, 4);
            if(buf!=null) {
                System.arraycopy(buf, 0, result, 24, buf.length);
            }
            return result;
        }
    }
    public static class ZILINKPUSHTOKENCONFIGBUF {
        int oper_type;
        int mobile_type;
        byte[] token_data; // Max 128
        byte[] access_id; // Max 128
        byte[] access_key; // Max 128
        byte[] secret_key; // Max 128
        byte[] dev_alias; // Max 128

        /**
         * Lays out 648 bytes. mobile_type goes at 0, then five 128-byte text slots: token_data at
         * 4, access_id at 132, access_key at 260 and secret_key at 388. After them come oper_type
         * at 516 and dev_alias at 520. Neither the argument order nor the field declarations match
         * this byte order, so follow the offsets. Strings use the platform default charset and no
         * length is checked. A string over 128 bytes spills into the next slot, and a dev_alias
         * over 128 bytes throws. Any null string throws NullPointerException.
         */
        public static byte[] parseContent(int mobile_type,String token_data,String access_id,String access_key,String secret_key,int oper_type,String dev_alias){
            byte[] result = new byte[4+128*5+4];
            System.arraycopy(Packet.intToByteArray_Little(mobile_type), 0, result, 0, 4);
            System.arraycopy(token_data.getBytes(), 0, result, 4, token_data.getBytes().length);
            System.arraycopy(access_id.getBytes(), 0, result, 4+128, access_id.getBytes().length);
            System.arraycopy(access_key.getBytes(), 0, result, 4+128+128, access_key.getBytes().length);
            System.arraycopy(secret_key.getBytes(), 0, result, 4+128+128+128, secret_key.getBytes().length);
            System.arraycopy(Packet.intToByteArray_Little(oper_type), 0, result, 4+128+128+128+128, 4);
            System.arraycopy(dev_alias.getBytes(), 0, result, 4+128+128+128+128+4, dev_alias.getBytes().length);
            return result;
        }
    }
    //DATA CONFIG
    public static class ZILINKDBELLDATASYSTEMCFG {
        int voiceEnable;
        int configEnable;
        int liveviewTime;
        int talkTime;
        int callWaitTime;
        byte[] reserv;

        /**
         * Writes the five ints at 0, 4, 8, 12 and 16 of a 36-byte array; bytes 20..35 are the
         * reserv tail and stay zero.
         */
        public static byte[] parseContent(int voicEnable,int configEnable,int liveviewTime,int talkTime,int callWaitTime){
            byte[] result = new byte[4*5+16];
            System.arraycopy(Packet.intToByteArray_Little(voicEnable), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(configEnable), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(liveviewTime), 0, result, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little(talkTime), 0, result, 12, 4);
            System.arraycopy(Packet.intToByteArray_Little(callWaitTime), 0, result, 16, 4);
            return result;
        }
    }
    public static class ZILINKDBELLDATAUSERCFG {
        int dwSize;
        byte byIeMethod;
        byte[] byRes;
        int dwPriority;
        byte[] szUserName;
        byte[] szPassword;
        int bExist;

        /**
         * Produces 204 bytes with dwPriority at 8, the user name at 12 and the password at 44,
         * which gives the name a 32-byte slot. Bytes 0..7, where dwSize, byIeMethod and byRes are
         * declared, stay zero, as does everything after the password. A name over 32 bytes
         * overwrites the start of the password. A null array throws NullPointerException.
         */
        public static byte[] parseContent(int dwPriority, byte[]szUserName, byte[]szPassword){
            byte[] result = new byte[204];
            System.arraycopy(Packet.intToByteArray_Little(dwPriority), 0, result, 8, 4);
            System.arraycopy(szUserName, 0, result, 12, szUserName.length);
            System.arraycopy(szPassword, 0, result, 12 + 32, szPassword.length);
            return result;
        }
    }
    public static class ZILINKDBELLDATAINTERFACECFG {
        int inputType;
        int inputLink;
        int outputType;
        int outputLink;
        byte[] reserv;

        /**
         * Writes input type, input link, output type and output link at 0, 4, 8 and 12 of 32
         * bytes; the last 16 are reserved zeros.
         */
        public static byte[] parseContent(int inType,int inLink,int outType,int outLink){
            byte[] result = new byte[4+4+4+4+16];
            System.arraycopy(Packet.intToByteArray_Little(inType), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(inLink), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(outType), 0, result, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little(outLink), 0, result, 12, 4);
            return result;
        }
    }
    public static class ZILINKDBELLDATAALARMCFG {
        int motion_alarm;
        int input_alarm2;
        int io_alarm1;
        int output_alarm1;
        int output_alarm2;
        byte[] reserv;

        /**
         * Builds 28 bytes and sets only motion_alarm at 0 and io_alarm1 at 8. input_alarm2, the
         * two output slots and the tail stay zero.
         */
        public static byte[] parseContent(int motion_alarm,int io_alarm1){
            byte[] result = new byte[4+4+4+4+4+8];
            System.arraycopy(Packet.intToByteArray_Little(motion_alarm), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(io_alarm1), 0, result, 8, 4);
            return result;
        }
    }
    public static class ZILINKDBELLDATALOCKCFG {
        int lock_type;
        int lock_time;
        int view_unlock;
        int mdpwd_enable;
        byte[] old_pwd;
        byte[] new_pwd;
        byte[] reserv;

        /**
         * Builds 96 bytes: four ints at 0..15, the old password in a 32-byte slot at 16, the new
         * one at 48, and a zero tail from 80. Neither password may be null. An old password over
         * 32 bytes runs into the new one, which is copied afterwards and so overwrites the
         * overlap.
         */
        public static byte[] parseContent(int lock_type, int lock_time, int view_unlock, int mdpwd_enable , byte[] old_pwd , byte[] new_pwd){
            byte[] result = new byte[4+4+4+4+32+32+16];
            System.arraycopy(Packet.intToByteArray_Little(lock_type), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(lock_time), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(view_unlock), 0, result, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little(mdpwd_enable), 0, result, 12, 4);
            System.arraycopy(old_pwd, 0, result, 16, old_pwd.length);
            System.arraycopy(new_pwd, 0, result, 16 + 32, new_pwd.length);
            return result;
        }
    }
    public static class ZILINKDBELLDATATIMECFG {
        int timeZone;
        int ntpEnable;
        byte[] ntpServer;
        int ntpPort;
        byte[] curDatetime;
        byte[] reserv;

        /**
         * Fills 120 bytes: time zone at 0, the NTP flag at 4, a 64-byte server slot at 8, the port
         * at 72, a 32-byte date-time slot at 76 and a 12-byte zero tail from 108. The port is
         * written even when NTP is off, and a null server simply leaves its slot zero. For
         * example, ntp_enable 1 with a non-null curDatetime still sends bytes 76..107 as zero.
         */
        public static byte[] parseContent(int time_zone,int ntp_enable,byte[] ntp_server , int ntpPort , byte[] curDatetime){
            byte[] result = new byte[4+4+64+4+32+12];
            System.arraycopy(Packet.intToByteArray_Little(time_zone), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(ntp_enable), 0, result, 4, 4);
            if(ntp_server!=null) {
                System.arraycopy(ntp_server, 0, result, 8, ntp_server.length);
            }
            System.arraycopy(Packet.intToByteArray_Little(ntpPort), 0, result, 8 + 64, 4);
            // the current time is only sent when NTP is off
            if(ntp_enable==0 && curDatetime!=null) {
                System.arraycopy(curDatetime, 0, result, 8 + 64 + 4, curDatetime.length);
            }
            return result;
        }
    }
    public static class ZILINKDBELLDATAPUSHCFG {
        int push1_enable;
        int push2_enable;
        int push3_enable;
        byte[] reserv;

        /**
         * Builds 28 bytes: push1, push2 and push3 at 0, 4 and 8, 16 reserved.
         */
        public static byte[] parseContent(int push1_enable,int push2_enable,int push3_enable){
            byte[] result = new byte[4+4+4+16];
            System.arraycopy(Packet.intToByteArray_Little(push1_enable), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(push2_enable), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(push3_enable), 0, result, 8, 4);
            return result;
        }
    }
    //DBELLTALK  CONTROL
    public static class ZILINKDBELLCTRLOPENLOCK {
        byte[] lockPwd;
        byte[] reserv;

        /**
         * Puts the lock password in the first 32 bytes of a 48-byte record, with 16 zero bytes
         * after it. Up to 48 bytes copy without error, but anything past 32 lands in the reserve;
         * beyond 48 the copy throws.
         */
        public static byte[] parseContent(byte[] lockPwd ){
            byte[] result = new byte[32+16];
            System.arraycopy(lockPwd, 0, result, 0, lockPwd.length);

            return result;
        }
    }
    public static class ZILINKDBELLCTRLCALLRESP {
        int resp_type;
        byte[] resp_name;
        byte[] reserv;

        /**
         * Produces 52 bytes: resp_type at 0, resp_name in the 32-byte slot at 4 and zeros from 36.
         * A name over 32 bytes runs into the reserve.
         */
        public static byte[] parseContent(int resp_type,byte[] resp_name){
            byte[] result = new byte[4+32+16];
            System.arraycopy(Packet.intToByteArray_Little(resp_type), 0, result, 0, 4);
            System.arraycopy(resp_name, 0, result, 4, resp_name.length);

            return result;
        }
    }

    //DBELLLOG INFORMATION
    public static class ZILINKDBELLDATADTIMEINFO {
        int nYear;
        int nMonth;
        int nDay;
        int nHour;
        int nMinute;
        int nSecond;
        int nMiSecond;

        /**
         * Packs year through millisecond as seven full ints at 0, 4, ..., 24 of 28 bytes. This
         * differs from the log and file records, where the year is two bytes and the other parts
         * one byte each.
         */
        public static byte[] parseContent(int nYear,int nMonth,int nDay,int nHour,int nMinute,int nSecond,int nMiSecond){
            byte[] result = new byte[4+4+4+4+4+4+4];
            System.arraycopy(Packet.intToByteArray_Little(nYear), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(nMonth), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(nDay), 0, result, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little(nHour), 0, result, 12, 4);
            System.arraycopy(Packet.intToByteArray_Little(nMinute), 0, result, 16, 4);
            System.arraycopy(Packet.intToByteArray_Little(nSecond), 0, result, 20, 4);
            System.arraycopy(Packet.intToByteArray_Little(nMiSecond), 0, result, 24, 4);

            return result;
        }
    }
    public static class ZILINKDBELLCALLLOGINFO {
        byte[] szUserName;
        short event_year;
        byte event_month;
        byte event_day;
        byte event_hour;
        byte event_minute;
        byte event_second;
        byte event_state;
        byte reserv;

        /**
         * Copies only the user name into the first 32 of 44 bytes. The event date, state and
         * reserve at 32..43 stay zero.
         */
        public static byte[] parseContent(byte[] szUserName ){
            byte[] result = new byte[32+12];
            System.arraycopy(szUserName, 0, result, 0, szUserName.length);

            return result;
        }
    }
    public static class ZILINKDBELLCALLLOGCFG {
        byte packet_id;
        byte packet_num;
        byte log_num;
        byte reserv1;
        ZILINKDBELLCALLLOGINFO[] logInfo;
        byte reserv2;

        /**
         * Builds 56 bytes and writes only packet_id, at index 0. Everything after stays zero.
         */
        public static byte[] parseContent(byte packet_id ){
            byte[] result = new byte[44+12];
            result[0] = packet_id;

            return result;
        }
    }
    /**
     * Holds fields only; this class has no method that produces its bytes.
     */
    public static class ZILINKDBELLALARMLOGINFO {
        short event_year;
        byte event_month;
        byte event_day;
        byte event_hour;
        byte event_minute;
        byte event_second;
        byte event_type;
        byte reserv;
    }
    public static class ZILINKDBELLALARMLOGCFG {
        byte packet_id;
        byte packet_num;
        byte log_num;
        byte reserv1;
        ZILINKDBELLALARMLOGCFG[] log_info;
        byte[] reserv2;
    }
    public static class ZILINKDBELLCALLIMGPACKET {
        int packetnum;
        int packetlen;
        long imagelen;
        byte buf;		/* user data */
        /* 上面数据类型不要改*/
        /*
        //packetnum       包的总数量
        //packetlen       包的大小，如480
        //imagelen          文件的总大小
        //buf           数据内容
	    */
    }
    public static class MITAZA_DBELL_MSG_TFFILE {
        int channel;
        int main_type;
        int event_type;
        short event_year;
        byte event_month;
        byte event_day;
        byte event_hour;
        byte event_minute;
        byte event_second;
        byte reserve1;
        byte[] reserve2;

        /*
            iMainType - 需要查询的存储类型
            iEventType - 需要查询的事件类型
            iYear - 年
            iMonth - 月
        */

        public static byte[] parseContent(int channel,int iMainType,int iEventType,short iYear,byte iMonth ,byte iDay,byte iHour,byte iMinute,byte iSecond){
            // Builds a 22-byte query: channel, main type and event type as ints at 0, 4 and 8,
            // then month to second as single bytes at 14..18. Bytes 19..21 are never written and
            // stay zero.
            byte[] result = new byte[4+4+4+2+6+4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(iMainType), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(iEventType), 0, result, 8, 4);
            // Keeps only the first two bytes of the converted int for the short year. With
            // little-endian order these are its low 16 bits.
            System.arraycopy(Packet.intToByteArray_Little(iYear), 0, result, 12, 2);
            result[14] = iMonth;
            result[15] = iDay;
            result[16] = iHour;
            result[17] = iMinute;
            result[18] = iSecond;
            return result;
        }
    }
    public static class MITAZA_DBELL_MSG_TFFILE1 {
        int channel;
        int main_type;
        int event_type;
        short e_start_year;
        byte et_start_month;
        byte et_start_day;
        byte et_start_hour;
        byte et_start_minute;
        byte et_start_second;
        short et_end_year;
        byte et_end_month;
        byte et_end_day;
        byte et_end_hour;
        byte et_end_minute;
        byte et_end_second;
        byte reserve2;

        /**
         * Uses the same 12-byte header as the single-time query, followed by the start time at
         * 12..18 and the end time at 19..25. The layout is packed with no padding, so the end year
         * starts at odd offset 19 and bytes 26..27 stay zero. Nothing checks that the end follows
         * the start.
         */
        public static byte[] parseContent(int channel,int iMainType,int iEventType,short iStartYear,byte iStartMonth ,byte iStartDay,byte iStartHour,byte iStartMinute,byte iStartSecond,short iEndYear,byte iEndMonth ,byte iEndDay,byte iEndHour,byte iEndMinute,byte iEndSecond){
            byte[] result = new byte[4+4+4+2+7+7+2];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(iMainType), 0, result, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(iEventType), 0, result, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little(iStartYear), 0, result, 12, 2);
            result[14] = iStartMonth;
            result[15] = iStartDay;
            result[16] = iStartHour;
            result[17] = iStartMinute;
            result[18] = iStartSecond;

            System.arraycopy(Packet.intToByteArray_Little(iEndYear), 0, result, 19, 2);
            result[21] = iEndMonth;
            result[22] = iEndDay;
            result[23] = iEndHour;
            result[24] = iEndMinute;
            result[25] = iEndSecond;
            return result;
        }
    }
    /**
     * Declares fields only; nothing in this class reads or writes bytes.
     */
    public static class MITAZA_FRAMEINFO_IMAGES {
            short event_year;
            byte event_month;
            byte event_day;
            byte event_hour;
            byte event_minute;
            byte event_second;
            short codec_id;
            byte event_type;
            byte img_index;
            byte img_nums;
            byte[] reserve;
    }


    //DBELL CONTROL PACKET
    public final static int MITAZA_DBELL_PARAMS_SYSTEMCFG = 1;
    /**
     * These parameter IDs cover each number from 1 to 15 exactly once, but not in declaration
     * order: CALLLOG 10 is declared after ALARMLOG 11, and AUDIOCFG 12 stands apart after
     * FORMAT_MMC 15.
     */
    public final static int MITAZA_DBELL_PARAMS_USERCFG = 2;
    public final static int MITAZA_DBELL_PARAMS_INTERFACECFG = 3;
    public final static int MITAZA_DBELL_PARAMS_ALARMCFG = 4;
    public final static int MITAZA_DBELL_PARAMS_LOCKCFG = 5;
    public final static int MITAZA_DBELL_PARAMS_TIMECFG = 6;
    public final static int MITAZA_DBELL_PARAMS_PUSHCFG = 7;

    public final static int MITAZA_DBELL_PARAMS_GETCALLIMG = 8;
    public final static int MITAZA_DBELL_PARAMS_CALLIMG_PACKET = 9;
    public final static int MITAZA_DBELL_PARAMS_ALARMLOG = 11;
    public final static int MITAZA_DBELL_PARAMS_CALLLOG = 10;
    public final static int MITAZA_DBELL_PARAMS_CALLSTATUS = 13;
    public final static int MITAZA_DBELL_PARAMS_GET_MMC_SZIE = 14;
    public final static int MITAZA_DBELL_PARAMS_FORMAT_MMC = 15;

    public final static int MITAZA_DBELL_PARAMS_AUDIOCFG = 12;

    /**
     * Command codes run consecutively from 9000 to 9008, one per push token or doorbell action.
     */
    public final static int MITAZA_PUSH_ADD_TOKEN = 9000;
    public final static int MITAZA_PUSH_DEL_TOKEN = 9001;
    public final static int MITAZA_DBELL_GET_PARAMS = 9002;
    public final static int MITAZA_DBELL_SET_PARAMS = 9003;
    public final static int MITAZA_DBELL_REBOOT_DEV = 9004;
    public final static int MITAZA_DBELL_RESTORE_DEV = 9005;
    public final static int MITAZA_DBELL_CMD_OPENLOCK = 9006;
    public final static int MITAZA_DBELL_CMD_CALLRESP  = 9007;
    public final static int MITAZA_DBELL_CMD_HANGUP  = 9008;

    /**
     * The first four form request and response pairs: requests 0x9901 and 0x9903 are each answered
     * by the next even value. 0x9905 and 0x9906 mark a file start and stop.
     */
    public static final int IOTYPE_USER_IPCAM_GET_EXT_REQ = 0x9901;
    public static final int IOTYPE_USER_IPCAM_GET_EXT_RESP = 0x9902;
    public static final int IOTYPE_USER_IPCAM_SET_EXT_REQ = 0x9903;
    public static final int IOTYPE_USER_IPCAM_SET_EXT_RESP = 0x9904;
    public static final int IOTYPE_USER_IPCAM_EXT_FILESTART = 0x9905;
    public static final int IOTYPE_USER_IPCAM_EXT_FILESTOP = 0x9906;


    public static final int AVIOCTRL_EVENT_DOORBELL_START                    = 0x0A0;             // 门铃按钮按下
    public static final int AVIOCTRL_EVENT_DOORBELL_STOP                     = 0x0A1;             // 门铃按钮释放
    /**
     * This third event code follows the button press and release codes 0xA0 and 0xA1.
     */
    public static final int AVIOCTRL_EVENT_SERIAL_ALARM                      = 0X0A2;


}
