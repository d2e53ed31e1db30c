/*
 * Resolves the app's launcher activity from the package manager's launch intent and builds it
 * through Robolectric's full start-up. It then advances the main looper one second at a time,
 * printing at each step whether the splash layout and the WebView are visible.
 */
package velsaria.ir.demo6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, online, and prints what the screen shows. Not a test (its name
 * keeps it out of `mvn test`); run it with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class named by the launch intent is loaded by reflection, so whichever activity the
        // manifest marks as launcher is the one started.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Launched " + launcher.getSimpleName() + ", loading " + shadowOf(webView).getLastLoadedUrl());
        // The <= bound gives six reports, t=0s through t=5s, with five one-second idles between
        // the first and the last.
        for (int second = 0; second <= 5; second++) {
            System.out.println("t=" + second + "s splash " + visibility(activity.findViewById(R.id.splash_screen_layout))
                    + ", WebView " + visibility(webView));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String visibility(View view) {
        // INVISIBLE and GONE both print as hidden.
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
