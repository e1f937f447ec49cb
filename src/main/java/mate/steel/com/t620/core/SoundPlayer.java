package mate.steel.com.t620.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import mate.steel.com.t620.R;

/**
 * Sound playback helper.
 */

public class SoundPlayer {
    private static final String TAG = "SoundPlayer";

    /**
     * Eager singleton. init must run before setVolume, because the player is created only there.
     */
    private static final SoundPlayer INSTANCE = new SoundPlayer();
    private MediaPlayer mediaPlayer;
    private boolean initialized = false;
    private boolean prepared = false;

    private AudioManager.OnAudioFocusChangeListener focusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Do nothing
        }
    };
    private Context context;
    private AudioManager audioManager;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes sounds.
     *
     * @param context the current context
     */
    public void init(Context context) {
        if (context == null) {
            throw new NullPointerException(">>>>>>>>>>>>>>>>>>>>>NullPointerException : applicationContext is null<<<<<<<<<<<<<<<<<");
        }
        // Only the application context is kept, so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();

        //create a media player
        mediaPlayer = MediaPlayer.create(this.context, R.raw.leak_slow_bit);
        // MediaPlayer.create returns an already prepared player, hence the flag. It returns null
        // if creation fails, and the sound then stays uninitialized.
        if (mediaPlayer == null) {
            return;
        }
        prepared = true;

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // audioManager is set only at the end of init, but this listener runs only after
                // playback.
                audioManager.abandonAudioFocus(focusListener);
            }
        });
        //set on error listener
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer also call the completion listener, so focus is
                // abandoned after an error as well.
                return false;
            }
        });

        // Must follow the player's creation, since setVolume uses it directly.
        setVolume(0.7f, 0.7f);

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        initialized = true;
    }


    /**
     * Sets the volume for playing sounds
     *
     * @param leftVolume  left channel volume
     * @param rightVolume right channel volume
     */
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }
}
