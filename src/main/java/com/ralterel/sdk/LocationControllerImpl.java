/*
 * Throttles location reports. When more than 720 seconds have passed since the time saved in
 * preferences, run sends a cookie-bearing request to the location endpoint on FutureResult's
 * default executor. The timestamp is saved before the request goes out, so a failed request also
 * starts a new 12-minute wait. The outcome is only logged: acceptance through thenApply, and
 * errors through a mapper that returns null.
 */
package com.ralterel.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sends a location request at most once every 12 minutes, tracked by LastLocationTime in the
 * "Ralterel" preferences.
 */
public final class LocationControllerImpl extends Thread implements LocationController {

    public final Context context;

    public LocationControllerImpl(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        requestLocation();
    }

    public final void requestLocation() {
        AppLogger.log("LocationControllerImpl", "setLocationRequest: location initialized");
        SharedPreferences preferences = context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first call on a device always sends.
        long timerUpdate = preferences.getLong("LastLocationTime", 0);

        // Should check every 12 minutes.
        long deltaT = (Math.abs(System.currentTimeMillis() - timerUpdate) > 720 * 1000) ? 1L : 0;
        // Because of Math.abs, a clock moved back by more than 12 minutes also counts as elapsed.
        if (deltaT == 1) {

            // Send the request on the async pool; its result is the response text.
            ResultSupplier supplier = () -> this.fetchLocation(preferences);
            FutureResult locationResult = new FutureResult();
            FutureResult.defaultExecutor.execute(new AsyncSupplyTask(locationResult, supplier));

            FutureResult accepted = locationResult.thenApply((response) -> AppLogger.log("WorkState", "Location Accept"));
            ErrorMapper errorHandler = (error) -> {
                AppLogger.log("WorkState", "Location Error " + ((Throwable) error).getMessage());
                return null;
            };

            FutureResult handled = new FutureResult();
            Object result = accepted.result;
            // If accepted has no result yet, the completion is pushed onto it, and the push is
            // retried until it succeeds or a result appears. If a result appears, the completion's
            // link is cleared and it is fired here directly instead of waiting.
            if (result == null) {
                // Not completed yet: attach the error handler to run on completion.
                UniCompose completion = new UniCompose(handled, accepted, errorHandler);
                while (!accepted.tryPush(completion)) {
                    if (accepted.result != null) {
                        FutureResult.setNext(completion, null);
                        break;
                    }
                }
                if (accepted.result != null) {
                    completion.tryFire(0);
                }
                return;
            }
            // Already completed: handle a failure right away, else pass the result on.
            if (handled.result == null) {
                try {
                    // An AltResult holding a non-null exception is a failure and goes to
                    // errorHandler. Any other result, including an AltResult without one, is
                    // relayed unchanged, and a throw from either path becomes handled's exception.
                    if (result instanceof AltResult) {
                        Throwable exception = ((AltResult) result).ex;
                        if (exception != null) {
                            handled.completeValue(errorHandler.apply(exception));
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

    private Object fetchLocation(SharedPreferences pref){
        HttpRequester httpRequester = RequesterProvider.getHttpRequester();

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("LastLocationTime", System.currentTimeMillis());
        editor.apply();


        String url = ApiUrls.buildUrl("location");
        // Passing a CookieContext makes sendRequest attach the stored ralterel_token cookie and
        // save any new one from the response.
        return httpRequester.sendRequest(new ApiRequest(url, new CookieContext(context)));
    }
}
