/*
 * Stand-in for the ad conversion SDK's AnalyticsManager: writes each call and its values to the
 * Android log.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {

	public static void sendStartSession(Context context) {
		Log.i(AdManager.TAG, "sendStartSession " + context.getPackageName());
	}

	public static void sendEvent(Context context, String eventName, String action, String label, String orderId,
			String sku, String itemName, int price, int quantity, String currency) {
		Log.i(AdManager.TAG, "sendEvent " + eventName + " action=" + action + " label=" + label + " orderId=" + orderId
				+ " sku=" + sku + " itemName=" + itemName + " price=" + price + " quantity=" + quantity
				+ " currency=" + currency);
	}
}
