/*
 * Persists a RalterelConfiguration as a JSON object in config.txt and rebuilds one from that file.
 * saveConfig and loadConfig must use the same five key names: a key renamed on one side makes
 * every later load fail and return null. JSON errors in both methods are logged and swallowed
 * rather than thrown.
 */
package com.ralterel.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigStore {

	public static void saveConfig(Context context, RalterelConfiguration config){
		JSONObject jsonConfig = new JSONObject();
		try {
			jsonConfig.put("firebase_enabled", config.isFirebaseEnabled());
			jsonConfig.put("high_priority_channel", config.getHighPriorityChannel());
			jsonConfig.put("low_priority_channel", config.getLowPriorityChannel());
			jsonConfig.put("location_enabled", config.isLocationEnabled());
			jsonConfig.put("small_icon", config.getNotificationSmallIcon());
			// The file is written only when all five puts succeed, so a failed put leaves the
			// previous file untouched.
			FileStorage.writeFile(context, "config.txt", jsonConfig.toString());

		} catch (JSONException e) {
			AppLogger.error("Ralterel", "Failed to save config to file");
		}
	}

	public static RalterelConfiguration loadConfig(Context context){

		String rawJsonConfig = FileStorage.readFile(context, "config.txt");
		// A missing file yields null, so callers must handle an absent configuration.
		if(rawJsonConfig == null){
			AppLogger.error("Ralterel", "Config file not present");
			return null;
		}

		try {
			JSONObject jsonConfig = new JSONObject(rawJsonConfig);
			RalterelConfiguration config = new RalterelConfiguration();
			// Each typed getter throws JSONException for a missing or mistyped key, so one bad
			// field makes the whole load return null.
			config.setLowPriorityChannel(jsonConfig.getString("low_priority_channel"));
			config.setHighPriorityChannel(jsonConfig.getString("high_priority_channel"));
			config.setFirebaseEnabled(jsonConfig.getBoolean("firebase_enabled"));
			boolean locationEnabled = jsonConfig.getBoolean("location_enabled");
			if(locationEnabled)
				config.enableLocation();
			else
				config.disableLocation();
			config.setNotificationSmallIcon(jsonConfig.getInt("small_icon"));
			return config;
		} catch (JSONException e) {
			if(R.bool.DEBUG != 0) Log.e("Ralterel", "Config file is broken");
			if(AppLogger.loggingEnabled) AppLogger.log("Ralterel", "Config file is broken", "E");
			return null;
		}
	}
}
