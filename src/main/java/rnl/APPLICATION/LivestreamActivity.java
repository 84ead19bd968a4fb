/*
 * Plays a live HLS video stream either locally in an ExoMedia VideoView or on a Google Cast
 * receiver, and pauses the app's radio while this screen is open. onCreate sets up Cast, pauses
 * the radio through MainActivity's shared RadioManager, adopts any Cast session that is already
 * running, and then schedules local playback that starts only if no session was adopted. Cast
 * session events arrive through a listener that onResume registers and onPause removes. Starting
 * or resuming a session pauses local video and shows a mini controller, and ending one restarts
 * local 720p playback. While casting, a status callback steps the receiver down from 720p to 360p
 * to 240p on repeated buffering or errors, and failed loads walk a similar ladder that ends at the
 * master playlist.
 */
package rnl.APPLICATION;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import rnl.APPLICATION.providers.radio.RadioStream;
import rnl.APPLICATION.providers.radio.player.RadioManager;

public class LivestreamActivity extends AppCompatActivity {
    private static final String TAG = "LivestreamActivity";
    /**
     * Master playlist, loaded only as the last cast fallback after 240p fails, under the quality
     * label adaptive.
     */
    private static final String STREAM_URL = "https://tv02.cdn.streamhost.example/wavefmtv/master.m3u8";
    /**
     * Fixed-rendition playlists: local playback and every first cast load use 720p, and the two
     * lower ones form the step-down ladder.
     */
    private static final String STREAM_240P = "https://tv02.cdn.streamhost.example/wavefmtv/240p.m3u8";
    private static final String STREAM_360P = "https://tv02.cdn.streamhost.example/wavefmtv/360p.m3u8";
    private static final String STREAM_720P = "https://tv02.cdn.streamhost.example/wavefmtv/720p.m3u8";

    /**
     * Stays GONE until startCasting attaches a player to it; handleOrientation applies system UI
     * flags to it in either state.
     */
    private PlayerView playerView;
    private VideoView exoMediaVideoView; // For local playback
    /**
     * Created lazily by startCasting and attached to playerView; onStop releases it and sets it to
     * null, so a later startCasting builds a new one.
     */
    private ExoPlayer player; // For local playback
    /**
     * Paired with bufferingRestartRunnable: a removal happens only when both are non-null, and the
     * runnable reference is dropped afterwards.
     */
    private Handler bufferingHandler;
    private Runnable bufferingRestartRunnable;
    private RadioManager radioManager;
    private CastContext castContext;
    private SessionManager sessionManager;
    /**
     * Session this activity is acting on; null means local mode. It is set by the listener's start
     * and resume callbacks, by checkForExistingCastSession and by onResume, and cleared on end,
     * suspend and failures. Every cast helper checks it before use.
     */
    private CastSession castSession;
    private SessionManagerListener<CastSession> sessionManagerListener;
    /**
     * At most one is registered at a time, because setupCustomMiniController unregisters the
     * previous one through cleanupCastMonitoring before registering a new one.
     */
    private RemoteMediaClient.Callback remoteMediaClientCallback;
    /**
     * Set only when onCreate found the radio playing, so onDestroy toggles it back on only in that
     * case.
     */
    private boolean wasRadioPlaying = false;
    /**
     * Label of the last successful cast load, or the label tryLowerQuality has just chosen; the
     * next step down starts from it. It starts at 720p to match loadMediaToCast.
     */
    private String currentStreamQuality = "720p";
    /**
     * Counts status updates that report BUFFERING since the last PLAYING update or successful
     * load, not separate stalls. Reaching MAX_BUFFERING_COUNT (3) triggers a step down and resets
     * it to 0.
     */
    private int bufferingCount = 0;
    private static final int MAX_BUFFERING_COUNT = 3;
    /**
     * Tracks the top bar's animation target, so a tap knows whether to show or hide it. The flag
     * flips when the animation starts, so a tap during a 250 ms animation reverses it.
     */
    private boolean isTopBarVisible = true;

    private static final long BUFFERING_RESTART_DELAY = 10000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Cast context
        try {
            // getSharedInstance can throw when Cast services are unavailable. castContext and
            // sessionManager then stay null, which skips the Cast button setup, listener
            // registration in onResume and checkForExistingCastSession.
            castContext = CastContext.getSharedInstance(this);
            sessionManager = castContext.getSessionManager();
        } catch (Exception e) {
            Log.e(TAG, "Cast context initialization failed", e);
        }

        // Must come before every findViewById that follows, including the ones reached from
        // checkForExistingCastSession through showMiniController.
        setContentView(R.layout.activity_livestream);

        // Initialize RadioManager for pausing radio
        radioManager = RadioManager.with();
        // This instance is bound here and unbound in onDestroy; the radio that gets paused below
        // is the separate instance held in MainActivity.radioManager.
        radioManager.bind(this);

        // Setup Cast button
        MediaRouteButton castButton = findViewById(R.id.cast_button);
        // The button is left unconfigured when the layout lacks it or when Cast setup failed
        // above.
        if (castButton != null && castContext != null) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
        }

        // Setup cast session listener
        setupCastListener();

        // Check for existing cast session
        checkForExistingCastSession();

        // Pause radio if playing
        try {
            // playOrPause is used as a toggle: it is called here only when isPlaying reports true,
            // and onDestroy calls it again only when isPlaying reports false.
            if (MainActivity.radioManager != null) {
                if (MainActivity.radioManager.isPlaying()) {
                    // Set before the toggle, so it stays true even if playOrPause throws;
                    // onDestroy's isPlaying check then decides whether to toggle.
                    wasRadioPlaying = true;
                    // Create a dummy radio stream to pause the radio
                    RadioStream dummyRadioStream = new RadioStream("https://stream.wavefm.example/live", new String[]{"https://stream.wavefm.example/live"});
                    MainActivity.radioManager.playOrPause(dummyRadioStream); // This pauses the radio
                }
            }
        } catch (Exception e) {
            // Radio pause failed
        }

        // Runs after checkForExistingCastSession, so the delayed start inside setupPlayer sees
        // castSession already set and skips local playback when a session exists.
        setupPlayer();
        setupUI();
    }

    /**
     * Only builds the listener; onResume registers it and onPause removes it. Session changes that
     * happen while the activity is paused are not delivered here, so onResume checks the current
     * session again.
     */
    private void setupCastListener() {
        sessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarting(CastSession session) {
                Log.d(TAG, "Cast session starting");
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.d(TAG, "Cast session started");
                // Stored before loadMediaToCast, which returns early while castSession is null.
                castSession = session;

                // Load media to cast device
                loadMediaToCast();

                // Pause local player and show mini controller
                if (exoMediaVideoView != null && exoMediaVideoView.isPlaying()) {
                    exoMediaVideoView.pause();
                    Log.d(TAG, "Paused local ExoMedia VideoView for casting");
                }

                // Besides showing the container, this installs the status callback that drives
                // quality step-down.
                showMiniController();
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.e(TAG, "Cast session start failed with error: " + error);
                castSession = null;
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                Log.d(TAG, "Cast session resumed");
                // Unlike onSessionStarted, no media is loaded here, so the mini controller
                // reflects whatever the receiver already holds.
                castSession = session;

                // Auto-pause local playback if resuming while we have local playback
                if (exoMediaVideoView != null && exoMediaVideoView.isPlaying()) {
                    exoMediaVideoView.pause();
                    Log.d(TAG, "Paused local ExoMedia VideoView for casting resume");
                }

                showMiniController();
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.d(TAG, "Cast session ending");
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Log.d(TAG, "Cast session ended");
                // Must run before castSession is nulled, because cleanupCastMonitoring reaches the
                // media client through castSession to unregister the callback.
                cleanupCastMonitoring();
                castSession = null;

                // Auto-resume local playback when cast session ends
                if (exoMediaVideoView != null) {
                    // Media is always reset to 720p, whatever quality the cast had reached, and
                    // playback starts even if local video was not playing before casting.
                    exoMediaVideoView.setMedia(Uri.parse(STREAM_720P));
                    exoMediaVideoView.start();
                    Log.d(TAG, "Auto-resumed ExoMedia VideoView after casting ended");
                }

                hideMiniController();
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.d(TAG, "Cast session resuming");
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.e(TAG, "Cast session resume failed with error: " + error);
                // Same order as onSessionEnded, but local playback is not restarted and the mini
                // controller's visibility is left unchanged.
                cleanupCastMonitoring();
                castSession = null;
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.d(TAG, "Cast session suspended");
                // A suspension is treated like a lost session: castSession is cleared and local
                // video is not restarted. A later onSessionResumed sets castSession again and
                // shows the mini controller.
                cleanupCastMonitoring();
                castSession = null;
                hideMiniController();
            }
        };
    }

    /**
     * Cancels a pending restart runnable and unregisters the status callback. It does nothing when
     * neither is there, so the repeated calls from session end, resume failure and onDestroy are
     * harmless.
     */
    private void cleanupCastMonitoring() {
        // When castSession or its client is null, the callback reference is kept, because there is
        // no client to unregister it from.
        if (remoteMediaClientCallback != null && castSession != null && castSession.getRemoteMediaClient() != null) {
            castSession.getRemoteMediaClient().unregisterCallback(remoteMediaClientCallback);
            remoteMediaClientCallback = null;
        }
        // Clean up buffering timeout
        if (bufferingHandler != null && bufferingRestartRunnable != null) {
            bufferingHandler.removeCallbacks(bufferingRestartRunnable);
            bufferingRestartRunnable = null;
        }
        Log.d(TAG, "Cast monitoring cleanup completed");
    }

    private void setupPlayer() {
        // Initialize ExoMedia VideoView for local playback
        exoMediaVideoView = findViewById(R.id.exomedia_video_view);

        // Keep PlayerView for cast mode
        playerView = findViewById(R.id.player_view);
        if (playerView != null) {
            playerView.setVisibility(View.GONE); // Initially hidden, shown only during cast
        }

        // Start local ExoMedia playback with a small delay to ensure proper initialization
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later on the main looper, since the Handler is created on the main
                // thread in onCreate. By then onResume has usually run too, so castSession may
                // also have been set there.
                if (exoMediaVideoView != null) {
                    // Disable ExoMedia's built-in controls
                    exoMediaVideoView.setVideoControls(null);
                    // A cast session plays the stream instead; its end starts local playback
                    if (castSession == null) {
                        exoMediaVideoView.setMedia(Uri.parse(STREAM_720P));
                        exoMediaVideoView.start();
                    }
                }
                // Handle initial orientation after player is initialized
                handleOrientation(getResources().getConfiguration().orientation);
            }
        }, 100); // Small delay to ensure view is properly initialized
    }

    private void setupUI() {
        ImageButton btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> finish());

        // Setup automatic top bar hiding
        setupTopBarAutoHide();
    }

    /**
     * Tapping the video toggles the bar between fully shown and slid above its own top edge while
     * fading out. The bar starts shown, with no offset.
     */
    private void setupTopBarAutoHide() {
        View topBar = findViewById(R.id.top_bar);

        // Initialize alpha and translationY
        topBar.setAlpha(1.0f);
        topBar.setTranslationY(0);
        isTopBarVisible = true;

        // Reset the position once after the first layout
        topBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Clears any offset applied before the first layout. The listener is removed so
                // that a bar hidden later by a tap is not snapped back on relayout.
                topBar.setTranslationY(0);
                // Remove the listener after first call to avoid repeated calls
                topBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Create gesture detector for tap detection
        GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Toggle top bar visibility on tap with smooth animation
                        if (!isTopBarVisible) {
                            // Show top bar
                            isTopBarVisible = true;
                            topBar.animate()
                                    .alpha(1.0f)
                                    .translationY(0)
                                    .setDuration(250)
                                    .start();
                        } else {
                            // Hide top bar
                            isTopBarVisible = false;
                            // The height is read at tap time rather than during setup, when it
                            // could still be 0 before layout. For example, a 56 px bar animates to
                            // -56, fully above its top edge.
                            float hideDistance = -topBar.getHeight();
                            topBar.animate()
                                    .alpha(0.0f)
                                    .translationY(hideDistance)
                                    .setDuration(250)
                                    .start();
                        }
                        return true;
                    }
                });

        // Set touch listener on the video view, which shows the video while playerView is hidden
        exoMediaVideoView.setOnTouchListener((v, event) -> {
            // Every event goes to the detector and is consumed, so the video view gets no other
            // touch handling. Only single taps have an effect, because onSingleTapUp is the only
            // overridden callback.
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Every fresh load starts at the top of the ladder; load failures cascade from here through
     * tryFallbackQuality.
     */
    private void loadMediaToCast() {
        // Start with 720p for cast devices
        loadMediaToCastWithUrl(STREAM_720P, "720p");
    }

    /**
     * Switches the screen to cast mode. It releases and hides the local video view, shows
     * playerView with a local player (creating one if absent), and loads 720p on the receiver with
     * movie metadata and autoplay. The local player is attached but given no media here.
     */
    private void startCasting() {
        // Start remote casting with cast mini controller
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            // Release local player
            if (exoMediaVideoView != null) {
                exoMediaVideoView.release();
                exoMediaVideoView.setVisibility(View.GONE);
            }

            // Setup local PlayerView for cast mode
            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);

                // Create fresh player for cast mode
                if (player == null) {
                    player = new SimpleExoPlayer.Builder(this).build();
                }
                playerView.setPlayer(player);
            }

            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, "WAVEFM Livestream");
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Live uitzending");

            MediaInfo mediaInfo = new MediaInfo.Builder(STREAM_720P)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegurl")
                    .setMetadata(mediaMetadata)
                    .build();

            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                // This overload takes autoplay as a boolean and uses a different content type
                // string from loadMediaToCastWithUrl. Its result is not observed, so a failure
                // here does not enter the fallback ladder.
                remoteMediaClient.load(mediaInfo, true);
                showCastMiniController();
            }
        }
    }

    /**
     * Builds a live HLS load request for one rendition and reports the outcome asynchronously.
     * Success records the quality and resets the buffering count; failure passes the label to
     * tryFallbackQuality, which calls back in here with the next URL. It returns quietly when
     * there is no session or client, which also ends any fallback chain in progress.
     */
    private void loadMediaToCastWithUrl(String streamUrl, String quality) {
        if (castSession == null) {
            Log.w(TAG, "No cast session available");
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Log.w(TAG, "No remote media client available");
            return;
        }

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, "WAVEFM Livestream (Chromecast)");
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Live uitzending");
        mediaMetadata.addImage(new WebImage(
                Uri.parse("https://via.placeholder.com/300x300/b30909/ffffff?text=WAVEFM")));

        MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/vnd.apple.mpegurl") // Standard HLS MIME type
                .setMetadata(mediaMetadata)
                .build();

        // Load request with autoplay
        MediaLoadRequestData loadRequest =
                new MediaLoadRequestData.Builder()
                        .setMediaInfo(mediaInfo)
                        .setAutoplay(true)
                        .build();

        Log.d(TAG, "Loading " + quality + " stream to cast device: " + streamUrl);

        // The callback fires later. currentStreamQuality changes here only on success, whereas
        // tryLowerQuality sets it before loading.
        remoteMediaClient.load(loadRequest).setResultCallback(result -> {
            if (result.getStatus().isSuccess()) {
                Log.d(TAG, quality + " stream loaded successfully to cast device");
                currentStreamQuality = quality;
                bufferingCount = 0; // Reset buffering counter on successful load
            } else {
                Log.e(TAG, "Failed to load " + quality + " stream: " + result.getStatus());
                // Try a fallback quality
                tryFallbackQuality(quality);
            }
        });
    }


    /**
     * Ladder for failed loads: 720p, then 360p, then 240p, then the master playlist labeled
     * adaptive. A failed adaptive load falls into default, so a first load that keeps failing
     * makes at most four attempts and then stops.
     */
    private void tryFallbackQuality(String failedQuality) {
        Log.w(TAG, "Trying fallback quality after " + failedQuality + " failed");

        switch (failedQuality) {
            case "720p":
                // Try 360p fallback
                loadMediaToCastWithUrl(STREAM_360P, "360p");
                break;
            case "360p":
                // Try 240p fallback
                loadMediaToCastWithUrl(STREAM_240P, "240p");
                break;
            case "240p":
                // Already at lowest quality, try master playlist as last resort
                Log.e(TAG, "All quality streams failed, trying master playlist as last resort");
                loadMediaToCastWithUrl(STREAM_URL, "adaptive");
                break;
            default:
                Log.e(TAG, "All streaming options exhausted");
                break;
        }
    }

    /**
     * Does nothing if the layout lacks the container. In that case no status callback is
     * registered, and buffering step-down never runs.
     */
    private void showMiniController() {
        View miniControllerContainer = findViewById(R.id.cast_mini_controller_container);
        if (miniControllerContainer != null) {
            miniControllerContainer.setVisibility(View.VISIBLE);
            setupCustomMiniController();
        }
    }

    private void hideMiniController() {
        View miniControllerContainer = findViewById(R.id.cast_mini_controller_container);
        if (miniControllerContainer != null) {
            miniControllerContainer.setVisibility(View.GONE);
        }
    }

    private void showCastMiniController() {
        showMiniController();
    }

    private void hideCastMiniController() {
        hideMiniController();
    }

    /**
     * Reverses startCasting: it stops the receiver, hides the cast UI, stops the local player
     * without releasing it, and restarts local 720p playback on the video view. castSession itself
     * stays set; only the session listener clears it.
     */
    private void stopCasting() {
        // Stop remote playback and return to local
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            castSession.getRemoteMediaClient().stop();
        }
        hideCastMiniController();

        // Hide PlayerView
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
        }

        // Stop local ExoPlayer
        if (player != null) {
            // Stopped, not released, because onStop does the release.
            player.stop();
        }

        // Re-show and setup ExoMedia VideoView for local playback
        if (exoMediaVideoView != null) {
            exoMediaVideoView.setVisibility(View.VISIBLE);
            exoMediaVideoView.setVideoControls(null);
            exoMediaVideoView.setMedia(Uri.parse(STREAM_720P));
            exoMediaVideoView.start();

            Log.d(TAG, "Auto-resumed ExoMedia VideoView after stopping cast");
        }
    }

    /**
     * Called each time the mini controller is shown. The click listener and the status callback on
     * the current media client are replaced each time.
     */
    private void setupCustomMiniController() {
        // Setup play/pause button functionality
        ImageButton playPauseButton = findViewById(R.id.cast_play_pause_button);

        if (playPauseButton != null) {
            // The listener reads castSession at click time, so it acts on whichever session is
            // current then, not the one present when it was set.
            playPauseButton.setOnClickListener(v -> {
                if (castSession != null) {
                    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                    if (remoteMediaClient != null) {
                        if (remoteMediaClient.isPlaying()) {
                            remoteMediaClient.pause();
                        } else {
                            remoteMediaClient.play();
                        }
                    }
                }
            });
        }

        // Update play/pause button state now and on status changes
        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                // Syncs the icon once now, because the callback fires only on later status
                // changes.
                updateMiniControllerUI(remoteMediaClient);
                // Uses castSession's current client to unregister, which is the same client
                // captured below as long as the session has not changed in between.
                cleanupCastMonitoring();

                // Add listener for media status changes
                remoteMediaClientCallback = new RemoteMediaClient.Callback() {
                    @Override
                    public void onStatusUpdated() {
                        updateMiniControllerUI(remoteMediaClient);
                        logDetailedCastState(remoteMediaClient);
                        handleBufferingRestart(remoteMediaClient);
                    }

                    @Override
                    public void onMetadataUpdated() {
                        updateMiniControllerUI(remoteMediaClient);
                        Log.d(TAG, "Cast metadata updated");
                    }

                    @Override
                    public void onSendingRemoteMediaRequest() {
                        Log.d(TAG, "Sending request to cast device");
                    }

                    @Override
                    public void onAdBreakStatusUpdated() {}

                    @Override
                    public void onPreloadStatusUpdated() {}

                    @Override
                    public void onQueueStatusUpdated() {}
                };
                remoteMediaClient.registerCallback(remoteMediaClientCallback);
            }
        }

    }

    /**
     * Only PLAYING and PAUSED change the icon; BUFFERING, IDLE and a null status leave the last
     * icon showing. The state is read on the calling thread and applied through runOnUiThread,
     * which runs immediately when already on the main thread.
     */
    private void updateMiniControllerUI(RemoteMediaClient remoteMediaClient) {
        ImageButton playPauseButton = findViewById(R.id.cast_play_pause_button);

        if (remoteMediaClient.getMediaStatus() != null) {
            int playerState = remoteMediaClient.getPlayerState();
            runOnUiThread(() -> {
                switch (playerState) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        if (playPauseButton != null) {
                            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                        }
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        if (playPauseButton != null) {
                            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                        }
                        break;
                }
            });
        }
    }

    /**
     * Logging only; it changes no state. It reads state, idle reason, position and duration once,
     * logs them, and adds warnings for BUFFERING and for IDLE with a reason other than NONE.
     */
    private void logDetailedCastState(RemoteMediaClient remoteMediaClient) {
        if (remoteMediaClient.getMediaStatus() != null) {
            int playerState = remoteMediaClient.getPlayerState();
            int idleReason = remoteMediaClient.getIdleReason();
            long streamPosition = remoteMediaClient.getApproximateStreamPosition();
            long duration = remoteMediaClient.getStreamDuration();

            String stateString;
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    stateString = "PLAYING";
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    stateString = "PAUSED";
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    stateString = "IDLE";
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    stateString = "BUFFERING";
                    break;
                default:
                    stateString = "Unknown";
                    break;
            }

            Log.d(TAG, String.format("Cast State: %s | Position: %dms | Duration: %dms | IdleReason: %d",
                    stateString, streamPosition, duration, idleReason));

            // Additional debugging information
            if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                Log.w(TAG, "Stream is buffering - this might indicate network or stream compatibility issues");
            }

            if (playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason != MediaStatus.IDLE_REASON_NONE) {
                String reasonString;
                switch (idleReason) {
                    case MediaStatus.IDLE_REASON_CANCELED: reasonString = "CANCELLED"; break;
                    case MediaStatus.IDLE_REASON_ERROR: reasonString = "ERROR"; break;
                    case MediaStatus.IDLE_REASON_FINISHED: reasonString = "FINISHED"; break;
                    case MediaStatus.IDLE_REASON_INTERRUPTED: reasonString = "INTERRUPTED"; break;
                    default: reasonString = "Unknown"; break;
                }
                Log.w(TAG, "Cast became idle due to: " + reasonString);
            }
        } else {
            Log.w(TAG, "MediaStatus is null - cast session might not be properly established");
        }
    }


    /**
     * Decides on a step down from each status update. Example: at 720p, three BUFFERING updates
     * with no PLAYING update between them take bufferingCount to 1, 2 and 3; the third resets it
     * to 0 and tryLowerQuality loads 360p. IDLE with reason ERROR steps down at once without
     * counting. PAUSED, and IDLE for other reasons, change nothing.
     */
    private void handleBufferingRestart(RemoteMediaClient remoteMediaClient) {
        if (remoteMediaClient.getMediaStatus() != null) {
            int playerState = remoteMediaClient.getPlayerState();
            int idleReason = remoteMediaClient.getIdleReason();

            if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                // Stream is playing successfully, reset counter and cancel timeout
                bufferingCount = 0;
                if (bufferingHandler != null && bufferingRestartRunnable != null) {
                    bufferingHandler.removeCallbacks(bufferingRestartRunnable);
                    bufferingRestartRunnable = null;
                }
            } else if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                // Stream is buffering, increment counter
                bufferingCount++;
                Log.w(TAG, "Stream buffering, count: " + bufferingCount + "/" + MAX_BUFFERING_COUNT);

                // If buffering too much, try lower quality
                if (bufferingCount >= MAX_BUFFERING_COUNT) {
                    Log.w(TAG, "Too much buffering, trying lower quality");
                    bufferingCount = 0;
                    tryLowerQuality();
                }
            } else if (playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_ERROR) {
                // Stream went idle due to error - try lower quality immediately
                Log.w(TAG, "Stream went IDLE due to ERROR, trying lower quality...");
                // Each IDLE/ERROR update triggers another step, so repeated error reports move
                // 720p to 360p to 240p and then keep reloading 240p.
                tryLowerQuality();
            }
        }
    }

    /**
     * Steps down from currentStreamQuality, not from the URL actually loaded, and records the new
     * label before the asynchronous load finishes, so a second trigger during loading steps again
     * from the new label. From 240p it reloads 240p without changing the label. From adaptive or
     * any other label it goes to 360p. A failed load here continues through tryFallbackQuality.
     */
    private void tryLowerQuality() {
        String nextStreamUrl;
        String nextQuality;

        switch (currentStreamQuality) {
            case "720p":
                nextStreamUrl = STREAM_360P;
                nextQuality = "360p";
                break;
            case "360p":
                nextStreamUrl = STREAM_240P;
                nextQuality = "240p";
                break;
            case "240p":
                // Already at lowest quality, just reload the same one
                Log.w(TAG, "Already at lowest quality, restarting 240p stream");
                loadMediaToCastWithUrl(STREAM_240P, "240p");
                return;
            default:
                Log.w(TAG, "Unknown quality, falling back to 360p");
                nextStreamUrl = STREAM_360P;
                nextQuality = "360p";
                break;
        }

        currentStreamQuality = nextQuality;
        loadMediaToCastWithUrl(nextStreamUrl, nextQuality);
    }


    /**
     * Called in onCreate before any listener is registered, so a session that is already running
     * when the activity opens is adopted here. Unlike onResume, it reloads 720p even if the
     * receiver already has media. Because castSession is then non-null, onResume's restore branch
     * and the delayed local start both skip.
     */
    private void checkForExistingCastSession() {
        if (castContext != null) {
            CastSession existingSession = castContext.getSessionManager().getCurrentCastSession();
            if (existingSession != null) {
                Log.d(TAG, "Found existing cast session: " + existingSession.getSessionId());
                castSession = existingSession;
                // Load media to current cast device
                loadMediaToCast();
                showMiniController();
            } else {
                Log.d(TAG, "No existing cast session found.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sessionManager != null) {
            // Registered here and removed in onPause, so session events are received only while
            // the activity is resumed.
            sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);

            // Check if a cast session is already active
            CastSession currentSession = sessionManager.getCurrentCastSession();
            // The castSession == null check skips a session already adopted in onCreate or by the
            // listener. It catches a session that appeared while the activity was paused, or one
            // that onSessionSuspended had cleared.
            if (currentSession != null && castSession == null) {
                Log.d(TAG, "Restoring cast session in onResume");
                castSession = currentSession;

                // Only load media if we don't already have an active media session
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                // hasMediaSession avoids reloading a receiver that already has media; otherwise
                // 720p is loaded. Both branches show the mini controller and pause local video.
                if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
                    Log.d(TAG, "Media session exists, showing mini controller");
                    showMiniController();

                    // Auto-pause local playback if we have both local and cast sessions
                    if (exoMediaVideoView != null && exoMediaVideoView.isPlaying()) {
                        exoMediaVideoView.pause();
                        Log.d(TAG, "Paused local ExoMedia VideoView due to active cast session");
                    }
                } else {
                    Log.d(TAG, "No active media session, loading media to cast");
                    loadMediaToCast();
                    showMiniController();
                    if (exoMediaVideoView != null && exoMediaVideoView.isPlaying()) {
                        exoMediaVideoView.pause();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }
    }


    /**
     * Runs only for configuration changes the activity handles itself; otherwise Android recreates
     * the activity and the delayed call in setupPlayer applies the orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientation(newConfig.orientation);
    }

    /**
     * Landscape adds the window fullscreen flag and the immersive-sticky system UI flags on
     * playerView; any other orientation clears both. The flags go on playerView even while it is
     * GONE and the video view is the one showing.
     */
    private void handleOrientation(int orientation) {
        // Fullscreen in landscape
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            playerView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            playerView.setSystemUiVisibility(0);
        }
    }

    /**
     * Only the cast-mode player is released here; the ExoMedia view is released in onDestroy.
     * Nulling the field lets startCasting build a new player.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: cast callback and pending restart, then the video view,
        // then the RadioManager binding, then the radio toggle.
        super.onDestroy();

        // Clean up cast monitoring resources
        cleanupCastMonitoring();

        // Clean up ExoMedia VideoView
        if (exoMediaVideoView != null) {
            exoMediaVideoView.release();
        }

        // Clean up RadioManager
        if (radioManager != null) {
            radioManager.unbind(this);
        }

        // Only the reference is dropped here; the release itself is done in onStop.
        player = null;

        // Resume radio if it was playing before
        if (wasRadioPlaying && MainActivity.radioManager != null) {
            try {
                // Toggles only if the radio is still off, so a radio that was restarted in the
                // meantime is not paused again.
                if (!MainActivity.radioManager.isPlaying()) {
                    RadioStream dummyRadioStream = new RadioStream("https://stream.wavefm.example/live", new String[]{"https://stream.wavefm.example/live"});
                    MainActivity.radioManager.playOrPause(dummyRadioStream);
                }
            } catch (Exception e) {
                // Could not resume radio playback
            }
        }
    }

    private void setupBufferingMonitor(RemoteMediaClient remoteMediaClient) {
    }
    private void clearBufferingTimeout() {
    }
    private void startBufferingTimeout(RemoteMediaClient remoteMediaClient) {
    }
    private void restartCastPlayback() {
    }
}
