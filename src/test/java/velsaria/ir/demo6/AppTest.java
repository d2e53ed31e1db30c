/*
 * Checks the web-app shell under Robolectric: what MainActivity loads and shows at launch, and how
 * it reacts to lost connectivity, HTTP errors and the back key. It also checks how the
 * No_Internet_Connection and Error screens restart MainActivity. WebView events are simulated by
 * calling the client callbacks MainActivity installed, taken from the WebView shadow, rather than
 * by loading pages. Time is controlled by idling the main looper, and connectivity by clearing the
 * active network info on the application's ConnectivityManager shadow. Started activities are read
 * from the activity shadow: getNextStartedActivity consumes an intent, while
 * peekNextStartedActivity only looks at it.
 */
package velsaria.ir.demo6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The URL MainActivity is expected to load whenever no valid relaunch extras are given.
     */
    private static final String HOME = "https://webapp.example/rdemo6";

    /**
     * A null argument leaves that extra out, which is how tests mimic a fresh launch. setup drives
     * the activity through creation, start and resume before it is returned.
     */
    private static ActivityController<MainActivity> launch(String link, String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) intent.putExtra("link", link);
        if (number != null) intent.putExtra("number", number);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * A null active network info is how the tests make the app see no connection. It changes the
     * shared application ConnectivityManager, so it affects activities created earlier as well as
     * later.
     */
    private static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Only the URL and the main-frame flag vary. A false flag is used to imitate a subresource
     * such as an image.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Advances the main looper clock by the given seconds and runs the delayed tasks that fall due
     * in that span.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void launchOnlineShowsSplashThenWebView() {
        MainActivity activity = launch(null, null).get();
        WebView web = webView(activity);
        View splash = activity.findViewById(R.id.splash_screen_layout);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(100, web.getSettings().getTextZoom());
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web)); // consumed: no text menu
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The WebView is still GONE after 4 s but visible after 5 s, so the splash delay is more
        // than 4 and at most 5 seconds.
        idle(4);
        assertEquals(View.GONE, web.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void relaunchLoadsOnlyWebLinksWithANumber() {
        // A link with an http scheme and number "1" is loaded as given. A missing number, an ftp
        // link or a missing link all fall back to HOME.
        assertEquals("http://webapp.example/page", shadowOf(webView(launch("http://webapp.example/page", "1").get())).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(webView(launch("http://webapp.example/page", null).get())).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(webView(launch("ftp://webapp.example/page", "1").get())).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(webView(launch(null, "1").get())).getLastLoadedUrl());
    }

    @Test
    public void offlineAtLaunchOpensNoInternetScreen() {
        goOffline();
        MainActivity activity = launch(null, null).get();
        // The no-internet screen must receive the URL being loaded under "linkWebView", and
        // MainActivity must finish.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(No_Internet_Connection.class.getName(), next.getComponent().getClassName());
        assertEquals(HOME, next.getStringExtra("linkWebView"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineProgressOrNavigationOpensNoInternetScreen() {
        MainActivity activity = launch(null, null).get();
        WebView web = webView(activity);
        goOffline();
        // A progress report while offline opens the no-internet screen. That intent is consumed
        // here, so the later peek can show that a second report starts nothing more.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertEquals(No_Internet_Connection.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Returning true cancels the navigation while offline, and the target URL is handed to the
        // no-internet screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://webapp.example/next")));
        assertEquals("https://webapp.example/next", shadowOf(activity).getNextStartedActivity().getStringExtra("linkWebView"));
    }

    @Test
    public void onlineNavigationIsNotCancelled() {
        MainActivity activity = launch(null, null).get();
        WebView web = webView(activity);
        // Online, false lets the WebView carry out the navigation itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://webapp.example/next")));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void pageFinishedHidesSplashAndRunsFooterScript() {
        MainActivity activity = launch(null, null).get();
        WebView web = webView(activity);
        // A page-finished callback is expected to inject JavaScript naming the
        // .notif-footer-mobile element and to swap splash for WebView within 2 seconds.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".notif-footer-mobile"));
        idle(2);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_screen_layout).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void only503And504OnThePageOpenTheErrorScreen() {
        MainActivity activity = launch(null, null).get();
        WebView web = webView(activity);
        // Each code must open Error with the code under "Code_Error". getNextStartedActivity
        // consumes each intent, so every pass checks its own.
        for (int code : new int[] {503, 504}) {
            shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(HOME),
                    new WebResourceResponse("text/html", "utf-8", code, "Unavailable", null, null));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Error.class.getName(), next.getComponent().getClassName());
            assertEquals(code, next.getIntExtra("Code_Error", 0));
        }
        // A 500 on the page and a 503 on a subresource must start nothing.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(HOME),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(HOME + "/logo.png", false),
                new WebResourceResponse("image/png", "utf-8", 503, "Unavailable", null, null));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void backWalksHistoryFirst() {
        MainActivity activity = launch(null, null).get();
        // While the WebView has history, back must call goBack exactly once and leave the activity
        // open.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnRelaunchLoadsHomeThenExitsButFreshLaunchExitsAtOnce() {
        MainActivity relaunched = launch("https://webapp.example/page", "1").get();
        relaunched.onBackPressed();
        // On a relaunch, the first back loads HOME with a trailing slash rather than HOME itself,
        // and only the second back finishes. A fresh launch finishes on the first back.
        assertEquals(HOME + "/", shadowOf(webView(relaunched)).getLastLoadedUrl());
        assertFalse(relaunched.isFinishing());
        relaunched.onBackPressed();
        assertTrue(relaunched.isFinishing());

        MainActivity fresh = launch(null, null).get();
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void noInternetTryAgainReopensLastPageOnlyWhenOnline() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), No_Internet_Connection.class)
                .putExtra("linkWebView", "https://webapp.example/page");
        No_Internet_Connection screen = Robolectric.buildActivity(No_Internet_Connection.class, intent).setup().get();
        // The online network info is kept before going offline so it can be restored further down.
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        goOffline();
        // While offline, Try again must neither start anything nor finish the screen.
        screen.findViewById(R.id.Btn_TryAgain).performClick();
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertFalse(screen.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        screen.findViewById(R.id.Btn_TryAgain).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The link comes back as "link" with number "1", which by the relaunch rule makes
        // MainActivity load that page.
        assertEquals("https://webapp.example/page", next.getStringExtra("link"));
        assertEquals("1", next.getStringExtra("number"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorTryAgainReopensDefaultSite() {
        // Built with no extras at all.
        Error screen = Robolectric.buildActivity(Error.class).setup().get();
        screen.findViewById(R.id.Btn_Error).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The restart intent has no link but has number "1". Building MainActivity from it shows
        // that a missing link still falls back to HOME.
        assertNull(next.getStringExtra("link"));
        assertEquals("1", next.getStringExtra("number"));
        assertTrue(screen.isFinishing());
        assertEquals(HOME, shadowOf(webView(Robolectric.buildActivity(MainActivity.class, next).setup().get())).getLastLoadedUrl());
    }
}
