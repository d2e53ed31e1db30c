/*
 * Registers a push token with the API on its own thread, then stores, hashes and broadcasts the
 * cookie token the server returns, and uploads device details. run passes the constructor's token
 * map to addSubscriberToCampaign, which skips the request when the saved token file already holds
 * that token_id and otherwise chains onTokenReceived on an asynchronous add request.
 * onTokenReceived then starts sendDeviceInformationAsync. Both network helpers share one lazily
 * created HttpRequester.instance.
 */
package com.ralterel.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignSubscriber extends Thread {

    public final Context context;
    public final LocationController locationController;
    public final HashMap tokenData;

    public CampaignSubscriber(Context context, LocationControllerImpl controller, HashMap tokenData) {
        this.context = context;
        this.locationController = controller;
        this.tokenData = tokenData;
    }

    /**
     * Creates the shared HttpRequester on first use, rechecking under the class lock, then posts
     * data to the add endpoint and returns the string from sendRequest.
     */
    public static String addSubscriber(HashMap data, Context context) {
        if (HttpRequester.instance == null)
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null)
                    HttpRequester.instance = new HttpRequester();
            }
        return HttpRequester.instance.sendRequest(
                new ApiRequest(ApiUrls.buildUrl("add"), data, new CookieContext(context)));
    }

    public final void addSubscriberToCampaign(HashMap data, Context context) {
        AppLogger.debug("CampaignControllerImpl", "addSubscriberToCampaign: starting initialization");
        // The request is skipped only when a saved token exists and its trimmed text equals the
        // trimmed token_id; a file that reads as null falls through to subscribing again.
        if (TokenUtils.hasSavedToken(context)) {
            String suppliedToken = (String) data.get("token_id");
            String savedToken = FileStorage.readFile(context, "firebase_token.txt");
            if (savedToken != null && savedToken.trim().equals(suppliedToken.trim())) {
                AppLogger.debug("CampaignControllerImpl", "addSubscriberToCampaign: already subscribed!");
                return;
            }
        }
        // The token is written before the request runs, so later calls that pass the saved-token
        // check compare against it whether or not this request succeeds.
        FileStorage.writeFile(context, "firebase_token.txt", (String)data.get("token_id"));
        ResultSupplier<String> tokenSupplier = () -> addSubscriber(data, context);
        FutureResult tokenResult = new FutureResult();
        // The add request is handed to FutureResult's default executor, and onTokenReceived is
        // chained on its response string with thenApply.
        FutureResult.defaultExecutor.execute(new AsyncSupplyTask(tokenResult, tokenSupplier));
        tokenResult.thenApply(token -> onTokenReceived((String) token));
    }

    @Override
    public final void run() {
        addSubscriberToCampaign(tokenData, context);
    }

    /**
     * Gathers SIM operator, model, Android release, ANDROID_ID, manufacturer and app version into
     * a map and posts it to device/create.
     */
    private String sendDeviceInformation(final Context context) {
        if (HttpRequester.instance == null)
            synchronized (HttpRequester.class) {
                if (HttpRequester.instance == null)
                    HttpRequester.instance = new HttpRequester();
            }
        HttpRequester requester = HttpRequester.instance;
        String url = ApiUrls.buildUrl("device", "create");
        HashMap<String, String> deviceInfo = new HashMap<>();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        deviceInfo.put("sim_operator_name", telephonyManager.getSimOperatorName());
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed only when missing: manufacturer Foo with model Bar 5 gives
        // Foo Bar 5, while model Foo Bar 5 stays as is.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        deviceInfo.put("device_model", model);
        deviceInfo.put("android_version", String.valueOf(Build.VERSION.RELEASE));
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceInfo.put("android_id", androidId);
        deviceInfo.put("manufacturer", manufacturer);
        // If the package lookup fails, app_version is sent as an empty string.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfo.put("app_version", version);
        return requester.sendRequest(new ApiRequest(url, deviceInfo, new CookieContext(context)));
    }

    private void onTokenReceived(String token) {
        AppLogger.debug("CampaignControllerImpl", "Subscribed token received");
        ((LocationControllerImpl)locationController).requestLocation();

        // The location request above runs before parsing, so it happens even when the response
        // lacks cookie_token; its cast always holds because the constructor only accepts a
        // LocationControllerImpl.
        String cookieToken;
        try {
            // A response without cookie_token throws a JSONException, and then nothing is stored
            // or broadcast.
            cookieToken = new JSONObject(token).getString("cookie_token");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("ralterel_token", cookieToken);

        // Stored in the file and public prefs.
        FileStorage.writeFile(context, "ralterel_token.txt", cookieToken);
        context.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE).edit()
                .putString("ralterel_token", cookieToken)
                .apply();

        TokenValidator tokenValidator = RalterelClient.getInstance().tokenValidator;
        String firebaseToken = (String) tokenData.get("token_id");
        Objects.requireNonNull(tokenValidator);
        String firebaseTokenHash = TokenValidator.md5(firebaseToken);
        String cookieTokenHash = TokenValidator.md5(cookieToken);
        if (!cookieToken.contains("No value for cookie_token")) {
            // The raw token_id is kept under FCMToken, and the cookie token under RalterelToken in
            // the Ralterel preferences.
            KeyValueStore.save(context, "FCMToken", firebaseToken);
            context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                    .putString("RalterelToken", cookieToken)
                    .apply();
            // Two 32-character hex MD5 hashes joined by one space, the layout
            // TokenValidator.matchesStoredToken splits back apart.
            String tokenHashes = firebaseTokenHash + " " + cookieTokenHash;
            context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE).edit()
                    .putString("TOKEN", tokenHashes)
                    .apply();
        }

        // Receivers must register this exact action string. Only this app's receivers get it.
        Intent broadcast = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("action", "ralterel-token");
        broadcast.putExtras(intent);
        context.sendBroadcast(broadcast);

        // Device details are uploaded only after a cookie token was parsed, because the JSON
        // failure path has already returned.
        sendDeviceInformationAsync(context);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        FileStorage.writeFile(context, "operatorName.txt", telephonyManager.getSimOperatorName());
    }

    /**
     * Runs sendDeviceInformation on the default executor, logs acceptance through thenApply, and
     * attaches an error mapper that logs the message and yields null.
     */
    public final void sendDeviceInformationAsync(final Context context) {
        ResultSupplier<String> deviceInfoSupplier = () -> sendDeviceInformation(context);
        FutureResult deviceInfoResult = new FutureResult();
        FutureResult.defaultExecutor.execute(new AsyncSupplyTask(deviceInfoResult, deviceInfoSupplier));
        FutureResult accepted = deviceInfoResult.thenApply(
                response -> AppLogger.info("WorkState", "Create Device Information Accept"));
        ErrorMapper errorHandler = error -> {
            AppLogger.info("WorkState", "Create Device Information Error " + ((Throwable) error).getMessage());
            return null;
        };
        FutureResult handled = new FutureResult();
        Object result = accepted.result;
        // While accepted is still pending, a UniCompose node that feeds handled through
        // errorHandler is pushed onto it for later firing.
        if (result == null) {
            UniCompose completion = new UniCompose(handled, accepted, errorHandler);
            // The push is retried until it succeeds or accepted completes; in the latter case the
            // node's next link is cleared and the loop stops.
            while (!accepted.tryPush(completion)) {
                if (accepted.result != null) {
                    FutureResult.setNext(completion, null);
                    break;
                }
            }
            // Rechecked after the loop because accepted may have completed meanwhile, in which
            // case the node is fired here.
            if (accepted.result != null) {
                completion.tryFire(0);
            }
            return;
        }
        if (handled.result == null) {
            try {
                // An already present result is handled inline: an AltResult with a non-null
                // exception goes through errorHandler, anything else is relayed, and any throw
                // completes handled exceptionally.
                if (result instanceof AltResult) {
                    Throwable error = ((AltResult) result).ex;
                    if (error != null) {
                        handled.completeValue(errorHandler.apply(error));
                        return;
                    }
                }
                handled.completeRelay(result);
            } catch (Throwable e) {
                handled.completeThrowable(e);
            }
        }
    }

}
