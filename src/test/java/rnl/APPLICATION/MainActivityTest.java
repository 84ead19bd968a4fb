/*
 * Tests the launch screen and RadioManager under Robolectric, whose MediaPlayer shadow plays only
 * the registered station address. launch() also checks that the manifest's launcher intent
 * resolves to MainActivity. The tests cover the radio button's play, pause and resume cycle and
 * the manager's fallback through its addresses. They also check that the shared radio pauses while
 * the livestream screen is open and resumes only if that screen paused it.
 */
package rnl.APPLICATION;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rnl.APPLICATION.providers.radio.RadioStream;
import rnl.APPLICATION.providers.radio.player.RadioManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must match MainActivity's radio address, the only source registered as playable.
     */
    static final String RADIO = "https://stream.wavefm.example/live";

    /** The stream server, stood in by Robolectric's MediaPlayer: the station's address plays. */
    @Before
    public void streamServer() {
        // Duration 3_600_000 ms; a preparation delay of 0 lets prepareAsync complete on the next
        // looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Guards that the launcher opens this activity, so launch() starts what a user would.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static void click(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        // Runs posted work such as the async prepare, so isPlaying reflects the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsBindsTheRadioAndOpensTheLivestream() {
        MainActivity activity = launch();
        click(activity, R.id.radio_button);
        assertTrue(MainActivity.radioManager.isPlaying());

        click(activity, R.id.livestream_button);
        assertEquals(LivestreamActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radioButtonPlaysPausesAndPlaysAgain() {
        MainActivity activity = launch();
        click(activity, R.id.radio_button);
        assertTrue(MainActivity.radioManager.isPlaying());
        click(activity, R.id.radio_button);
        assertFalse(MainActivity.radioManager.isPlaying());
        // The second click set the paused flag, so this one resumes the same player instead of
        // building a new one.
        click(activity, R.id.radio_button);
        assertTrue(MainActivity.radioManager.isPlaying());
    }

    @Test
    public void radioTriesEachAddressInTurnAndStopsWhenNoneIsLeft() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://down.example/a"), new IOException("refused"));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, in order, so each attempt's data source can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RadioManager radio = RadioManager.with();
        radio.bind(RuntimeEnvironment.getApplication());

        radio.playOrPause(new RadioStream("https://down.example/a", new String[]{RADIO, "https://down.example/b"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(radio.isPlaying());
        // Attempt 0 threw in setDataSource and was replaced at once, so the second player plays
        // urls[0].
        assertEquals(DataSource.toDataSource(RADIO), shadowOf(players.get(1)).getDataSource());

        // The playing address fails; the last one is unknown to the server, and nothing is left.
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Three players: the first address, the station, then the last address, which fails too;
        // attempt 3 exceeds the two urls, so no fourth is made.
        assertEquals(3, players.size());
        assertFalse(radio.isPlaying());
    }

    @Test
    public void livestreamPausesThePlayingRadioAndResumesItOnClose() {
        MainActivity activity = launch();
        click(activity, R.id.radio_button);

        ActivityController<LivestreamActivity> livestream = LivestreamActivityTest.open();
        // Opening the livestream pauses the playing shared radio.
        assertFalse(MainActivity.radioManager.isPlaying());
        livestream.pause().stop().destroy();
        assertTrue(MainActivity.radioManager.isPlaying());

        // Radio paused by the user: closing the livestream must not start it, since the screen did
        // not pause it.
        click(activity, R.id.radio_button);
        LivestreamActivityTest.open().pause().stop().destroy();
        assertFalse(MainActivity.radioManager.isPlaying());
    }
}
