/*
 * Extends the platform MediaPlayer with wall-clock accounting of play and pause time, a one-shot
 * asynchronous prepare, listener wiring to a BasePlayerActivity, and error routing back to that
 * activity. init must run before setListener, and setSurfaceHolder before setListener(true),
 * because both read the stored fields. A nonzero start timestamp marks an open play or pause
 * interval; start, pause, stop and the getters fold open intervals into running totals. release
 * clears the activity, after which runError does nothing.
 */
package com.zentefen.utilities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.gui.BasePlayerActivity;
import com.zentefen.gui.VideoPlayerActivity;

import java.io.IOException;

public class ExtendMediaPlayer extends MediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    protected static final String TAG = "ExtendMediaPlayer";
    protected int mStartTimeMsec;
    protected BasePlayerActivity mBasePlayer;
    protected SurfaceHolder mSurfaceHolder;

    protected boolean mIsPrepared = false;
    protected boolean mIsPreparedStarted = false;
    protected Context mContext;
    /**
     * Example: start at 1000 ms, pause at 4000 and start again at 6000 give 3000 ms of play and
     * 2000 ms of pause.
     */
    private long mStartPlayTime, mStartPauseTime, mTotalPlayTime, mTotalPauseTime, mLastTotalPlayTime;

    public void init(BasePlayerActivity basePlayer, Context context) {
        mContext = context;
        mBasePlayer = basePlayer;
    }

    @Override
    public void start() {
        super.start();
        mStartPlayTime = System.currentTimeMillis();
        // Closes the pause interval opened by pause(), if any.
        if (mStartPauseTime != 0) {
            mTotalPauseTime += System.currentTimeMillis() - mStartPauseTime;
            mStartPauseTime = 0;
        }
    }

    @Override
    public void stop() {
        try {
            if (isPlaying()) {
                Log.i(TAG, "Stop Player");
                // Play time is only added while isPlaying() is true, and the interval is closed
                // before the underlying stop.
                if (mStartPlayTime != 0) {
                    mTotalPlayTime += System.currentTimeMillis() - mStartPlayTime;
                    mStartPlayTime = 0;
                }
                super.stop();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // The exception is logged and swallowed, so stop() never throws it to callers.
            Log.e(TAG, "No items in Media player List, " + e.getMessage());
        }
    }

    public void onDestroy() {
        stop();
        // run pending finalizers to release resources.
        System.runFinalization();
    }

    @Override
    public void pause() {
        super.pause();
        mStartPauseTime = System.currentTimeMillis();
        // Zero means no play interval is open, so calling pause twice does not count the same time
        // twice.
        if (mStartPlayTime != 0) {
            mTotalPlayTime += System.currentTimeMillis() - mStartPlayTime;
            mStartPlayTime = 0;
        }
    }

    public long getLastTotalPlayTime() {
        return mLastTotalPlayTime;
    }

    public long getTotalPlayTime() {
        if (mStartPlayTime != 0) {
            mTotalPlayTime += System.currentTimeMillis() - mStartPlayTime;
            // Restarts the open interval at now so the time just added is not counted again by the
            // next call or by pause/stop.
            mStartPlayTime = System.currentTimeMillis();
        }
        // getLastTotalPlayTime returns this snapshot without touching the open interval.
        mLastTotalPlayTime = mTotalPlayTime;
        return mTotalPlayTime;
    }

    public long getTotalPauseTime() {
        if (mStartPauseTime != 0) {
            mTotalPauseTime += System.currentTimeMillis() - mStartPauseTime;
            // Same folding as getTotalPlayTime, for an open pause interval.
            mStartPauseTime = System.currentTimeMillis();
        }
        return mTotalPauseTime;
    }

    public boolean setDataSourcePrepare(String movieString) {
        boolean rc = true;
        // Once prepareAsync has been issued, later calls do nothing and return true; the flag is
        // not cleared by release. If setDataSource or prepareAsync throws, the flag stays false,
        // so a later call retries and this one returns false.
        if (!mIsPreparedStarted) {
            try {
                setDataSource(movieString);
                prepareAsync();
                mIsPreparedStarted = true;
            } catch (Exception e) {
                Log.e(TAG, "setDataSource", e);
                rc = false;
            }
        }
        return rc;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    public void setListener(boolean isFullVideo) {
        setOnCompletionListener(mBasePlayer);
        setOnPreparedListener(mBasePlayer);
        setOnErrorListener(this);
        setOnInfoListener(this);
        setOnSeekCompleteListener(mBasePlayer);
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The full-video path casts the activity to VideoPlayerActivity, so it needs that type and
        // a surface holder set beforehand; otherwise the activity holds a bright-screen wake lock
        // during playback.
        if (isFullVideo) {
            setDisplay(mSurfaceHolder);
            setOnBufferingUpdateListener((VideoPlayerActivity) mBasePlayer);
            setOnVideoSizeChangedListener((VideoPlayerActivity) mBasePlayer);
            setScreenOnWhilePlaying(true);
        } else {
            setWakeMode(mBasePlayer, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
        }
    }

    public void releaseListener() {
        // The completion, error and info listeners remain registered.
        setOnPreparedListener(null);
        setOnSeekCompleteListener(null);
        if (mBasePlayer instanceof VideoPlayerActivity) {
            setOnBufferingUpdateListener(null);
            setDisplay(null);
            setOnVideoSizeChangedListener(null);
        }
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        String reason;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                reason = "Media has been improperly interleaved, e.g. all the video samples first then all the audio ones";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                reason = "A new set of metadata is available";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                reason = "Media cannot be seeked, e.g. live stream";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                reason = "Unspecified media player info";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                reason = "Video is too complex for the decoder; can't decode frames fast enough";
                break;
            default:
                reason = "???";
                break;
        }
        Log.i(TAG, "onInfo what=" + what + " extra=" + extra + " reason=" + reason);
        // Returning false leaves the info event unconsumed; it is only logged.
        return false;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        String reason;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                reason = "";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                reason = "Media server died";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                reason = "Unspecified media player error";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                reason = "";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                reason = "";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                reason = "";
                break;
            default:
                reason = "???";
                break;
        }
        Log.e(TAG, "onError what=" + what + " extra=" + extra + " reason=" + reason);
        // Video players: with no connectivity the error is reported and false returned; while the
        // run counter is not complete the activity restarts and true marks the error handled; a
        // webcast returns false without a report. Other cases report error type 4.
        if (mBasePlayer instanceof VideoPlayerActivity) {
            if (!ConnectivitySample.isConnected()) {
                runError(1);
                return false;
            }
            if (!VideoPlayerActivity.isRunCounterCompleted()) {
                ((VideoPlayerActivity) mBasePlayer).restartActivity(true);
                return true;
            } else if (((VideoPlayerActivity) mBasePlayer).isWebcast()) {
                return false;
            }
        }
        runError(4);
        return false;
    }

    /**
     * Does nothing until init has set both fields, or once release has cleared the activity.
     */
    void runError(final int guiEvenType) {
        if (mContext != null && mBasePlayer != null) {
            mBasePlayer.onCommunicationError(guiEvenType);
        }
    }

    public void setStartTimeMsec(int startTimeMsec) {
        mStartTimeMsec = startTimeMsec;
    }

    public int getStartTimeMsec() {
        return mStartTimeMsec;
    }

    /**
     * True only after setPrepared; release resets it.
     */
    public boolean isMediaPlayerExist() {
        return mIsPrepared;
    }

    public void setPrepared() {
        mIsPrepared = true;
    }

    @Override
    public void prepare() {
        try {
            super.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare", e);
            // Rethrows as an unchecked exception, keeping the IOException as its cause, so callers
            // of prepare need not catch IOException.
            throw new IllegalStateException("prepare failed", e);
        }
    }

    @Override
    public void release() {
        // Cleared before releasing so that runError stops forwarding to the activity afterwards.
        mBasePlayer = null;
        mIsPrepared = false;
        super.release();
    }

}
