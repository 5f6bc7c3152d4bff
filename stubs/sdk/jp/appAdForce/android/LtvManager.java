/*
 * Stand-in for the ad conversion SDK's LtvManager: writes each conversion, with its parameters, to
 * the Android log.
 */
package jp.appAdForce.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {
	private final AdManager adManager;
	private final Map<String, String> params = new LinkedHashMap<>();

	public LtvManager(AdManager adManager) {
		this.adManager = adManager;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public void sendLtvConversion(int eventId, String userId) {
		Log.i(AdManager.TAG, "sendLtvConversion event=" + eventId + " user=" + userId + " params=" + params
				+ " package=" + adManager.context.getPackageName());
		params.clear();
	}
}
