/*
 * Stand-in for the Noah ad SDK: keeps its connection state from connect and onPause, logs each call,
 * and while connected gives a placeholder banner, a raised offer flag and an offer intent. It calls
 * no listener back by itself.
 */
package jp.noahapps.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class Noah {
	private static final String TAG = "Noah";
	private static Activity sActivity;
	private static boolean sConnected;

	public interface OnConnectedListener {
		void onConnect(int error_code);
	}

	public interface OnBannerListener {
		void onBanner(int error_code);
	}

	public interface On15minutesListener {
		void on15minutes();
	}

	public interface OnBannerViewListener {
		void onBannerView(int error_code, View view);
	}

	public interface OnRewardViewListener {
		void onRewardView(int error_code, View view);
	}

	public interface OnCommittedListener {
		void onCommit(int error_code, String uid);
	}

	public interface OnReviewListener {
		void onReview(int error_code);
	}

	public interface OnDeletedListener {
		void onDelete(int error_code);
	}

	public interface OnGUIDListener {
		void onGUID(int error_code);
	}

	private Noah() {
	}

	public static void connect(Activity activity, String appId, String secretKey, int offerMode, String actionId) {
		sActivity = activity;
		sConnected = true;
		Log.i(TAG, "connect appId=" + appId + " offerMode=" + offerMode + " actionId=" + actionId);
	}

	public static void setGUID(String guid) {
		Log.i(TAG, "setGUID " + guid);
	}

	public static void onPause() {
		sConnected = false;
		Log.i(TAG, "onPause");
	}

	/** A solid placeholder with the word AD, height pixels high, while connected. */
	public static View getBanner(int height) {
		if (!sConnected) {
			return null;
		}
		TextView banner = new TextView(sActivity);
		banner.setText("AD");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0, 90, 160));
		banner.setMinimumHeight(height);
		banner.setMinimumWidth(height * 3);
		return banner;
	}

	public static void closeBanner() {
		Log.i(TAG, "closeBanner");
	}

	public static boolean getOfferFlag() {
		return sConnected;
	}

	public static Intent getOfferIntent(String side, int mode) {
		if (!sConnected) {
			return null;
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")).putExtra("side", side).putExtra("mode", mode);
	}
}
