/*
 * Checks HIActivity's device, sharing, keyboard, crypto and web view calls inside Robolectric.
 * Robolectric supplies the battery broadcasts, storage state, network info, package lookups and
 * started intents that these calls read or produce. Most checks call one method, then read back
 * either its return value or the intent it started through the activity's shadow. The keyboard
 * tests run KeyboardActivity themselves and hand its result back to the launching activity.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DeviceTest extends LaunchedActivityTest {

	/**
	 * Broadcasts a battery change with the given extras, then runs the main looper so that the
	 * activity's receiver has handled it before the caller reads the values.
	 */
	private void sendBattery(int level, int scale, int status) {
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("scale", scale).putExtra("status", status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryFollowsTheLastBroadcast() {
		sendBattery(30, 60, BatteryManager.BATTERY_STATUS_CHARGING);
		// GetBattery is level divided by scale, so 30 / 60 gives 0.5. Charging maps to state 1 and
		// discharging to state 0.
		assertEquals(0.5f, activity.GetBattery(), 0f);
		assertEquals(1, activity.GetBattery_State());
		sendBattery(60, 60, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(1f, activity.GetBattery(), 0f);
		assertEquals(0, activity.GetBattery_State());
	}

	@Test
	public void deviceAndAppFacts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("1.0", activity.GetApplicationVersion());
		assertEquals(Build.MODEL, activity.GetDeviceName());
		assertEquals(Build.VERSION.RELEASE, activity.GetOSVersion());
		// The free size only has to match the external storage directory's free space within 16
		// MiB (1L << 24), because the disk can change between the two reads.
		assertEquals(Environment.getExternalStorageDirectory().getFreeSpace(), activity.GetDeviceFreeSize(), 1L << 24);
		assertTrue(activity.GetDeviceFreeSize() > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage gives 0 instead of a size.
		assertEquals(0, activity.GetDeviceFreeSize());
	}

	@Test
	public void networkStatusFollowsTheActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The activity maps Wi-Fi to 1, mobile to 2 and no active network to 0.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, activity.GetNetworkStatus());
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, activity.GetNetworkStatus());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(0, activity.GetNetworkStatus());
	}

	@Test
	public void openBrowserViewsTheUrl() {
		activity.OpenBrowser("https://example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}

	@Test
	public void clipBoardSetsThePrimaryClip() {
		activity.ClipBoard("copied text");
		ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied text", manager.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void invitesAndMailStartTheirIntents() {
		// Line counts as installed only once a launcher activity with its package resolves.
		// Twitter login stays false here.
		assertFalse(activity.IsInstalledLine());
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.packageName = "jp.naver.line.android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), line);
		assertTrue(activity.IsInstalledLine());
		assertFalse(activity.IsLoginTwitter());

		ShadowActivity shadow = shadowOf(activity);
		activity.InviteByLine("join me & play");
		assertEquals("line://msg/text/join+me+%26+play", shadow.getNextStartedActivity().getDataString());
		activity.InviteByTwitter("tweet");
		Intent twitter = shadow.getNextStartedActivity();
		// Twitter is reached by pinning the intent to its package and passing the text as
		// EXTRA_TEXT.
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals("tweet", twitter.getStringExtra(Intent.EXTRA_TEXT));
		activity.InviteBySMS("sms text");
		Intent sms = shadow.getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		assertEquals("sms text", sms.getStringExtra(Intent.EXTRA_TEXT));
		activity.OpenMail("a@b.jp", "subject", "body");
		Intent mail = shadow.getNextStartedActivity();
		assertEquals("mailto:a@b.jp", mail.getDataString());
		assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deviceTokenIsMadeOnceAndKept() {
		String token = activity.GetDeviceToken();
		// The token must be 36 characters long and must be stored under UniqueUserID in the
		// activity's private preferences. A second call returns the same value.
		assertEquals(36, token.length());
		assertEquals(token, activity.GetDeviceToken());
		assertEquals(token, activity.getPreferences(Context.MODE_PRIVATE).getString("UniqueUserID", null));
	}

	@Test
	public void clearCacheRemovesTheFolder() {
		File folder = new File(activity.getCacheDir(), "web");
		// The nested folder makes sure ClearCache deletes recursively, not just an empty
		// directory.
		assertTrue(new File(folder, "sub").mkdirs());
		assertTrue(activity.ClearCache(folder.getPath()));
		assertFalse(folder.exists());
	}

	/**
	 * Checks that StartKeyboardActivity launched KeyboardActivity for a result with the keyboard
	 * request code. It then builds that activity from the same intent so that the input type, line
	 * count and length extras reach it.
	 */
	private KeyboardActivity startKeyboard(int inputType, int maxLines, int maxLength) {
		activity.StartKeyboardActivity(inputType, maxLines, maxLength);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HIActivity.ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT, started.requestCode);
		assertEquals(KeyboardActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(KeyboardActivity.class, started.intent).setup().get();
	}

	@Test
	public void keyboardReturnsTheTextOnDone() {
		KeyboardActivity keyboard = startKeyboard(0, 1, 5);
		assertFalse(activity.IsEndKeyboardActivity());
		assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.mEditText.getInputType());
		keyboard.mEditText.setText("abcdefgh");
		// Done finishes the keyboard and the text is cut to the maximum length, so eight letters
		// with a limit of 5 come back as abcde.
		keyboard.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(keyboard.isFinishing());
		// The keyboard's result code and intent are passed back to the game activity by hand, and
		// that is where IsEndKeyboardActivity and GetEditText get their values.
		shadowOf(activity).receiveResult(keyboard.getIntent(), shadowOf(keyboard).getResultCode(),
				shadowOf(keyboard).getResultIntent());
		assertTrue(activity.IsEndKeyboardActivity());
		assertEquals("abcde", activity.GetEditText());
	}

	@Test
	public void keyboardInputTypesAndCancel() {
		// Input type 1 gives number input and 0 gives text. More than one line adds the multi-line
		// flag.
		assertEquals(InputType.TYPE_CLASS_NUMBER, startKeyboard(1, 1, 5).mEditText.getInputType());
		KeyboardActivity keyboard = startKeyboard(0, 3, 5);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, keyboard.mEditText.getInputType());
		// Only Done finishes the keyboard, so Next leaves it open.
		keyboard.mEditText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(keyboard.isFinishing());
		// A cancelled result with no intent still ends the keyboard, and it yields an empty
		// string, not null.
		shadowOf(activity).receiveResult(keyboard.getIntent(), android.app.Activity.RESULT_CANCELED, null);
		assertTrue(activity.IsEndKeyboardActivity());
		assertEquals("", activity.GetEditText());
	}

	@Test
	public void hashesAreLowerCaseHex() {
		byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
		// These are the standard SHA-256 and MD5 digests of abc, so both methods must return
		// lowercase hex with no separators.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", activity.GetHash_SHA256(abc));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", activity.GetHash_MD5(abc));
	}

	@Test
	public void aesRoundTripAndWrongKey() {
		byte[] plain = "save data 0123456789".getBytes(StandardCharsets.UTF_8);
		byte[] secret = activity.Encrypt_AES256(plain, "key-1");
		assertNotEquals(plain.length, secret.length);
		assertArrayEquals(plain, activity.Decrypt_AES256(secret, "key-1"));
		// Decrypting with the wrong key must return null rather than throw or return other bytes.
		assertNull(activity.Decrypt_AES256(secret, "key-2"));
	}

	@Test
	public void exitFinishesTheActivity() {
		activity.ExitApplication();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webViewPopupOpensAndCloses() {
		// The popup takes its width and height from the last two arguments and loads the URL into
		// a WebView that serves as its content view.
		activity.ShowWebView("https://example.com/notice", 10, 20, 300, 200);
		assertTrue(activity.mWebViewWindow.isShowing());
		assertEquals(300, activity.mWebViewWindow.getWidth());
		assertEquals(200, activity.mWebViewWindow.getHeight());
		WebView webView = (WebView) activity.mWebViewWindow.getContentView();
		assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());
		// A null URL closes the popup and clears the window field.
		activity.ShowWebView(null, 0, 0, 0, 0);
		assertNull(activity.mWebViewWindow);
	}
}
