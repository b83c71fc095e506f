/*
 * Stand-in for st_LanSearchInfo2 of the doorbell maker's P2P library (TUTK IOTC): one doorbell
 * found by Camera.SearchLAN(). UID and IP hold exactly the bytes of the strings (no padding).
 */
package com.tutk.IOTC;

public class st_LanSearchInfo2 {
    public byte[] UID;
    public byte[] IP;
    public int port;

    public st_LanSearchInfo2(byte[] uid, byte[] ip, int port) {
        this.UID = uid;
        this.IP = ip;
        this.port = port;
    }
}
