/*
 * Stand-in for the doorbell device itself, the other end of the maker's P2P library (TUTK IOTC).
 * No device can be had here, so a plain doorbell lives in this process: a registry keyed by UID
 * that a run, test or example fills ("a doorbell is switched on"). Camera finds it by UID; a UID
 * with no doorbell here is an unknown device.
 *
 * Use (tests and the start command):
 *   StandInDoorbell bell = StandInDoorbell.switchOn("ABCDEFGHIJKLMNOPQRST"); // defaults below
 *   bell.setOnLan(false); bell.setIp("127.0.0.1"); bell.setUser(0, "admin", "secret");
 *   bell.pressButton();    // a call: 8191 event 160 to every session, call-log entry
 *   bell.endCall();        // the visitor leaves: 8191 event 161
 *   bell.raiseAlarm(1);    // 1 motion, 0 IO, 2 serial: alarm-log entry
 *   StandInDoorbell.switchOff(uid);  // sessions end with status 3; connecting gives 8
 *   StandInDoorbell.reset();         // after each test: every doorbell gone, firmware port closed
 * Defaults (also what a factory reset, 9005, restores): users admin/admin, "", ""; system voice 1,
 * config 1, live view 120 s, talk 120 s, call wait 30 s; motion alarm on, IO alarm off; lock type
 * 0, delay 5 s, live unlock on, lock password 123456; NTP on (pool.ntp.org:123, zone 0); push
 * flags 1, 1; volumes in 50, out 50. Not reset: Wi-Fi (HomeNet current; HomeNet/homenet123,
 * Neighbour/neighbour1, CafeFree open visible), firmware 3.2.79.20, logs, on LAN, IP 127.0.0.1.
 *
 * Answers (frame = cmd int @0, result int @4, sub-command int @8, payload from @24; 988 bytes):
 *   39169 cmd 9002 sub X -> 39170 with the setting X; 39171 cmd 9003 sub X -> stores it, 39172
 *   with result 0 (-1 if refused); 9004 reboot, 9005 factory reset, 9006 open lock, 9007 call
 *   answer (1) / refuse (2), 9008 hang up, 9000 push token -> 39172 with result.
 *   Clock (sub 6): the current time is ZILINKDBELLDATADTIMEINFO (7 ints: year, month 1-12, day,
 *   hour, minute, second, ms) at payload 76; a SET with NTP off and a year there sets the clock.
 *   808 -> 809, 810 -> 811, 816 -> 817, 836 -> 837, 832 -> 833, 834 -> 835 (see below).
 *   39173 with a MITAZA_DBELL_MSG_TFFILE payload -> the record's 3 pictures through the file
 *   channel (IRegisterIOTCListener.receiveFileData), if the asking Camera started it.
 *
 * Firmware port (the upgrade client is the native stand-in stubs/native/UpgradeFileLib.c):
 * a doorbell on the LAN listens on TCP <its IP>:5000 from the time it is first found by
 * Camera.SearchLAN() (as FirmwareUpgradleActivity does before an upgrade) until it is switched off
 * or reset(); runs that never search hold no port. Several test JVMs at once cannot all have
 * 127.0.0.1:5000: a test can give its doorbell another loopback address (setIp("127.0.0.7")).
 * Text lines end with "\n":
 *   client: "LOGIN <user> <password>"   (user has no spaces; the password is the rest of the line)
 *   device: "OK" if user/password are its first white-list user, else "FAIL" and it closes.
 *   client: "FILE <size> <name>"  then exactly <size> raw bytes
 *   device: "UPLOAD <percent>" each time the received share grows (0..100), then
 *           "UPGRADE <percent>" for 10, 20, .. 100 while it installs, then "DONE" and closes.
 *   The version in the file name (a.b.c.d) becomes the doorbell's firmware version.
 * Anything else from the client, or the end of the stream, closes the connection.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDoorbell {
    public static final int FIRMWARE_PORT = 5000;
    public static final int EVENT_DOORBELL_START = 160;
    public static final int EVENT_DOORBELL_STOP = 161;
    public static final int ALARM_IO = 0;
    public static final int ALARM_MOTION = 1;
    public static final int ALARM_SERIAL = 2;

    private static final int FRAME_SIZE = 988;
    private static final int PAYLOAD = 24;
    private static final int CALL_ENTRY = 46;
    private static final int ALARM_ENTRY = 14;
    private static final int ENTRIES_PER_PAGE = 20;
    private static final int PICTURES_PER_RECORD = 3;
    private static final int PICTURE_KB = 64;
    private static final int SD_TOTAL_KB = 7634944;
    private static final int USER_BLOCK = 204;
    private static final int[] COLOURS = {Color.rgb(70, 110, 160), Color.rgb(90, 140, 90),
            Color.rgb(160, 120, 70), Color.rgb(140, 80, 120), Color.rgb(110, 110, 110)};

    private static final Map<String, StandInDoorbell> REGISTRY = new LinkedHashMap<>();
    private static final Object PORT_LOCK = new Object();
    private static final Map<String, ServerSocket> FIRMWARE_PORTS = new HashMap<>();

    private final String uid;
    private volatile boolean on = true;
    private volatile boolean onLan = true;
    private volatile String ip = "127.0.0.1";
    /** Set once a LAN search found it: from then on it listens on its firmware port. */
    private volatile boolean found = false;
    private final Set<Camera> sessions = new LinkedHashSet<>();

    private final Map<Integer, byte[]> params = new HashMap<>();
    private String lockPassword;
    private long clockOffsetMs;
    private final Map<Integer, String> pushTokens = new HashMap<>();
    private int firmwareVersion = version(3, 2, 79, 20);
    private int firmwareBytes = 0;
    private final List<WifiNetwork> wifiNetworks = new ArrayList<>();
    private WifiNetwork wifi;

    private final List<LogRecord> callLog = new ArrayList<>();
    private final List<LogRecord> alarmLog = new ArrayList<>();
    private LogRecord ringingCall = null;
    private LogRecord activeCall = null;
    private int rebootCount = 0;
    private int lockOpenCount = 0;
    private boolean speakerOn = false;
    private int frameCount = 0;

    private StandInDoorbell(String uid) {
        this.uid = uid;
        restoreDefaults();
        wifiNetworks.add(new WifiNetwork("HomeNet", "homenet123", 6, 80));
        wifiNetworks.add(new WifiNetwork("Neighbour", "neighbour1", 5, 45));
        wifiNetworks.add(new WifiNetwork("CafeFree", "", 1, 30));
        wifi = wifiNetworks.get(0);
    }

    // ---------------------------------------------------------------- registry

    /** Switches the doorbell with this UID on, creating it with the defaults the first time. */
    public static StandInDoorbell switchOn(String uid) {
        StandInDoorbell doorbell;
        synchronized (StandInDoorbell.class) {
            doorbell = REGISTRY.get(key(uid));
            if (doorbell == null) {
                doorbell = new StandInDoorbell(uid);
                REGISTRY.put(key(uid), doorbell);
            }
            doorbell.on = true;
        }
        return doorbell;
    }

    /** The doorbell with this UID, on or off; null if there is none. */
    public static synchronized StandInDoorbell get(String uid) {
        return uid == null ? null : REGISTRY.get(key(uid));
    }

    /** Switches the doorbell off: its sessions end ("disconnected") and it answers nothing. */
    public static void switchOff(String uid) {
        StandInDoorbell doorbell = get(uid);
        if (doorbell != null) {
            doorbell.on = false;
            doorbell.dropSessions();
        }
        updateFirmwarePorts();
    }

    /** Removes every doorbell (their sessions end) and closes the firmware ports. */
    public static void reset() {
        List<StandInDoorbell> all;
        synchronized (StandInDoorbell.class) {
            all = new ArrayList<>(REGISTRY.values());
            REGISTRY.clear();
        }
        for (StandInDoorbell doorbell : all) {
            doorbell.on = false;
            doorbell.dropSessions();
        }
        updateFirmwarePorts();
    }

    static st_LanSearchInfo2[] searchLan() {
        List<st_LanSearchInfo2> answers = new ArrayList<>();
        synchronized (StandInDoorbell.class) {
            for (StandInDoorbell doorbell : REGISTRY.values()) {
                if (doorbell.on && doorbell.onLan) {
                    doorbell.found = true;
                    answers.add(new st_LanSearchInfo2(doorbell.uid.getBytes(), doorbell.ip.getBytes(), FIRMWARE_PORT));
                }
            }
        }
        updateFirmwarePorts();
        return answers.toArray(new st_LanSearchInfo2[answers.size()]);
    }

    private static String key(String uid) {
        return uid.toUpperCase();
    }

    // ---------------------------------------------------------------- settings of the host

    public String getUID() {
        return uid;
    }

    public boolean isOnLan() {
        return onLan;
    }

    public StandInDoorbell setOnLan(boolean onLan) {
        this.onLan = onLan;
        if (!onLan) {
            updateFirmwarePorts();
        }
        return this;
    }

    public StandInDoorbell setIp(String ip) {
        this.ip = ip;
        return this;
    }

    /** Sets white-list user 0..2 (user 0 is the administrator); an empty name clears it. */
    public synchronized StandInDoorbell setUser(int index, String name, String password) {
        byte[] users = params.get(ZILINK_USER);
        int pos = index * USER_BLOCK;
        java.util.Arrays.fill(users, pos, pos + USER_BLOCK, (byte) 0);
        putInt(users, pos + 8, index == 0 ? 1 : 0);
        putString(users, pos + 12, name, 32);
        putString(users, pos + 44, password, 32);
        return this;
    }

    public synchronized String getUserName(int index) {
        return getString(params.get(ZILINK_USER), index * USER_BLOCK + 12, 32);
    }

    public synchronized String getUserPassword(int index) {
        return getString(params.get(ZILINK_USER), index * USER_BLOCK + 44, 32);
    }

    public synchronized StandInDoorbell setLockPassword(String password) {
        lockPassword = password;
        return this;
    }

    public synchronized String getLockPassword() {
        return lockPassword;
    }

    /** The version as "a.b.c.d", as FirmwareUpgradleActivity shows it. */
    public synchronized String getFirmwareVersion() {
        return ((firmwareVersion >>> 24) & 0xFF) + "." + ((firmwareVersion >>> 16) & 0xFF) + "."
                + ((firmwareVersion >>> 8) & 0xFF) + "." + (firmwareVersion & 0xFF);
    }

    public synchronized StandInDoorbell setFirmwareVersion(String version) {
        Integer parsed = parseVersion(version);
        if (parsed != null) {
            firmwareVersion = parsed;
        }
        return this;
    }

    /** Bytes of the last firmware file received on the firmware port. */
    public synchronized int getReceivedFirmwareBytes() {
        return firmwareBytes;
    }

    public synchronized String getWifiSsid() {
        return wifi == null ? "" : wifi.ssid;
    }

    /** The stored setting (payload of sub-command 1, 2, 4, 5, 6, 7 or 12), a copy. */
    public synchronized byte[] getSetting(int subCmd) {
        byte[] setting = params.get(subCmd);
        return setting == null ? null : setting.clone();
    }

    public synchronized int getRebootCount() {
        return rebootCount;
    }

    public synchronized int getLockOpenCount() {
        return lockOpenCount;
    }

    /** The push token the phone gave for this mobile type (1 XG, 3 JPush), or null. */
    public synchronized String getPushToken(int mobileType) {
        return pushTokens.get(mobileType);
    }

    public synchronized boolean isSpeakerOn() {
        return speakerOn;
    }

    public synchronized int getCallLogCount() {
        return callLog.size();
    }

    public synchronized int getAlarmLogCount() {
        return alarmLog.size();
    }

    /** True while the button was pressed and nobody answered, refused or ended the call. */
    public synchronized boolean isRinging() {
        return ringingCall != null;
    }

    /** True from the press until the call ends (ringing or talking). */
    public synchronized boolean isCallOn() {
        return ringingCall != null || activeCall != null;
    }

    /** The number of sessions open to this doorbell. */
    public synchronized int getSessionCount() {
        return sessions.size();
    }

    // ---------------------------------------------------------------- events

    /**
     * A visitor presses the button: a call-log entry (missed until answered) and event 160 to
     * every session. Returns false if it is off or a call is already on.
     */
    public boolean pressButton() {
        List<Camera> targets;
        byte[] event;
        synchronized (this) {
            if (!on || isCallOn()) {
                return false;
            }
            Calendar now = deviceTime();
            ringingCall = new LogRecord(0, "", now);
            insert(callLog, ringingCall);
            event = eventFrame(now, EVENT_DOORBELL_START);
            targets = sessionsOnChannel0();
        }
        for (Camera camera : targets) {
            camera.deliverIOCtrl(0, 8191, event);
        }
        return true;
    }

    /** The call ends at the doorbell: event 161 to every session. False if no call is on. */
    public boolean endCall() {
        List<Camera> targets;
        byte[] event;
        synchronized (this) {
            if (!on || !isCallOn()) {
                return false;
            }
            ringingCall = null;
            activeCall = null;
            event = eventFrame(deviceTime(), EVENT_DOORBELL_STOP);
            targets = sessionsOnChannel0();
        }
        for (Camera camera : targets) {
            camera.deliverIOCtrl(0, 8191, event);
        }
        return true;
    }

    /**
     * An alarm (0 IO, 1 motion, 2 serial) adds an alarm-log entry. Motion and IO alarms are only
     * detected while their switch (sub-command 4: motion @0, IO @8) is on. Returns whether it was recorded.
     */
    public synchronized boolean raiseAlarm(int type) {
        byte[] alarm = params.get(ZILINK_ALARM);
        if (!on || (type == ALARM_MOTION && getInt(alarm, 0) != 1)
                || (type == ALARM_IO && getInt(alarm, 8) != 1)) {
            return false;
        }
        insert(alarmLog, new LogRecord(type, "", deviceTime()));
        return true;
    }

    /** Puts an earlier call (state 1 answered by name, 0 missed) into the call log. */
    public synchronized void addCallRecord(int year, int month, int day, int hour, int minute, int second,
                                           String name, int state) {
        insert(callLog, new LogRecord(state, name, calendar(year, month, day, hour, minute, second)));
    }

    /** Puts an earlier alarm of this type into the alarm log. */
    public synchronized void addAlarmRecord(int year, int month, int day, int hour, int minute, int second,
                                            int type) {
        insert(alarmLog, new LogRecord(type, "", calendar(year, month, day, hour, minute, second)));
    }

    // ---------------------------------------------------------------- sessions (Camera)

    synchronized boolean openSession(Camera camera) {
        if (!on) {
            return false;
        }
        sessions.add(camera);
        return true;
    }

    synchronized void closeSession(Camera camera) {
        sessions.remove(camera);
        if (speakerOn) {
            speakerOn = false;
        }
    }

    /** Logs on to a channel: any white-list user with a name, by name and password. */
    synchronized boolean checkLogon(String account, String password) {
        for (int i = 0; i < 3; i++) {
            String name = getUserName(i);
            if (name.length() > 0 && name.equals(account) && getUserPassword(i).equals(password)) {
                return true;
            }
        }
        return false;
    }

    synchronized void setSpeaker(Camera camera, boolean speaking) {
        speakerOn = speaking;
    }

    /** The next video frame: a plain picture whose shade moves a little each frame. */
    Bitmap captureFrame() {
        int n;
        synchronized (this) {
            n = frameCount++;
        }
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        int base = COLOURS[0];
        int shade = (n % 40);
        frame.eraseColor(Color.rgb(Color.red(base) + shade, Color.green(base) + shade, Color.blue(base) + shade));
        return frame;
    }

    /** Answers one IO-control message of a session; the answer goes back through the Camera. */
    void handleIOCtrl(Camera camera, int avChannel, int type, byte[] data) {
        List<byte[]> pictures = null;
        List<byte[]> pictureInfos = null;
        byte[] reply = null;
        int replyType = 0;
        List<Camera> hangUps = null;
        byte[] hangUpEvent = null;
        synchronized (this) {
            if (!on) {
                return;
            }
            switch (type) {
                case 808:
                    replyType = 809;
                    reply = new byte[4 + 8];
                    putInt(reply, 0, 1);
                    System.arraycopy(AVIOCTRLDEFs.SStreamDef.parseContent(0, 0), 0, reply, 4, 8);
                    break;
                case 810:
                    // the audio format: channel @0, codec @4 (none given here)
                    replyType = 811;
                    reply = new byte[8];
                    break;
                case 816:
                    replyType = 817;
                    reply = new byte[64];
                    putInt(reply, 32, firmwareVersion);
                    break;
                case 836:
                    replyType = 837;
                    reply = new byte[67];
                    if (wifi != null) {
                        putString(reply, 0, wifi.ssid, 32);
                        putString(reply, 32, wifi.password, 32);
                        reply[64] = (byte) wifi.mode;
                        reply[65] = (byte) wifi.enctype;
                        reply[66] = (byte) wifi.signal;
                    }
                    break;
                case 832:
                    replyType = 833;
                    reply = new byte[4 + wifiNetworks.size() * 36];
                    putInt(reply, 0, wifiNetworks.size());
                    for (int i = 0; i < wifiNetworks.size(); i++) {
                        WifiNetwork network = wifiNetworks.get(i);
                        int pos = 4 + i * 36;
                        putString(reply, pos, network.ssid, 32);
                        reply[pos + 32] = (byte) network.mode;
                        reply[pos + 33] = (byte) network.enctype;
                        reply[pos + 34] = (byte) network.signal;
                        reply[pos + 35] = (byte) (network == wifi ? 1 : 0);
                    }
                    break;
                case 834:
                    replyType = 835;
                    reply = new byte[4];
                    reply[0] = data.length < 66 ? 1
                            : (byte) joinWifi(getString(data, 0, 32), getString(data, 32, 32), data[64], data[65]);
                    break;
                case 39169:
                case 39171:
                    replyType = type + 1;
                    int cmd = getInt(data, 0);
                    int subCmd = getInt(data, 8);
                    byte[] payload = new byte[FRAME_SIZE - PAYLOAD];
                    if (data.length > PAYLOAD) {
                        System.arraycopy(data, PAYLOAD, payload, 0, Math.min(data.length - PAYLOAD, payload.length));
                    }
                    byte[] answer = new byte[FRAME_SIZE - PAYLOAD];
                    int result;
                    if (cmd == 9002) {
                        result = get(subCmd, payload, answer);
                    } else if (cmd == 9003) {
                        result = set(subCmd, payload);
                    } else if (cmd == 9004) {
                        rebootCount++;
                        result = 0;
                    } else if (cmd == 9005) {
                        restoreDefaults();
                        result = 0;
                    } else if (cmd == 9006) {
                        result = getString(payload, 0, 32).equals(lockPassword) ? 0 : -1;
                        if (result == 0) {
                            lockOpenCount++;
                        }
                    } else if (cmd == 9007 || cmd == 9008) {
                        int respType = cmd == 9008 ? 2 : getInt(payload, 0);
                        result = -1;
                        if (respType == 1 && ringingCall != null) {
                            ringingCall.type = 1;
                            ringingCall.name = getString(payload, 4, 32);
                            activeCall = ringingCall;
                            ringingCall = null;
                            result = 0;
                        } else if (respType == 2 && isCallOn()) {
                            ringingCall = null;
                            activeCall = null;
                            hangUpEvent = eventFrame(deviceTime(), EVENT_DOORBELL_STOP);
                            hangUps = sessionsOnChannel0();
                            result = 0;
                        }
                    } else if (cmd == 9000) {
                        pushTokens.put(getInt(payload, 0), getString(payload, 4, 128));
                        result = 0;
                    } else {
                        result = -1;
                    }
                    reply = new byte[FRAME_SIZE];
                    putInt(reply, 0, cmd);
                    putInt(reply, 4, result);
                    putInt(reply, 8, subCmd);
                    System.arraycopy(answer, 0, reply, PAYLOAD, answer.length);
                    break;
                case 39173:
                    // MITAZA_DBELL_MSG_TFFILE: event type @8 (1 alarm, 2 call), year short @12,
                    // month @14, day @15, hour @16, minute @17, second @18
                    if (data.length < 19 || !camera.isFileStarted(avChannel)) {
                        break;
                    }
                    int eventType = getInt(data, 8);
                    LogRecord record = findRecord(eventType == 2 ? callLog : alarmLog, getShort(data, 12),
                            data[14], data[15], data[16], data[17], data[18]);
                    if (record == null) {
                        break;
                    }
                    pictures = new ArrayList<>();
                    pictureInfos = new ArrayList<>();
                    for (int i = 0; i < PICTURES_PER_RECORD; i++) {
                        pictureInfos.add(pictureInfo(record, eventType, i));
                        pictures.add(picture(i));
                    }
                    break;
                default:
                    break;
            }
        }
        if (reply != null) {
            camera.deliverIOCtrl(avChannel, replyType, reply);
        }
        if (pictures != null) {
            for (int i = 0; i < pictures.size(); i++) {
                camera.deliverFile(avChannel, pictureInfos.get(i), pictures.get(i));
            }
        }
        if (hangUps != null) {
            for (Camera target : hangUps) {
                target.deliverIOCtrl(0, 8191, hangUpEvent);
            }
        }
    }

    // ---------------------------------------------------------------- settings (sub-commands)

    private static final int ZILINK_SYSTEM = 1;
    private static final int ZILINK_USER = 2;
    private static final int ZILINK_INTERFACE = 3;
    private static final int ZILINK_ALARM = 4;
    private static final int ZILINK_LOCK = 5;
    private static final int ZILINK_TIME = 6;
    private static final int ZILINK_PUSH = 7;
    private static final int ZILINK_CALLLOG = 10;
    private static final int ZILINK_ALARMLOG = 11;
    private static final int ZILINK_AUDIO = 12;
    private static final int ZILINK_CALLSTATUS = 13;
    private static final int ZILINK_SDCARD = 14;
    private static final int ZILINK_FORMAT = 15;

    private void restoreDefaults() {
        byte[] system = new byte[36];
        putInt(system, 0, 1);
        putInt(system, 4, 1);
        putInt(system, 8, 120);
        putInt(system, 12, 120);
        putInt(system, 16, 30);
        params.put(ZILINK_SYSTEM, system);

        params.put(ZILINK_USER, new byte[3 * USER_BLOCK]);
        setUser(0, "admin", "admin");

        params.put(ZILINK_INTERFACE, new byte[32]);

        byte[] alarm = new byte[28];
        putInt(alarm, 0, 1);
        putInt(alarm, 8, 0);
        params.put(ZILINK_ALARM, alarm);

        byte[] lock = new byte[96];
        putInt(lock, 0, 0);
        putInt(lock, 4, 5);
        putInt(lock, 8, 1);
        params.put(ZILINK_LOCK, lock);
        lockPassword = "123456";

        byte[] time = new byte[120];
        putInt(time, 0, 0);
        putInt(time, 4, 1);
        putString(time, 8, "pool.ntp.org", 64);
        putInt(time, 72, 123);
        params.put(ZILINK_TIME, time);
        clockOffsetMs = 0;

        byte[] push = new byte[28];
        putInt(push, 0, 1);
        putInt(push, 4, 1);
        params.put(ZILINK_PUSH, push);

        // only the two volumes are known of the audio setting: input short @244, output @246
        byte[] audio = new byte[248];
        putShort(audio, 244, 50);
        putShort(audio, 246, 50);
        params.put(ZILINK_AUDIO, audio);
    }

    /** Fills the answer payload of a GET; returns the result (0, or -1 for an unknown one). */
    private int get(int subCmd, byte[] request, byte[] answer) {
        switch (subCmd) {
            case ZILINK_TIME: {
                byte[] time = params.get(ZILINK_TIME);
                System.arraycopy(time, 0, answer, 0, time.length);
                Calendar now = deviceTime();
                int[] fields = {now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
                        now.get(Calendar.MILLISECOND)};
                for (int i = 0; i < fields.length; i++) {
                    putInt(answer, 76 + i * 4, fields[i]);
                }
                return 0;
            }
            case ZILINK_LOCK: {
                // the lock passwords are never read back
                System.arraycopy(params.get(ZILINK_LOCK), 0, answer, 0, 12);
                return 0;
            }
            case ZILINK_CALLLOG:
            case ZILINK_ALARMLOG: {
                boolean calls = subCmd == ZILINK_CALLLOG;
                List<LogRecord> log = calls ? callLog : alarmLog;
                int pages = Math.max(1, (log.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
                // the page asked for is packet_id, the request's first byte
                int page = Math.max(1, request[0]);
                int first = (page - 1) * ENTRIES_PER_PAGE;
                int count = Math.max(0, Math.min(ENTRIES_PER_PAGE, log.size() - first));
                answer[0] = (byte) pages;
                answer[1] = (byte) page;
                answer[2] = (byte) count;
                for (int i = 0; i < count; i++) {
                    LogRecord record = log.get(first + i);
                    if (calls) {
                        int pos = 4 + i * CALL_ENTRY;
                        putString(answer, pos, record.name, 32);
                        answer[pos + 32] = (byte) record.type;
                        putDate(answer, pos + 34, record.time);
                    } else {
                        int pos = 4 + i * ALARM_ENTRY;
                        answer[pos] = (byte) record.type;
                        putDate(answer, pos + 2, record.time);
                    }
                }
                return 0;
            }
            case ZILINK_CALLSTATUS: {
                if (ringingCall != null) {
                    putInt(answer, 4, 1);
                    putDateInts(answer, 8, ringingCall.time);
                    putDateInts(answer, 36, deviceTime());
                }
                return 0;
            }
            case ZILINK_SDCARD:
                putSdSizes(answer);
                return 0;
            case ZILINK_FORMAT:
                callLog.clear();
                alarmLog.clear();
                ringingCall = null;
                activeCall = null;
                putSdSizes(answer);
                return 0;
            default:
                byte[] setting = params.get(subCmd);
                if (setting == null) {
                    return -1;
                }
                System.arraycopy(setting, 0, answer, 0, setting.length);
                return 0;
        }
    }

    /** Stores a SET; returns the result (0, or -1 if refused). */
    private int set(int subCmd, byte[] payload) {
        byte[] setting = params.get(subCmd);
        if (setting == null || subCmd == ZILINK_CALLLOG || subCmd == ZILINK_ALARMLOG) {
            return -1;
        }
        if (subCmd == ZILINK_LOCK) {
            // a password change needs the current lock password in old_pwd @16, new_pwd @48
            if (getInt(payload, 12) == 1) {
                String newPassword = getString(payload, 48, 32);
                if (!getString(payload, 16, 32).equals(lockPassword) || newPassword.length() == 0) {
                    return -1;
                }
                lockPassword = newPassword;
            }
            System.arraycopy(payload, 0, setting, 0, 12);
            return 0;
        }
        if (subCmd == ZILINK_TIME) {
            // NTP off and a date at 76 set the clock
            if (getInt(payload, 4) == 0 && getInt(payload, 76) > 0) {
                Calendar wanted = calendar(getInt(payload, 76), getInt(payload, 80), getInt(payload, 84),
                        getInt(payload, 88), getInt(payload, 92), getInt(payload, 96));
                clockOffsetMs = wanted.getTimeInMillis() - System.currentTimeMillis();
            } else if (getInt(payload, 4) == 1) {
                clockOffsetMs = 0;
            }
            System.arraycopy(payload, 0, setting, 0, 76);
            return 0;
        }
        System.arraycopy(payload, 0, setting, 0, setting.length);
        return 0;
    }

    private int joinWifi(String ssid, String password, int mode, int enctype) {
        if (ssid.length() == 0) {
            return 1;
        }
        for (WifiNetwork network : wifiNetworks) {
            if (network.ssid.equals(ssid)) {
                if (network.enctype != 1 && !network.password.equals(password)) {
                    return 1;
                }
                wifi = network;
                return 0;
            }
        }
        // a network the doorbell cannot see (typed in by hand) is taken as given
        wifi = new WifiNetwork(ssid, password, enctype, 0);
        wifi.mode = mode;
        return 0;
    }

    private int usedKb() {
        return (callLog.size() + alarmLog.size()) * PICTURES_PER_RECORD * PICTURE_KB;
    }

    private void putSdSizes(byte[] answer) {
        putInt(answer, 0, SD_TOTAL_KB);
        putInt(answer, 4, usedKb());
        putInt(answer, 8, SD_TOTAL_KB - usedKb());
    }

    // ---------------------------------------------------------------- logs and pictures

    private static class LogRecord {
        int type;
        String name;
        final Calendar time;

        LogRecord(int type, String name, Calendar time) {
            this.type = type;
            this.name = name;
            this.time = time;
        }
    }

    /** Logs stay oldest first. */
    private static void insert(List<LogRecord> log, LogRecord record) {
        int i = log.size();
        while (i > 0 && log.get(i - 1).time.after(record.time)) {
            i--;
        }
        log.add(i, record);
    }

    private static LogRecord findRecord(List<LogRecord> log, int year, int month, int day, int hour, int minute, int second) {
        for (LogRecord record : log) {
            Calendar t = record.time;
            if (t.get(Calendar.YEAR) == year && t.get(Calendar.MONTH) + 1 == month
                    && t.get(Calendar.DAY_OF_MONTH) == day && t.get(Calendar.HOUR_OF_DAY) == hour
                    && t.get(Calendar.MINUTE) == minute && t.get(Calendar.SECOND) == second) {
                return record;
            }
        }
        return null;
    }

    /** MITAZA_FRAMEINFO_IMAGES of one picture (see IRegisterIOTCListener.receiveFileData). */
    private static byte[] pictureInfo(LogRecord record, int eventType, int index) {
        byte[] info = new byte[16];
        putDate(info, 0, record.time);
        putShort(info, 8, 0x4E);
        info[10] = (byte) eventType;
        info[11] = (byte) index;
        info[12] = (byte) PICTURES_PER_RECORD;
        return info;
    }

    /** A plain JPEG picture, one colour per index. */
    private static byte[] picture(int index) {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOURS[(index + 1) % COLOURS.length]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private byte[] eventFrame(Calendar time, int event) {
        byte[] frame = new byte[24];
        byte[] day = AVIOCTRLDEFs.STimeDay.parseContent(time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1,
                time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.DAY_OF_WEEK) - 1, time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
        System.arraycopy(day, 0, frame, 0, 8);
        putInt(frame, 12, 0);
        putInt(frame, 16, event);
        return frame;
    }

    private List<Camera> sessionsOnChannel0() {
        List<Camera> targets = new ArrayList<>();
        for (Camera camera : sessions) {
            if (camera.isChannelConnected(0)) {
                targets.add(camera);
            }
        }
        return targets;
    }

    private void dropSessions() {
        List<Camera> open;
        synchronized (this) {
            open = new ArrayList<>(sessions);
            ringingCall = null;
            activeCall = null;
        }
        for (Camera camera : open) {
            camera.sessionLost(this);
        }
    }

    private Calendar deviceTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        return now;
    }

    private static Calendar calendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c;
    }

    // ---------------------------------------------------------------- Wi-Fi

    private static class WifiNetwork {
        final String ssid;
        final String password;
        int mode = 1;
        final int enctype;
        final int signal;

        WifiNetwork(String ssid, String password, int enctype, int signal) {
            this.ssid = ssid;
            this.password = password;
            this.enctype = enctype;
            this.signal = signal;
        }
    }

    // ---------------------------------------------------------------- firmware port

    /** Opens port 5000 on the IP of each found doorbell that is on and on the LAN; closes the others. */
    private static void updateFirmwarePorts() {
        Set<String> wanted = new LinkedHashSet<>();
        synchronized (StandInDoorbell.class) {
            for (StandInDoorbell doorbell : REGISTRY.values()) {
                if (doorbell.on && doorbell.onLan && doorbell.found) {
                    wanted.add(doorbell.ip);
                }
            }
        }
        synchronized (PORT_LOCK) {
            java.util.Iterator<Map.Entry<String, ServerSocket>> it = FIRMWARE_PORTS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ServerSocket> entry = it.next();
                if (!wanted.contains(entry.getKey())) {
                    try {
                        entry.getValue().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    it.remove();
                }
            }
            for (String address : wanted) {
                if (!FIRMWARE_PORTS.containsKey(address)) {
                    try {
                        ServerSocket server = new ServerSocket();
                        server.setReuseAddress(true);
                        server.bind(new java.net.InetSocketAddress(InetAddress.getByName(address), FIRMWARE_PORT));
                        FIRMWARE_PORTS.put(address, server);
                        startAccepting(server, address);
                    } catch (IOException e) {
                        System.err.println("StandInDoorbell: cannot open firmware port " + address + ":"
                                + FIRMWARE_PORT + ": " + e);
                    }
                }
            }
        }
    }

    private static void startAccepting(final ServerSocket server, final String address) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread client = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serveFirmware(socket, address);
                            }
                        }, "doorbell-firmware-client");
                        client.setDaemon(true);
                        client.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "doorbell-firmware-" + address);
        thread.setDaemon(true);
        thread.start();
    }

    private static void serveFirmware(Socket socket, String address) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String login = readLine(in);
            StandInDoorbell doorbell = null;
            if (login != null && login.startsWith("LOGIN ")) {
                String rest = login.substring(6);
                int space = rest.indexOf(' ');
                String user = space < 0 ? rest : rest.substring(0, space);
                String password = space < 0 ? "" : rest.substring(space + 1);
                doorbell = findForLogon(address, user, password);
            }
            if (doorbell == null) {
                writeLine(out, "FAIL");
                return;
            }
            writeLine(out, "OK");
            String file = readLine(in);
            if (file == null || !file.startsWith("FILE ")) {
                return;
            }
            String[] parts = file.split(" ", 3);
            int size = Integer.parseInt(parts[1]);
            String name = parts.length > 2 ? parts[2] : "";
            byte[] buffer = new byte[4096];
            int received = 0;
            int percent = -1;
            while (received < size) {
                int n = in.read(buffer, 0, Math.min(buffer.length, size - received));
                if (n < 0) {
                    return;
                }
                received += n;
                int now = (int) (received * 100L / size);
                if (now != percent) {
                    percent = now;
                    writeLine(out, "UPLOAD " + percent);
                }
            }
            if (size == 0) {
                writeLine(out, "UPLOAD 100");
            }
            for (int p = 10; p <= 100; p += 10) {
                writeLine(out, "UPGRADE " + p);
            }
            doorbell.firmwareInstalled(name, received);
            writeLine(out, "DONE");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static synchronized StandInDoorbell findForLogon(String address, String user, String password) {
        for (StandInDoorbell doorbell : REGISTRY.values()) {
            if (doorbell.on && doorbell.onLan && doorbell.ip.equals(address)) {
                synchronized (doorbell) {
                    String name = doorbell.getUserName(0);
                    if (name.length() > 0 && name.equals(user) && doorbell.getUserPassword(0).equals(password)) {
                        return doorbell;
                    }
                }
            }
        }
        return null;
    }

    private synchronized void firmwareInstalled(String fileName, int bytes) {
        firmwareBytes = bytes;
        Integer parsed = parseVersion(fileName);
        if (parsed != null) {
            firmwareVersion = parsed;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("US-ASCII"));
        out.flush();
    }

    private static Integer parseVersion(String text) {
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)").matcher(text == null ? "" : text);
        if (!m.find()) {
            return null;
        }
        return version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
    }

    private static int version(int a, int b, int c, int d) {
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (c & 0xFF) << 8 | (d & 0xFF);
    }

    // ---------------------------------------------------------------- bytes

    private static void putInt(byte[] data, int pos, int value) {
        System.arraycopy(Packet.intToByteArray_Little(value), 0, data, pos, 4);
    }

    private static void putShort(byte[] data, int pos, int value) {
        System.arraycopy(Packet.shortToByteArray_Little((short) value), 0, data, pos, 2);
    }

    private static int getInt(byte[] data, int pos) {
        return pos + 4 <= data.length ? Packet.byteArrayToInt_Little(data, pos) : 0;
    }

    private static int getShort(byte[] data, int pos) {
        return Packet.byteArrayToShort_Little(data, pos);
    }

    /** A string in a zero-padded slot; a longer one is cut, leaving room for the final zero. */
    private static void putString(byte[] data, int pos, String text, int slot) {
        byte[] bytes = (text == null ? "" : text).getBytes();
        System.arraycopy(bytes, 0, data, pos, Math.min(bytes.length, slot - 1));
    }

    private static String getString(byte[] data, int pos, int slot) {
        int end = pos;
        while (end < pos + slot && end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, pos, end - pos);
    }

    /** year short, month, day, hour, minute, second (7 bytes) */
    private static void putDate(byte[] data, int pos, Calendar t) {
        putShort(data, pos, t.get(Calendar.YEAR));
        data[pos + 2] = (byte) (t.get(Calendar.MONTH) + 1);
        data[pos + 3] = (byte) t.get(Calendar.DAY_OF_MONTH);
        data[pos + 4] = (byte) t.get(Calendar.HOUR_OF_DAY);
        data[pos + 5] = (byte) t.get(Calendar.MINUTE);
        data[pos + 6] = (byte) t.get(Calendar.SECOND);
    }

    /** year - 2000, month, day, hour, minute, second as ints (24 bytes) */
    private static void putDateInts(byte[] data, int pos, Calendar t) {
        putInt(data, pos, t.get(Calendar.YEAR) - 2000);
        putInt(data, pos + 4, t.get(Calendar.MONTH) + 1);
        putInt(data, pos + 8, t.get(Calendar.DAY_OF_MONTH));
        putInt(data, pos + 12, t.get(Calendar.HOUR_OF_DAY));
        putInt(data, pos + 16, t.get(Calendar.MINUTE));
        putInt(data, pos + 20, t.get(Calendar.SECOND));
    }
}
