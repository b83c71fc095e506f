/*
 * Stand-in for the listener interface of the doorbell maker's P2P library (TUTK IOTC): what a
 * Camera reports to the objects registered on it. Every call comes from a library thread.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
    /** Session state: 1 connecting, 2 connected, 3 disconnected, 4 unknown device, 8 connect failed. */
    void receiveSessionInfo(Camera camera, int resultCode);

    /** Channel state: 2 connected, 5 wrong account or password. */
    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    /** An IO-control message from the doorbell. */
    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

    /** A decoded video frame while the channel is shown (startShow). */
    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    /**
     * A file from the file channel (startFile): a log picture. fileInfo is laid out as
     * ZILINKEXTCMD.MITAZA_FRAMEINFO_IMAGES: year short @0, month @2, day @3, hour @4, minute @5,
     * second @6, codec_id short @8, event_type @10 (1 alarm, 2 call), img_index @11 (from 0),
     * img_nums @12. fileData holds the JPEG bytes.
     */
    void receiveFileData(Camera camera, int avChannel, byte[] fileInfo, byte[] fileData);
}
