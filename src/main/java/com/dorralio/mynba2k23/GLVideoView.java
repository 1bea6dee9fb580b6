/*
 * Keeps one MediaPlayer behind a small state machine so callers can open paths, move the output
 * surface and control playback in any order. setVideoPath resets the player, picks the URI,
 * attaches the current output and prepares in the background. The prepared callback then marks the
 * view ready, replays a kept seek and calls the caller's listener. Every change of output, whether
 * a new texture or the holder appearing or going away, passes through attachSurface, which always
 * prefers the texture's Surface. Errors, a new path and detaching all clear the ready flag, and
 * detaching also releases the player and that Surface for good.
 */
package com.dorralio.mynba2k23;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

/**
 * A SurfaceView that plays a video through its own MediaPlayer. The frames go into the engine's
 * texture when one is set, else into this view's own surface once it exists. Preparing does not
 * wait for the surface. Before the video is prepared, getDuration answers -1 and
 * getCurrentPosition 0, and a seek is kept until then, as android.widget.VideoView does.
 */
public class GLVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = GLVideoView.class.getSimpleName();
    /**
     * One player for the view's whole life; it is released only in onDetachedFromWindow and is
     * never rebuilt.
     */
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * True only from the prepared callback until the next setVideoPath, error or detach; start,
     * pause and the getters reach the player only while it holds.
     */
    private boolean mPrepared = false;
    /**
     * Set by setPlayLocalFile and never cleared here, so every later path is opened as a file.
     */
    private boolean mPlayLocalFile = false;
    /**
     * Milliseconds to seek to once prepared; 0 means none, so a kept seek to 0 is dropped, which
     * still starts at 0.
     */
    private int mSeekWhenPrepared = 0;
    /**
     * Created here from the engine's texture and released here when replaced or on detach.
     */
    private Surface mTextureSurface = null;
    /**
     * The holder from surfaceCreated, or null while no surface exists, in which case attachSurface
     * passes null to setDisplay.
     */
    private SurfaceHolder mHolder = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

    public GLVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
        // The wrappers are installed once and read the caller's listener fields when they fire, so
        // setters called after setVideoPath still take effect.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // A seek asked for early is applied before the caller's listener runs; for example
                // seekTo(4000) before preparation keeps 4000, which is replayed here, so the
                // listener already sees that position.
                if (mSeekWhenPrepared != 0) {
                    mp.seekTo(mSeekWhenPrepared);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Through notifyError, so a player error also clears mPrepared; a false return
                // leaves the error unhandled for MediaPlayer.
                return notifyError(what, extra);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
    }

    /** The next path is opened as a local file rather than as a URL. */
    public void setPlayLocalFile() {
        mPlayLocalFile = true;
    }

    public void setVideoPath(String path) {
        // Cleared before the reset so controls called while the new source prepares are kept or
        // ignored rather than sent to a player in the middle of it.
        mPrepared = false;
        mSeekWhenPrepared = 0;
        try {
            // reset brings the player back to idle so a new data source can be set whatever it was
            // doing.
            mMediaPlayer.reset();
            // File mode turns the path into a file URI; otherwise the string is parsed as given,
            // so a bare path keeps no scheme.
            Uri uri = mPlayLocalFile ? Uri.fromFile(new File(path)) : Uri.parse(path);
            mMediaPlayer.setDataSource(getContext(), uri);
            // The output is attached before prepareAsync so the first decoded frame has somewhere
            // to go.
            attachSurface();
            // Returns at once; the outcome arrives through the prepared or error wrappers set in
            // the constructor.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Unable to open " + path, e);
            // The fragment sets its listeners after setVideoPath, so the error is posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Every open failure is reported with the same two codes; the cause itself is
                    // only in the log.
                    notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        }
    }

    private boolean notifyError(int what, int extra) {
        // Any error invalidates readiness, so controls do nothing until a new path prepares.
        mPrepared = false;
        // With no listener this returns false, so the error counts as unhandled.
        return mOnErrorListener != null && mOnErrorListener.onError(mMediaPlayer, what, extra);
    }

    public void setSurfaceTexture(CDSurfaceTexture surfaceTexture) {
        // Only one texture Surface is owned at a time; a null argument just drops it and falls
        // back to the holder.
        releaseTextureSurface();
        if (surfaceTexture != null) {
            mTextureSurface = new Surface(surfaceTexture);
        }
        // Applied at once, so a texture set during playback redirects the running video as well.
        attachSurface();
    }

    private void releaseTextureSurface() {
        if (mTextureSurface != null) {
            // Only the Surface made here is released; the CDSurfaceTexture passed in is not
            // released by this class.
            mTextureSurface.release();
            mTextureSurface = null;
        }
    }

    private void attachSurface() {
        // The texture wins, so surface callbacks never take frames away from a texture that is
        // set.
        if (mTextureSurface != null) {
            mMediaPlayer.setSurface(mTextureSurface);
        } else {
            mMediaPlayer.setDisplay(mHolder);
        }
    }

    public void start() {
        // Ignored before preparation: unlike a seek, an early start is not kept.
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        // The isPlaying check keeps an already paused or finished video from being paused again.
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            // Only the latest early seek is kept.
            mSeekWhenPrepared = msec;
        }
    }

    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so a later texture change can fall back to it.
        mHolder = holder;
        attachSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropped at once so the player does not keep drawing into a surface that is going away;
        // with no texture, setDisplay gets null.
        mHolder = null;
        attachSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so the getters fall back to their unprepared answers and the controls no longer
        // reach the released player.
        mPrepared = false;
        mMediaPlayer.release();
        releaseTextureSurface();
    }
}
