package mate.steel.com.t620.common.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the primary clips, then the secondary ones, one after another, each with its own
 * MediaPlayer, on the main thread. isReady() is asked before every clip: false ends the sequence
 * quietly (released, no onFinished). After the last clip onFinished() is called, once. A clip that
 * cannot be played is skipped.
 */
public abstract class SequencePlayer {
    private final List<AssetFileDescriptor> clips = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private int nextIndex = 0;
    private boolean released = false;

    private final Runnable playNextRunnable = new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };

    /**
     * Either list may be null.
     */
    public SequencePlayer(List<AssetFileDescriptor> primary, List<AssetFileDescriptor> secondary) {
        if (primary != null) {
            clips.addAll(primary);
        }
        if (secondary != null) {
            clips.addAll(secondary);
        }
    }

    /**
     * Called once, after the last clip.
     */
    public abstract void onFinished();

    /**
     * Asked before each clip; false stops the sequence without onFinished.
     */
    public abstract boolean isReady();

    public void start() {
        handler.post(playNextRunnable);
    }

    /**
     * Stops the current clip and drops the rest. onFinished is not called.
     */
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void playNext() {
        releasePlayer();
        if (released) {
            return;
        }
        // isReady may release this player itself, so the flag is checked again.
        if (!isReady() || released) {
            release();
            return;
        }
        if (nextIndex >= clips.size()) {
            released = true;
            onFinished();
            return;
        }
        AssetFileDescriptor clip = clips.get(nextIndex++);
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.post(playNextRunnable);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Handled here, so MediaPlayer does not also call onCompletion.
                    handler.post(playNextRunnable);
                    return true;
                }
            });
            player.setDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(playNextRunnable);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
