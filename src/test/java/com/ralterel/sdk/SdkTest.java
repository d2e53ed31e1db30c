/*
 * Robolectric unit tests for the SDK's offline parts: URL selection, configuration round trips,
 * token storage and validation, broadcast dispatch, the binder handoff, bitmap scaling, the
 * slot-based log file and a text conversion. Each test writes its inputs to the app's files and
 * preferences and reads results back through the SDK's own helpers. Static state such as the
 * client configuration and the logging flag is reset by the tests themselves.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String logs(String tag) {
        // Joins every message logged under the tag with a bar, so a test can search all of them
        // with contains.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("|"));
    }

    @Test
    public void apiUrlsPickTheHostByAndroidLevel() {
        assertEquals("https://app.notify.example/api/v1/device/create/", ApiUrls.buildUrl("device", "create"));
        // Forcing SDK_INT to Android 9 switches to the other host; the finally restores 35 so
        // later tests see the usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("https://push-api.notify-legacy.example/api/v1/add/", ApiUrls.buildUrl("add"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private static RalterelConfiguration config() {
        RalterelConfiguration config = new RalterelConfiguration();
        config.setFirebaseEnabled(true);
        config.setHighPriorityChannel("high");
        config.setLowPriorityChannel("low");
        config.enableLocation();
        config.setNotificationSmallIcon(R.drawable.ralterel_notification_icon);
        return config;
    }

    @Test
    public void configSavedThenLoadedComesBackEqual() {
        ConfigStore.saveConfig(context, config());
        RalterelConfiguration loaded = ConfigStore.loadConfig(context);
        assertTrue(loaded.isFirebaseEnabled());
        assertEquals("high", loaded.getHighPriorityChannel());
        assertEquals("low", loaded.getLowPriorityChannel());
        assertTrue(loaded.isLocationEnabled());
        assertEquals(R.drawable.ralterel_notification_icon, loaded.getNotificationSmallIcon());
    }

    @Test
    public void missingOrBrokenConfigGivesNullAndALogLine() {
        // Three cases each give null: no file, a truncated JSON object, and valid JSON holding
        // only one setting.
        assertNull(ConfigStore.loadConfig(context));
        assertTrue(logs("Ralterel").contains("Config file not present"));
        FileStorage.writeFile(context, "config.txt", "{\"low_priority_channel\": \"low\"");
        assertNull(ConfigStore.loadConfig(context));
        FileStorage.writeFile(context, "config.txt", "{\"low_priority_channel\": \"low\"}");
        assertNull(ConfigStore.loadConfig(context));
        assertTrue(logs("Ralterel").contains("Config file is broken"));
    }

    @Test
    public void configLoadTaskSetsTheClientConfigurationOnlyWhenNoneIsSet() throws Exception {
        ConfigStore.saveConfig(context, config());
        // The configuration field is static and outlives the test, so it is cleared before and
        // after.
        RalterelClient.configuration = null;
        ConfigLoadTask task = new ConfigLoadTask(context);
        task.execute();
        // get waits for the background load; idling the main looper then runs any completion step
        // posted to the main thread.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("high", RalterelClient.configuration.getHighPriorityChannel());

        RalterelConfiguration kept = RalterelClient.configuration;
        ConfigLoadTask again = new ConfigLoadTask(context);
        again.execute();
        again.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A second load must keep the already set object, which is checked by identity.
        assertSame(kept, RalterelClient.configuration);
        RalterelClient.configuration = null;
    }

    @Test
    public void hasSavedTokenNeedsANonEmptyFile() {
        assertFalse(TokenUtils.hasSavedToken(context));
        // An empty token file counts as no token.
        FileStorage.writeFile(context, "ralterel_token.txt", "");
        assertFalse(TokenUtils.hasSavedToken(context));
        FileStorage.writeFile(context, "ralterel_token.txt", "4f1c2d3e-0000-4000-8000-123456789abc");
        assertTrue(TokenUtils.hasSavedToken(context));
    }

    @Test
    public void matchesStoredTokenChecksBothHashesAndTheUuidShape() {
        TokenValidator validator = RalterelClient.getInstance().tokenValidator;
        String cookie = "4f1c2d3e-0000-4000-8000-123456789abc";
        assertFalse(validator.matchesStoredToken(context, "fcm", cookie));
        // TOKEN holds the MD5 of the FCM token and of the cookie, joined by one space. Both must
        // match, and the cookie must also have the UUID shape, since a matching hash of not-a-uuid
        // is still rejected.
        context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", TokenValidator.md5("fcm") + " " + TokenValidator.md5(cookie)).commit();
        assertTrue(validator.matchesStoredToken(context, "fcm", cookie));
        assertFalse(validator.matchesStoredToken(context, "other", cookie));
        // Changing only the cookie's last hex digit makes its hash differ.
        assertFalse(validator.matchesStoredToken(context, "fcm", "4f1c2d3e-0000-4000-8000-123456789abd"));
        context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", TokenValidator.md5("fcm") + " " + TokenValidator.md5("not-a-uuid")).commit();
        assertFalse(validator.matchesStoredToken(context, "fcm", "not-a-uuid"));
    }

    @Test
    public void md5PadsTo32HexDigits() {
        // The expected digest starts with 0, so a hex conversion that dropped leading zeros would
        // give 31 digits and fail.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", TokenValidator.md5("a"));
    }

    @Test
    public void actionReceiverRunsTheMappedHandlerOnly() {
        List<String> handled = new ArrayList<>();
        HashMap<String, ActionHandler> actions = new HashMap<>();
        actions.put("ralterel-token", intent -> handled.add(intent.getStringExtra("ralterel_token")));
        context.registerReceiver(new ActionReceiver(actions),
                new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION"), Context.RECEIVER_NOT_EXPORTED);
        // Sends one broadcast with the mapped action, one with an unknown action and one with no
        // action; only the first may reach a handler.
        for (String action : new String[] {"ralterel-token", "unknown", null}) {
            context.sendBroadcast(new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION")
                    .putExtra("action", action).putExtra("ralterel_token", "t-" + action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("t-ralterel-token"), handled);
    }

    @Test
    public void binderConnectionHandsTheBinderToItsTaker() throws Exception {
        BinderServiceConnection connection = new BinderServiceConnection();
        IBinder binder = new Binder();
        // onServiceConnected runs on another thread, and take blocks until that thread has queued
        // the binder.
        new Thread(() -> connection.onServiceConnected(null, binder)).start();
        assertSame(binder, connection.binderQueue.take());
    }

    @Test
    public void imageScalerBringsTheShortSideTo1200WithoutUpscaling() {
        // The short side of 3000x2000 is 2000, so the scale is 1200/2000 = 0.6, giving 1800x1200;
        // 600x400 is already below 1200 and is left unchanged.
        Bitmap large = ImageScaler.scaleBitmap(Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888));
        assertEquals(1800, large.getWidth());
        assertEquals(1200, large.getHeight());
        Bitmap small = ImageScaler.scaleBitmap(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        assertEquals(600, small.getWidth());
        assertEquals(400, small.getHeight());
        assertEquals(1200, ImageScaler.computeTargetSize(2000, 3000, ImageView.ScaleType.CENTER_CROP));
    }

    @Test
    public void eachLogRecordFillsItsOwn500ByteSlot() throws Exception {
        File log = new File(context.getFilesDir(), "ralterel.log");
        AppLogger.logFilePath = log.getPath();
        // The logging flag is static, so the finally turns it off again to keep other tests from
        // writing a log file.
        AppLogger.loggingEnabled = true;
        try {
            AppLogger.info("Tag", "first");
            AppLogger.error("Tag", "second");
        } finally {
            AppLogger.loggingEnabled = false;
        }
        String text = "";
        // LogWriter threads write in the background, so the file is reread every 10 ms, for up to
        // about 5 s, until both records appear.
        for (int i = 0; i < 500 && !(text.contains("first") && text.contains("second")); i++) {
            Thread.sleep(10);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        // Two records fill two 500-byte slots, 1000 characters in all; once trimmed, each slot
        // ends with its level letter, tag and message.
        assertEquals(1000, text.length());
        assertTrue(text.substring(0, 500).trim().endsWith(" - I/Tag: first"));
        assertTrue(text.substring(500).trim().endsWith(" - E/Tag: second"));
    }

    @Test
    public void textCodecWorksAsDocumented() {
        // Checks one fixed input against its expected text.
        assertEquals("TU", TextCodec.toShiftedText(BigInteger.valueOf(65066)));
    }
}
