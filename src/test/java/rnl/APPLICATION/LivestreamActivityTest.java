/*
 * Robolectric tests of the livestream screen with no Cast installed. It should play the 720p HLS
 * variant in ExoMedia's VideoView without controls, finish on close and release on destroy, toggle
 * its top bar on tap, and go fullscreen only in landscape. open() is also used by CastTest and
 * MainActivityTest as their way to bring the screen up.
 */
package rnl.APPLICATION;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.mediarouter.app.MediaRouteButton;

import com.devbrackets.android.exomedia.core.state.PlaybackState;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LivestreamActivityTest {
    /**
     * Also used by CastTest to check local playback resumes on this variant after a session ends.
     */
    static final Uri STREAM_720P = Uri.parse("https://tv02.cdn.streamhost.example/wavefmtv/720p.m3u8");

    /** Opens the screen and lets its delayed start run. */
    static ActivityController<LivestreamActivity> open() {
        ActivityController<LivestreamActivity> controller = Robolectric.buildActivity(LivestreamActivity.class).setup();
        // Advancing the main looper's clock by 100 ms runs the screen's delayed start; a start
        // delay above that would leave callers seeing no playback yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    @Test
    public void playsThe720pStreamWithoutControlsAndWithoutCast() {
        LivestreamActivity activity = open().get();
        VideoView video = activity.findViewById(R.id.exomedia_video_view);

        assertEquals(STREAM_720P, video.getMediaItem().getUri());
        assertTrue(video.isPlaying());
        assertNull(video.getVideoControls());
        assertEquals(View.GONE, activity.findViewById(R.id.player_view).getVisibility());
        // Without CastStandIn installed the button gets an empty selector, so no routes are
        // offered.
        assertTrue(((MediaRouteButton) activity.findViewById(R.id.cast_button)).getRouteSelector().isEmpty());
    }

    @Test
    public void closeButtonFinishesAndDestroyReleasesThePlayer() {
        ActivityController<LivestreamActivity> controller = open();
        LivestreamActivity activity = controller.get();

        activity.findViewById(R.id.btn_close).performClick();
        // Close only finishes the activity; the player is released when the controller drives it
        // through destroy.
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertEquals(PlaybackState.STOPPED,
                ((VideoView) activity.findViewById(R.id.exomedia_video_view)).getPlaybackState());
    }

    @Test
    public void tapOnTheVideoHidesThenShowsTheTopBar() {
        LivestreamActivity activity = open().get();
        View video = activity.findViewById(R.id.exomedia_video_view);
        View topBar = activity.findViewById(R.id.top_bar);
        // The bar must be laid out: its hidden offset is compared with its height, which would be
        // 0 before layout.
        assertTrue(topBar.getHeight() > 0);

        tap(video);
        assertEquals(0f, topBar.getAlpha(), 0f);
        // Hidden means fully faded and moved up by its own height, e.g. a 56 px bar sits at -56.
        assertEquals(-topBar.getHeight(), topBar.getTranslationY(), 0f);

        tap(video);
        // The second tap restores full opacity and the original position.
        assertEquals(1f, topBar.getAlpha(), 0f);
        assertEquals(0f, topBar.getTranslationY(), 0f);
    }

    @Test
    public void landscapeIsFullscreenAndPortraitIsNot() {
        ActivityController<LivestreamActivity> controller = open();
        LivestreamActivity activity = controller.get();
        View playerView = activity.findViewById(R.id.player_view);
        // The exact flag set expected on player_view in landscape; portrait expects none of them.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(fullscreen(activity));
        assertEquals(immersive, playerView.getSystemUiVisibility());

        rotate(controller, Configuration.ORIENTATION_PORTRAIT);
        assertTrue(!fullscreen(activity));
        assertEquals(0, playerView.getSystemUiVisibility());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down and up at one point 50 ms apart make a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling 300 ms lets delayed tap handling and the bar animation run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void rotate(ActivityController<LivestreamActivity> controller, int orientation) {
        // Copies the current configuration so only the orientation differs.
        Configuration configuration = new Configuration(controller.get().getResources().getConfiguration());
        configuration.orientation = orientation;
        controller.configurationChange(configuration);
    }

    private static boolean fullscreen(LivestreamActivity activity) {
        // Reads the window flag, which is separate from the view's system UI flags checked beside
        // it.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
