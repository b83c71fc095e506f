/*
 * Stand-in for Camera of the doorbell maker's P2P library (TUTK IOTC): the session from the phone
 * to one doorbell. Here the doorbell is a StandInDoorbell of this process, found by its UID.
 *
 * Calls run on the caller's thread (as the library's blocking calls do); what the doorbell answers
 * and every status reaches the registered IRegisterIOTCListener objects on one library thread
 * ("IOTC-delivery"), in the order it happened. Frames of a shown channel come from a second
 * library thread ("IOTC-frames"). A test waits for the answers with Camera.awaitIdle(ms) and
 * then runs the main looper, where the app's Handler gets its Messages.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Camera {
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    /** Session modes of getSessionMode. */
    public static final int SESSION_MODE_P2P = 0;
    public static final int SESSION_MODE_LAN = 2;

    /** A shown channel gets a frame this often. */
    static final int FRAME_INTERVAL_MS = 200;

    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(daemonThreads("IOTC-delivery"));
    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(daemonThreads("IOTC-frames"));

    private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<>();
    private final Object mLock = new Object();
    /** The doorbell of the open session; null while there is none. */
    private volatile StandInDoorbell mDoorbell = null;
    /** Started channels with the account and password they logged on with. */
    private final Map<Integer, String[]> mChannels = new ConcurrentHashMap<>();
    private final Map<Integer, ScheduledFuture<?>> mShows = new ConcurrentHashMap<>();
    private final Map<Integer, Bitmap> mLastFrames = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mFileChannels = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mListening = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mSpeaking = new ConcurrentHashMap<>();
    private volatile int mCamIndex = -1;
    private FileOutputStream mRecording = null;

    public Camera() {
    }

    /** Sets the library up; the stand-in needs nothing. */
    public static void init() {
    }

    /** The doorbells that answer a search on this LAN. */
    public static st_LanSearchInfo2[] SearchLAN() {
        return StandInDoorbell.searchLan();
    }

    /**
     * Waits until every answer and status handed to the library thread so far has reached the
     * listeners. Returns false on timeout.
     */
    public static boolean awaitIdle(long timeoutMs) {
        Future<?> marker = DELIVERY.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        try {
            marker.get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return false;
        }
        mListeners.add(listener);
        return true;
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return mListeners.remove(listener);
    }

    /** Opens the session to the doorbell with this UID (nothing happens if it is already open). */
    public void connect(String uid) {
        synchronized (mLock) {
            if (mDoorbell != null) {
                if (mDoorbell.getUID().equalsIgnoreCase(uid)) {
                    return;
                }
                closeSession();
            }
            deliverSessionInfo(CONNECTION_STATE_CONNECTING);
            StandInDoorbell doorbell = StandInDoorbell.get(uid);
            if (doorbell == null) {
                deliverSessionInfo(CONNECTION_STATE_UNKNOWN_DEVICE);
                return;
            }
            if (!doorbell.openSession(this)) {
                deliverSessionInfo(CONNECTION_STATE_CONNECT_FAILED);
                return;
            }
            mDoorbell = doorbell;
            deliverSessionInfo(CONNECTION_STATE_CONNECTED);
        }
    }

    public void connect(String uid, String pwd) {
        connect(uid);
    }

    /**
     * Starts a channel of the open session, logging on with account and password. A channel
     * already started with the same account and password stays as it is; other credentials log on
     * anew.
     */
    public void start(int avChannel, String viewAccount, String viewPasswd) {
        String acc = viewAccount == null ? "" : viewAccount;
        String pwd = viewPasswd == null ? "" : viewPasswd;
        synchronized (mLock) {
            StandInDoorbell doorbell = mDoorbell;
            if (doorbell == null) {
                return;
            }
            String[] current = mChannels.get(avChannel);
            if (current != null && current[0].equals(acc) && current[1].equals(pwd)) {
                return;
            }
            mChannels.remove(avChannel);
            if (doorbell.checkLogon(acc, pwd)) {
                mChannels.put(avChannel, new String[]{acc, pwd});
                deliverChannelInfo(avChannel, CONNECTION_STATE_CONNECTED);
            } else {
                deliverChannelInfo(avChannel, CONNECTION_STATE_WRONG_PASSWORD);
            }
        }
    }

    /** Closes the session without a report, as the library does. */
    public void disconnect() {
        synchronized (mLock) {
            closeSession();
        }
    }

    /**
     * Drops the thread of a failed connect attempt so that the next connect starts afresh. connect
     * runs on the caller's thread here and keeps no such thread, so there is nothing to drop.
     */
    public void setmThreadConnectDevForNull() {
    }

    public boolean isSessionConnected() {
        return mDoorbell != null;
    }

    public boolean isChannelConnected(int avChannel) {
        return mDoorbell != null && mChannels.containsKey(avChannel);
    }

    /** 2 on the LAN, 0 through P2P, -1 without a session. */
    public int getSessionMode() {
        StandInDoorbell doorbell = mDoorbell;
        if (doorbell == null) {
            return -1;
        }
        return doorbell.isOnLan() ? SESSION_MODE_LAN : SESSION_MODE_P2P;
    }

    /** Sends an IO-control message on a started channel; the answer comes to the listeners. */
    public int sendIOCtrl(int avChannel, int type, byte[] data) {
        StandInDoorbell doorbell = mDoorbell;
        if (doorbell == null || !mChannels.containsKey(avChannel)) {
            return -1;
        }
        doorbell.handleIOCtrl(this, avChannel, type, data == null ? new byte[0] : data);
        return 0;
    }

    /** Shows the channel's video: frames go to the listeners (a Monitor) until stopShow. */
    public void startShow(final int avChannel) {
        synchronized (mLock) {
            if (mDoorbell == null || mShows.containsKey(avChannel)) {
                return;
            }
            ScheduledFuture<?> show = FRAMES.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    pumpFrame(avChannel);
                }
            }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
            mShows.put(avChannel, show);
        }
    }

    public void stopShow(int avChannel) {
        ScheduledFuture<?> show = mShows.remove(avChannel);
        if (show != null) {
            show.cancel(false);
        }
    }

    public boolean isShowing(int avChannel) {
        return mShows.containsKey(avChannel);
    }

    /** Opens the file channel, through which the doorbell sends log pictures. */
    public int startFile(int avChannel) {
        if (mDoorbell == null) {
            return -1;
        }
        mCamIndex = avChannel;
        mFileChannels.put(avChannel, Boolean.TRUE);
        return mCamIndex;
    }

    public void stopFile(int avChannel) {
        mFileChannels.remove(avChannel);
    }

    public boolean isFileStarted(int avChannel) {
        return mDoorbell != null && mFileChannels.containsKey(avChannel);
    }

    /** The index of this phone's file client (its channel here); -1 before startFile. */
    public int getCamIndex() {
        return mCamIndex;
    }

    /** Plays the doorbell's microphone (there is no sound device here: only the state is kept). */
    public void startListening(int avChannel) {
        if (isChannelConnected(avChannel)) {
            mListening.put(avChannel, Boolean.TRUE);
        }
    }

    public void stopListening(int avChannel) {
        mListening.remove(avChannel);
    }

    public boolean isListening(int avChannel) {
        return mListening.containsKey(avChannel);
    }

    /** Sends the phone's microphone to the doorbell's speaker. */
    public void startSpeaking(int avChannel) {
        StandInDoorbell doorbell = mDoorbell;
        if (doorbell != null && isChannelConnected(avChannel)) {
            mSpeaking.put(avChannel, Boolean.TRUE);
            doorbell.setSpeaker(this, true);
        }
    }

    public void stopSpeaking(int avChannel) {
        StandInDoorbell doorbell = mDoorbell;
        mSpeaking.remove(avChannel);
        if (doorbell != null && mSpeaking.isEmpty()) {
            doorbell.setSpeaker(this, false);
        }
    }

    /** The last frame shown on the channel, or null before the first one. */
    public Bitmap Snapshot(int avChannel) {
        return mLastFrames.get(avChannel);
    }

    /**
     * Records the shown video into a file (each frame as JPEG, one after the other) until
     * stopRecording. Returns false if the file cannot be written.
     */
    public boolean startRecording(String path) {
        synchronized (mLock) {
            stopRecording();
            try {
                File file = new File(path);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                mRecording = new FileOutputStream(file);
                for (Bitmap frame : mLastFrames.values()) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, mRecording);
                    break;
                }
                return true;
            } catch (IOException e) {
                mRecording = null;
                return false;
            }
        }
    }

    public void stopRecording() {
        synchronized (mLock) {
            if (mRecording != null) {
                try {
                    mRecording.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRecording = null;
            }
        }
    }

    public boolean isRecording() {
        synchronized (mLock) {
            return mRecording != null;
        }
    }

    /** The doorbell went away (switched off): the session ends with "disconnected". */
    void sessionLost(StandInDoorbell doorbell) {
        synchronized (mLock) {
            if (mDoorbell != doorbell) {
                return;
            }
            closeSession();
            deliverSessionInfo(CONNECTION_STATE_DISCONNECTED);
        }
    }

    private void closeSession() {
        StandInDoorbell doorbell = mDoorbell;
        for (Integer channel : mShows.keySet()) {
            stopShow(channel);
        }
        stopRecording();
        mFileChannels.clear();
        mListening.clear();
        mSpeaking.clear();
        mChannels.clear();
        mCamIndex = -1;
        mDoorbell = null;
        if (doorbell != null) {
            doorbell.closeSession(this);
        }
    }

    private void pumpFrame(int avChannel) {
        StandInDoorbell doorbell = mDoorbell;
        if (doorbell == null || !mShows.containsKey(avChannel)) {
            return;
        }
        Bitmap frame = doorbell.captureFrame();
        mLastFrames.put(avChannel, frame);
        synchronized (mLock) {
            if (mRecording != null) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, mRecording);
            }
        }
        for (IRegisterIOTCListener listener : mListeners) {
            try {
                listener.receiveFrameData(this, avChannel, frame);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    void deliverSessionInfo(final int resultCode) {
        final Camera camera = this;
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                for (IRegisterIOTCListener listener : mListeners) {
                    try {
                        listener.receiveSessionInfo(camera, resultCode);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void deliverChannelInfo(final int avChannel, final int resultCode) {
        final Camera camera = this;
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                for (IRegisterIOTCListener listener : mListeners) {
                    try {
                        listener.receiveChannelInfo(camera, avChannel, resultCode);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void deliverIOCtrl(final int avChannel, final int type, final byte[] data) {
        final Camera camera = this;
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                for (IRegisterIOTCListener listener : mListeners) {
                    try {
                        listener.receiveIOCtrlData(camera, avChannel, type, data);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void deliverFile(final int avChannel, final byte[] fileInfo, final byte[] fileData) {
        final Camera camera = this;
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                for (IRegisterIOTCListener listener : mListeners) {
                    try {
                        listener.receiveFileData(camera, avChannel, fileInfo, fileData);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
