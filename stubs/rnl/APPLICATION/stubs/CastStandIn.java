package rnl.APPLICATION.stubs;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import rnl.APPLICATION.CastOptionsProvider;

/**
 * Stand-in for Play services' Cast module and the Cast receiver device, which can't run here. The
 * real cast-framework classes' instances come from Mockito, answering from this object's state:
 * the session manager keeps its listeners and current session; the session's RemoteMediaClient is
 * the receiver, which replies on the main looper as a real one replies later. Installed only by a
 * run that calls install(); ShadowCastContext hands it out.
 */
public class CastStandIn {
    static CastStandIn installed;

    final CastContext castContext;
    /** The route selector for the receiver that the app's own Cast options name. */
    public final MediaRouteSelector selector;
    /** What the receiver was asked to load, in order. */
    public final List<MediaLoadRequestData> loads = new ArrayList<>();
    private final List<String> unplayable;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
    private final MediaStatus mediaStatus = mock(MediaStatus.class);
    private CastSession session;
    private int sessions = 0;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private boolean hasStatus = false;

    private CastStandIn(Context context, String... unplayable) {
        this.unplayable = Arrays.asList(unplayable);
        CastOptions castOptions = new CastOptionsProvider().getCastOptions(context);
        selector = new MediaRouteSelector.Builder().addControlCategory(
                CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId())).build();
        SessionManager sessionManager = mock(SessionManager.class, invocation -> {
            switch (invocation.getMethod().getName()) {
                case "addSessionManagerListener": listeners.add(invocation.getArgument(0)); return null;
                case "removeSessionManagerListener": listeners.remove(invocation.getArgument(0)); return null;
                case "getCurrentCastSession": return session;
                default: return RETURNS_DEFAULTS.answer(invocation);
            }
        });
        castContext = mock(CastContext.class, invocation -> {
            switch (invocation.getMethod().getName()) {
                case "getSessionManager": return sessionManager;
                case "getCastOptions": return castOptions;
                case "getMergedSelector": return selector;
                default: return RETURNS_DEFAULTS.answer(invocation);
            }
        });
    }

    /** Makes Cast available to the app; the receiver fails to load the addresses given. */
    public static CastStandIn install(Context context, String... unplayable) {
        installed = new CastStandIn(context, unplayable);
        return installed;
    }

    public static void uninstall() {
        installed = null;
    }

    /** The user picks the receiver: a new session starts and becomes the current one. */
    public CastSession startSession() {
        RemoteMediaClient client = mock(RemoteMediaClient.class, invocation -> {
            switch (invocation.getMethod().getName()) {
                case "load": return load(invocation.getArgument(0));
                case "play": return reply(() -> setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE));
                case "pause": return reply(() -> setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE));
                case "registerCallback": callbacks.add(invocation.getArgument(0)); return null;
                case "unregisterCallback": callbacks.remove(invocation.getArgument(0)); return null;
                case "getMediaStatus": return hasStatus ? mediaStatus : null;
                case "getPlayerState": return playerState;
                case "getIdleReason": return idleReason;
                case "isPlaying": return playerState == MediaStatus.PLAYER_STATE_PLAYING;
                case "hasMediaSession": return playerState != MediaStatus.PLAYER_STATE_IDLE
                        && playerState != MediaStatus.PLAYER_STATE_UNKNOWN;
                default: return RETURNS_DEFAULTS.answer(invocation);
            }
        });
        String sessionId = "session-" + ++sessions;
        session = mock(CastSession.class, invocation -> {
            switch (invocation.getMethod().getName()) {
                case "getRemoteMediaClient": return client;
                case "getSessionId": return sessionId;
                default: return RETURNS_DEFAULTS.answer(invocation);
            }
        });
        callbacks.clear();
        hasStatus = false;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
            listener.onSessionStarted(session, sessionId);
        }
        return session;
    }

    public void endSession() {
        CastSession ended = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(ended);
        }
        session = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(ended, CommonStatusCodes.SUCCESS);
        }
    }

    /** The connection to the receiver is lost for now; the session stays the current one. */
    public void suspendSession() {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionSuspended(session, GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        }
    }

    /** The session is found again, as when the app starts while one is on. */
    public void resumeSession() {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionResuming(session, session.getSessionId());
            listener.onSessionResumed(session, true);
        }
    }

    /** The receiver reports a new state, as when its stream stalls, plays again or fails. */
    public void report(int playerState, int idleReason) {
        setState(playerState, idleReason);
        statusUpdated();
    }

    private PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        loads.add(request);
        String url = request.getMediaInfo().getContentId();
        return reply(() -> !unplayable.contains(url) && setState(request.getAutoplay()
                ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE));
    }

    private boolean setState(int playerState, int idleReason) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        hasStatus = true;
        return true;
    }

    private void statusUpdated() {
        for (RemoteMediaClient.Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
        }
    }

    /**
     * The receiver's reply, posted to the main looper: the request takes effect, then its result
     * reaches the callback that the app set, and a change of state reaches the status callbacks.
     */
    @SuppressWarnings("unchecked")
    private PendingResult<RemoteMediaClient.MediaChannelResult> reply(BooleanSupplier request) {
        ResultCallback<RemoteMediaClient.MediaChannelResult>[] resultCallback = new ResultCallback[1];
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean success = request.getAsBoolean();
            Status status = new Status(success ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR);
            if (resultCallback[0] != null) {
                resultCallback[0].onResult(mock(RemoteMediaClient.MediaChannelResult.class,
                        invocation -> invocation.getMethod().getName().equals("getStatus") ? status : null));
            }
            if (success) {
                statusUpdated();
            }
        });
        return mock(PendingResult.class, invocation -> {
            if (invocation.getMethod().getName().equals("setResultCallback")) {
                resultCallback[0] = invocation.getArgument(0);
            }
            return RETURNS_DEFAULTS.answer(invocation);
        });
    }
}
