/*
 * Checks HIActivity's ad and attribution calls through what they write to the log and through the
 * windows and intents they leave behind. Conversions are read from the AppAdForce tag and the GUID
 * from the Noah tag. The banner is checked through its popup window, and offers through the next
 * started activity.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends LaunchedActivityTest {

	/**
	 * Joins every message logged under the tag, one per line, so that a check can search all of
	 * them with contains.
	 */
	private static String log(String tag) {
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.append(item.msg).append('\n');
		}
		return messages.toString();
	}

	@Test
	public void ltvConversionWithPriceAddsThePurchaseEvent() {
		// The log is cleared first so that output from earlier calls cannot satisfy the checks.
		ShadowLog.clear();
		activity.FoxSendLtv(5, 42, 480);
		String sent = log("AppAdForce");
		assertTrue(sent, sent.contains("sendLtvConversion event=5 user=42 params={_price=480}"));
		assertTrue(sent, sent.contains("sendEvent アプリ内課金 ") && sent.contains("price=480 quantity=1 currency=JPY"));

		ShadowLog.clear();
		// With price 0 the params are empty and no purchase event is sent, so the price alone
		// decides whether the second event appears.
		activity.FoxSendLtv(6, 43, 0);
		sent = log("AppAdForce");
		assertTrue(sent, sent.contains("sendLtvConversion event=6 user=43 params={}"));
		assertFalse(sent, sent.contains("sendEvent"));
	}

	@Test
	public void noahGuidBannerAndOffers() {
		activity.NoahSendGUID("guid-7");
		assertTrue(log("Noah").contains("setGUID guid-7"));

		activity.ShowBanner(true);
		assertTrue(activity.mBannerWindow.isShowing());
		ViewGroup content = (ViewGroup) activity.mBannerWindow.getContentView();
		assertEquals("AD", ((TextView) content.getChildAt(0)).getText().toString());
		activity.ShowBanner(false);
		assertNull(activity.mBannerWindow);
		activity.ShowBanner(true);
		// The test expects onBanner(903) to drop the banner window, just as ShowBanner(false)
		// does.
		activity.onBanner(903);
		assertNull(activity.mBannerWindow);

		assertTrue(activity.IsEnableOffer());
		activity.ShowOffer("left");
		assertEquals("left", shadowOf(activity).getNextStartedActivity().getStringExtra("side"));
		// Offers are available only while the activity is resumed: after pause, IsEnableOffer is
		// false and ShowOffer starts nothing.
		controller.pause();
		assertFalse(activity.IsEnableOffer());
		activity.ShowOffer("left");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The activity is resumed before teardown, since close() begins with pause().
		controller.resume();
	}
}
