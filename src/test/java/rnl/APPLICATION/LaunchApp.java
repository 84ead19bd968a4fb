package rnl.APPLICATION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric, its host here, as Android does from the launcher, and prints
 * what the screen shows. Not a test: surefire runs it only by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws ClassNotFoundException {
        // The radio's stream server can't be had here: Robolectric's MediaPlayer stands in for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://stream.wavefm.example/live"),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        System.out.println("Started " + start.getSimpleName() + ", showing:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
