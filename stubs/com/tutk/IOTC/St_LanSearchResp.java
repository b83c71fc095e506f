/*
 * Stand-in for St_LanSearchResp of the doorbell maker's P2P library (TUTK IOTC). The app only
 * declares an array of it (AddBellActivity) and reads no member.
 */
package com.tutk.IOTC;

public class St_LanSearchResp {
}
