package rnl.APPLICATION.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the EGL call that ExoMedia makes when it goes idle: it clears the video surface
 * through EGL, which Robolectric lacks. Here there is no surface to clear.
 */
@Implements(className = "com.devbrackets.android.exomedia.core.video.surface.BaseSurfaceEnvelope")
public class ShadowBaseSurfaceEnvelope {
    @Implementation
    public void clearSurface() {
    }
}
