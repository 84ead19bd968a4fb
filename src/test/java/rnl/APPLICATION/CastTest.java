/*
 * Drives LivestreamActivity with Cast present, through CastStandIn, whose receiver replies on the
 * main looper. Each test installs it with the variants the receiver refuses, opens the screen and
 * moves a session through start, end, suspend or resume. It then reads the ordered load requests
 * back as variant names. Together the tests fix the chain the screen steps down (720p, 360p, 240p,
 * master), which receiver reports trigger a step, and how the mini controller and local video
 * follow the session.
 */
package rnl.APPLICATION;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.mediarouter.app.MediaRouteButton;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import rnl.APPLICATION.stubs.CastStandIn;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Shared prefix of every variant address; install adds it and loads strips it, with the .m3u8
     * suffix, so tests speak in names like 720p.
     */
    private static final String STREAMS = "https://tv02.cdn.streamhost.example/wavefmtv/";

    private CastStandIn cast;

    @After
    public void uninstall() {
        // Clears the static instance so the next test starts without Cast unless it installs it
        // again.
        CastStandIn.uninstall();
    }

    /** Cast is there; the receiver can't play the named variants of the stream. */
    private void install(String... unplayable) {
        for (int i = 0; i < unplayable.length; i++) {
            // Rewrites the varargs array in place, e.g. 360p becomes prefix + 360p.m3u8, matching
            // the content IDs the screen loads.
            unplayable[i] = STREAMS + unplayable[i] + ".m3u8";
        }
        cast = CastStandIn.install(RuntimeEnvironment.getApplication(), unplayable);
    }

    /** The variants that the receiver was asked to load, in order, once its replies have arrived. */
    private List<String> loads() {
        // Each failed reply can post another load, so the looper is drained until quiet to collect
        // the whole chain before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> loads = new ArrayList<>();
        for (MediaLoadRequestData request : cast.loads) {
            loads.add(request.getMediaInfo().getContentId().replace(STREAMS, "").replace(".m3u8", ""));
        }
        return loads;
    }

    @Test
    public void castButtonIsSetUpForTheReceiver() {
        install();
        LivestreamActivity activity = LivestreamActivityTest.open().get();
        // The button must carry a selector equal to the one built from the app's receiver ID.
        assertEquals(cast.selector, ((MediaRouteButton) activity.findViewById(R.id.cast_button)).getRouteSelector());
    }

    @Test
    public void sessionLoads720pAndShowsTheMiniControllerUntilItEndsOrIsSuspended() {
        install();
        LivestreamActivity activity = LivestreamActivityTest.open().get();
        VideoView video = activity.findViewById(R.id.exomedia_video_view);
        View miniController = activity.findViewById(R.id.cast_mini_controller_container);

        // Starting a session should load 720p with autoplay, stop local playback and show the mini
        // controller.
        cast.startSession();
        assertEquals(List.of("720p"), loads());
        assertTrue(cast.loads.get(0).getAutoplay());
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, miniController.getVisibility());

        // Ending the session hides the controller and resumes local playback on 720p.
        cast.endSession();
        assertEquals(View.GONE, miniController.getVisibility());
        assertEquals(LivestreamActivityTest.STREAM_720P, video.getMediaItem().getUri());
        assertTrue(video.isPlaying());

        cast.startSession();
        // Suspension alone also hides the controller, though the session stays current.
        cast.suspendSession();
        assertEquals(View.GONE, miniController.getVisibility());
    }

    @Test
    public void sessionThatExistsWhenTheScreenOpensGetsOneLoad() {
        install();
        // The session exists before the screen opens, so the screen must find it itself and load
        // exactly once.
        cast.startSession();
        LivestreamActivity activity = LivestreamActivityTest.open().get();
        assertEquals(List.of("720p"), loads());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cast_mini_controller_container).getVisibility());
        assertFalse(((VideoView) activity.findViewById(R.id.exomedia_video_view)).isPlaying());
    }

    @Test
    public void sessionStartedWhileTheScreenIsAwayIsFoundOnResume() {
        install();
        ActivityController<LivestreamActivity> controller = LivestreamActivityTest.open().pause();
        // The session starts while the screen is paused; resume must find it and load once.
        cast.startSession();
        LivestreamActivity activity = controller.resume().get();
        assertEquals(List.of("720p"), loads());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cast_mini_controller_container).getVisibility());
        assertFalse(((VideoView) activity.findViewById(R.id.exomedia_video_view)).isPlaying());
    }

    @Test
    public void failedLoadsStepDownTheQualityChain() {
        // 720p and 360p fail, each failed reply leads to the next variant, and 240p succeeds, so
        // three loads.
        install("720p", "360p");
        LivestreamActivityTest.open();
        cast.startSession();
        assertEquals(List.of("720p", "360p", "240p"), loads());
    }

    @Test
    public void receiverThatPlaysNothingStopsAfterTheMasterPlaylist() {
        // Every variant fails; the chain ends after master with no further load.
        install("720p", "360p", "240p", "master");
        LivestreamActivityTest.open();
        cast.startSession();
        assertEquals(List.of("720p", "360p", "240p", "master"), loads());
    }

    @Test
    public void bufferingAndErrorsStepTheReceiverDown() {
        install();
        LivestreamActivityTest.open();
        cast.startSession();
        // Lets the 720p reply arrive so the receiver is PLAYING before reports start.
        loads();

        // A PLAYING report between them starts the count of BUFFERING reports again.
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        cast.report(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        assertEquals(List.of("720p"), loads());
        // Third BUFFERING in a row steps down from 720p to 360p.
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        assertEquals(List.of("720p", "360p"), loads());

        // An idle report with reason ERROR steps down too, here from 360p to 240p.
        cast.report(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
        assertEquals(List.of("720p", "360p", "240p"), loads());
        // CANCELED is not a failure: no load follows.
        cast.report(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        assertEquals(List.of("720p", "360p", "240p"), loads());
        // An error at 240p reloads 240p rather than moving on to master as a failed load does.
        cast.report(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
        assertEquals(List.of("720p", "360p", "240p", "240p"), loads());
    }

    @Test
    public void statusIsCountedOnceAfterAResumeAndNotAfterTheScreenCloses() {
        install();
        cast.startSession();
        ActivityController<LivestreamActivity> controller = LivestreamActivityTest.open();
        // The session was already found on open; resuming it must not leave a second status
        // callback registered.
        cast.resumeSession();
        loads();

        // Two reports stay under the three-in-a-row threshold; a doubly registered callback would
        // count four and step down.
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        cast.report(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        assertEquals(List.of("720p"), loads());

        // After destroy the screen's callback must be gone, so an error that would step down loads
        // nothing.
        controller.pause().stop().destroy();
        cast.report(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
        assertEquals(List.of("720p"), loads());
    }

    @Test
    public void miniControllerButtonPausesAndPlaysTheReceiver() {
        install();
        LivestreamActivity activity = LivestreamActivityTest.open().get();
        CastSession session = cast.startSession();
        loads();
        ImageButton button = activity.findViewById(R.id.cast_play_pause_button);

        // loads() idles so the pause reply and its status update reach the screen, which swaps the
        // icon to play.
        button.performClick();
        loads();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, session.getRemoteMediaClient().getPlayerState());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        loads();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, session.getRemoteMediaClient().getPlayerState());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
