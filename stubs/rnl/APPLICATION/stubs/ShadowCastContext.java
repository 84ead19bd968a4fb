package rnl.APPLICATION.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for Play services' Cast module: hands out the CastStandIn's CastContext while a run has
 * installed one, and otherwise calls the real method, which fails here as on a phone without Play
 * services.
 */
@Implements(CastContext.class)
public class ShadowCastContext {
    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (CastStandIn.installed != null) {
            return CastStandIn.installed.castContext;
        }
        return reflector(CastContextReflector.class).getSharedInstance(context);
    }

    @ForType(CastContext.class)
    interface CastContextReflector {
        @Static
        @Direct
        CastContext getSharedInstance(Context context);
    }
}
