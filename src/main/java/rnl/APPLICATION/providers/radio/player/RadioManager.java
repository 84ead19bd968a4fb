package rnl.APPLICATION.providers.radio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import rnl.APPLICATION.providers.radio.RadioStream;

/**
 * Plays a radio stream with MediaPlayer. Each call of with() makes a new manager, so the one that
 * MainActivity shares and the one that a screen binds for itself are separate instances.
 */
public class RadioManager {
    private static final String TAG = "RadioManager";

    private Context context;
    private MediaPlayer player;
    private boolean paused = false;

    public static RadioManager with() {
        return new RadioManager();
    }

    public void bind(Context context) {
        this.context = context.getApplicationContext();
    }

    public void unbind(Context context) {
        stop();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Pauses a playing radio, resumes a paused one, and otherwise plays the stream.
     */
    public void playOrPause(RadioStream stream) {
        if (isPlaying()) {
            player.pause();
            paused = true;
        } else if (paused) {
            player.start();
            paused = false;
        } else {
            play(stream, 0);
        }
    }

    /**
     * Attempt 0 plays the stream's url; attempt n its urls[n - 1]. A failed address moves on to the
     * next attempt, and the radio stops when none is left.
     */
    private void play(RadioStream stream, int attempt) {
        stop();
        if (attempt > stream.urls.length) {
            Log.w(TAG, "No address of the stream could be played");
            return;
        }
        String address = attempt == 0 ? stream.url : stream.urls[attempt - 1];
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "Could not play " + address + " (" + what + ")");
            if (mp == player) {
                play(stream, attempt + 1);
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, Uri.parse(address));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Could not open " + address, e);
            play(stream, attempt + 1);
        }
    }

    private void stop() {
        paused = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
