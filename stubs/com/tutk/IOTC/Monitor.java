/*
 * Stand-in for Monitor of the doorbell maker's P2P library (TUTK IOTC): the view that shows the
 * video of the Camera attached to it. It draws the latest frame, scaled to its size.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends View implements IRegisterIOTCListener {
    private volatile Camera mCamera = null;
    private volatile int mAVChannel = -1;
    private volatile Bitmap mLastFrame = null;
    private float mMaxZoom = 1.0f;
    private final Rect mRect = new Rect();

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /** Shows the frames of this camera's channel from now on. */
    public void attachCamera(Camera camera, int avChannel) {
        deattachCamera();
        if (camera == null) {
            return;
        }
        mAVChannel = avChannel;
        mCamera = camera;
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        Camera camera = mCamera;
        mCamera = null;
        mAVChannel = -1;
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    /** The frame now shown, or null before the first one. */
    public Bitmap getLastFrame() {
        return mLastFrame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = mLastFrame;
        if (frame != null) {
            mRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, mRect, null);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        if (camera == mCamera && avChannel == mAVChannel) {
            mLastFrame = bmp;
            postInvalidate();
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    @Override
    public void receiveFileData(Camera camera, int avChannel, byte[] fileInfo, byte[] fileData) {
    }
}
