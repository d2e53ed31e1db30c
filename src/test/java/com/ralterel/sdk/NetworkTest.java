/*
 * Exercises the SDK's HTTP path under Robolectric against PushApiStub. The stub records each
 * token's cookie, device data, location posts and served request lines. The tests drive
 * CampaignSubscriber, LocationControllerImpl and HttpRequester, then poll the stub and the app's
 * files and preferences until the expected state appears. All tests share one stub, so each uses
 * its own token and checks only its entries, or counts taken before and after.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import pushapi.PushApiStub;

/** Against the push API stand-in in stubs/, which the JVM settings in pom.xml put behind the API's host names. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which reads the trust store that pom.xml sets
public class NetworkTest {
    private static PushApiStub stub;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        // The null check starts the stub only once per class loader; it listens on 443, the
        // default HTTPS port of the API URLs.
        if (stub == null) stub = PushApiStub.start(443, "target/stub.jks", "changeit".toCharArray());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to about 10 s, then asserts, so a condition that never holds
        // fails as a plain assertion.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    private static HashMap<String, String> token(String tokenId) {
        HashMap<String, String> data = new HashMap<>();
        data.put("token_id", tokenId);
        return data;
    }

    @Test
    public void subscribeStoresTheCookieTokenSendsDeviceAndLocationOnce() throws Exception {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Operator");
        List<String> broadcastTokens = new ArrayList<>();
        HashMap<String, ActionHandler> actions = new HashMap<>();
        actions.put("ralterel-token", intent -> broadcastTokens.add(intent.getStringExtra("ralterel_token")));
        // Collects the ralterel_token extra of each ralterel-token broadcast the SDK sends.
        context.registerReceiver(new ActionReceiver(actions),
                new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION"), Context.RECEIVER_NOT_EXPORTED);

        new CampaignSubscriber(context, new LocationControllerImpl(context), token("fcm-9")).start();
        // The subscription runs in the background. The wait ends once the stub has issued a cookie
        // for fcm-9 and received a device and a location under it, and the operator name is on
        // disk.
        await(() -> stub.cookieByToken.containsKey("fcm-9")
                && stub.devices.containsKey(stub.cookieByToken.get("fcm-9"))
                && stub.locations.contains(stub.cookieByToken.get("fcm-9"))
                && "Operator".equals(FileStorage.readFile(context, "operatorName.txt")));
        // Idling the main looper delivers the SDK's queued broadcasts before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        String cookie = stub.cookieByToken.get("fcm-9");
        // The cookie must land in ralterel_token.txt, in the ralterel_public_prefs preference and
        // in the hashed pair TokenValidator checks, with the FCM token saved under FCMToken.
        assertEquals(cookie, FileStorage.readFile(context, "ralterel_token.txt"));
        assertEquals(cookie, context.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE).getString("ralterel_token", null));
        assertEquals("fcm-9", context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).getString("FCMToken", null));
        assertTrue(RalterelClient.getInstance().tokenValidator.matchesStoredToken(context, "fcm-9", cookie));
        assertEquals(List.of(cookie), broadcastTokens);
        assertEquals(context.getPackageName(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getPackage());
        Map<String, String> device = stub.devices.get(cookie);
        assertEquals("1.0", device.get("app_version"));
        assertEquals("Operator", device.get("sim_operator_name"));
        await(() -> ShadowLog.getLogsForTag("WorkState").stream().anyMatch(l -> l.msg.equals("Create Device Information Accept")));

        int served = stub.served.size();
        // The same token padded with spaces must count as already done: the stub sees no new
        // request, and the cookie still has exactly one location.
        CampaignSubscriber again = new CampaignSubscriber(context, new LocationControllerImpl(context), token(" fcm-9 "));
        again.start();
        again.join();
        Thread.sleep(200);
        assertEquals(served, stub.served.size());
        assertEquals(1, stub.locations.stream().filter(cookie::equals).count());
    }

    @Test
    public void subscribeWithoutACookieTokenInTheReplyStoresAndBroadcastsNothing() throws Exception {
        // An empty token_id gets a 400 reply. No token file, preference or broadcast may follow.
        new CampaignSubscriber(context, new LocationControllerImpl(context), token("")).start();
        await(() -> stub.served.stream().anyMatch(l -> l.contains("form={token_id=} -> 400")));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TokenUtils.hasSavedToken(context));
        assertEquals(null, context.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE).getString("ralterel_token", null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void locationIsSentAtMostOncePer12Minutes() throws Exception {
        // sendRequest returns the reply body, so the stub's map already holds the fcm-10 cookie
        // when this line finishes.
        RequesterProvider.getHttpRequester().sendRequest(new ApiRequest(ApiUrls.buildUrl("add"), token("fcm-10"), new CookieContext(context)));
        String cookie = stub.cookieByToken.get("fcm-10");
        LocationControllerImpl first = new LocationControllerImpl(context);
        first.start();
        await(() -> stub.locations.contains(cookie)
                && ShadowLog.getLogsForTag("WorkState").stream().anyMatch(l -> l.msg.equals("Location Accept")));
        // A positive LastLocationTime records the send; a second controller right after must see
        // it and send nothing.
        assertTrue(context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).getLong("LastLocationTime", 0) > 0);

        new LocationControllerImpl(context).requestLocation();
        Thread.sleep(200);
        assertEquals(1, stub.locations.stream().filter(cookie::equals).count());
    }

    @Test
    public void sendRequestCarriesTheCookieAndReturnsErrorBodiesAndIoMessages() {
        HttpRequester requester = RequesterProvider.getHttpRequester();
        String added = requester.sendRequest(new ApiRequest(ApiUrls.buildUrl("add"), token("fcm-11"), new CookieContext(context)));
        String cookie = stub.cookieByToken.get("fcm-11");
        // The reply body comes back verbatim, and ralterelCookie.txt holds the cookie in header
        // form, ending with a semicolon.
        assertEquals("{\"cookie_token\": \"" + cookie + "\"}", added);
        assertEquals("ralterel_token=" + cookie + ";", FileStorage.readFile(context, "ralterelCookie.txt"));
        assertEquals("{\"status\": \"created\"}",
                requester.sendRequest(new ApiRequest(ApiUrls.buildUrl("device", "create"), token("fcm-11"), new CookieContext(context))));

        // Without a CookieContext, no cookie goes out, and the stub's error body is still returned
        // as the result.
        assertEquals("{\"error\": \"unknown or missing ralterel_token\"}",
                requester.sendRequest(new ApiRequest(ApiUrls.buildUrl("location"), null)));
        assertEquals("", requester.sendRequest(new ApiRequest(ApiUrls.buildUrl("unknown"), null)));
        // The space and ampersand must be form-encoded, so the stub keeps the whole string as one
        // token and never sees fcm-12.
        requester.sendRequest(new ApiRequest(ApiUrls.buildUrl("add"), token("fcm 12&x=1"), null));
        assertTrue(stub.cookieByToken.containsKey("fcm 12&x=1"));
        // Nothing listens on port 1, so the connection is refused and sendRequest returns the I/O
        // error's message instead of throwing.
        String refused = requester.sendRequest(new ApiRequest("https://localhost:1/api/v1/add/", token("fcm-11"), null));
        assertTrue(refused, refused.contains("refused"));
        assertFalse(stub.cookieByToken.containsKey("fcm-12"));
    }
}
