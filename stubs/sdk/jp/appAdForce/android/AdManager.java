/*
 * Stand-in for the ad conversion SDK's AdManager: writes each call and its values to the Android log.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager {
	static final String TAG = "AppAdForce";
	final Context context;

	public AdManager(Context context) {
		this.context = context;
	}

	public void sendConversion() {
		Log.i(TAG, "sendConversion " + context.getPackageName());
	}

	public void sendReengagementConversion(Intent intent) {
		Log.i(TAG, "sendReengagementConversion " + intent.getData());
	}
}
