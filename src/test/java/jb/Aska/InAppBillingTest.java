/*
 * Exercises the activity's billing calls against the in-process billing service held by the test
 * application, which is stocked with two products before each test. buy() starts a purchase, has
 * the service close the purchase screen with its prepared result, and returns what the activity
 * collected. A purchase comes back cancelled unless payNextPurchase was called first.
 */
package jb.Aska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.ixvano.cb.game.triace.heaveninferno.HIActivity;
import com.ixvano.cb.game.triace.heaveninferno.LaunchedActivityTest;

import host.PlayStoreHostApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class InAppBillingTest extends LaunchedActivityTest {
	private InAppBillingService store;

	@Before
	public void stock() throws Exception {
		// The store comes from the test application, so the products added here are the ones the
		// activity's queries find.
		store = ((PlayStoreHostApplication) activity.getApplication()).billing;
		store.addProduct("gem10", "10 Gems", "A pouch of gems", "¥120");
		store.addProduct("gem50", "50 Gems", "A chest of gems", "¥480");
	}

	private Object[] buy(String sku) {
		assertEquals(0, activity.PurchaseProduct(sku));
		assertEquals(AskaActivity.ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT,
				shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// finishPurchase delivers the prepared result to onActivityResult with the request code
		// just checked.
		store.finishPurchase(activity);
		return activity.GetPurchaseProductResult();
	}

	private static String receipt(Object[] purchase) throws Exception {
		// ConsumeProduct takes a JSON object whose purchaseData field holds the purchase data
		// string from index 3 of the result.
		return new JSONObject().put("purchaseData", purchase[3]).toString();
	}

	@Test
	public void purchaseIsPossibleOnceTheServiceConfirmedV3() {
		controller.pause().stop().destroy();
		// Only create() runs, so -2 is reported until idling the main looper lets the service
		// answer, after which the result is 0.
		ActivityController<HIActivity> second = Robolectric.buildActivity(HIActivity.class).create();
		assertEquals(-2, second.get().CanPurchaseDevice());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, second.get().CanPurchaseDevice());
		second.destroy();
	}

	@Test
	public void requestProductGivesFiveFieldsEach() {
		// Each found product gives five strings: sku, title, type, description and price, in the
		// order the skus were requested.
		assertArrayEquals(new String[] { "gem50", "50 Gems", "inapp", "A chest of gems", "¥480", "gem10", "10 Gems",
				"inapp", "A pouch of gems", "¥120" }, activity.RequestProduct(new String[] { "gem50", "gem10" }));
		// An empty list and a list with no known sku both give null.
		assertNull(activity.RequestProduct(new String[] {}));
		assertNull(activity.RequestProduct(new String[] { "unknown" }));
	}

	@Test
	public void unpaidPurchaseComesBackCancelledOnce() {
		// A cancelled purchase yields {-1, 1, null, null}, and the result can be read only once.
		assertArrayEquals(new Object[] { -1, 1, null, null }, buy("gem10"));
		assertNull(activity.GetPurchaseProductResult());
		assertEquals(InAppBilling.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, activity.PurchaseProduct("unknown"));
	}

	@Test
	public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
		store.payNextPurchase();
		Object[] paid = buy("gem10");
		assertEquals(0, paid[0]);
		assertEquals(0, paid[1]);
		assertEquals("gem10", new JSONObject((String) paid[3]).getString("productId"));
		// ReverifyProduct lists three strings per owned item: the sku, the purchase data and the
		// signature, which is index 2 of the purchase result.
		assertArrayEquals(new String[] { "gem10", (String) paid[3], (String) paid[2] }, activity.ReverifyProduct());
		assertEquals(InAppBilling.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, activity.PurchaseProduct("gem10"));

		assertEquals(0, activity.ConsumeProduct(receipt(paid)));
		assertNull(activity.ReverifyProduct());
		assertEquals(InAppBilling.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, activity.ConsumeProduct(receipt(paid)));
		// A receipt without purchaseData is an error, not a not-owned response.
		assertEquals(InAppBilling.BILLING_RESPONSE_RESULT_ERROR, activity.ConsumeProduct("{\"orderId\":\"1\"}"));
	}

	@Test
	public void debugConsumeAllLeavesNothingOwned() {
		store.payNextPurchase();
		buy("gem10");
		store.payNextPurchase();
		buy("gem50");
		// Two owned items give six strings.
		assertEquals(6, activity.ReverifyProduct().length);
		AskaActivity.m_InAppBilling.DebugConsumeAllProduct(activity);
		assertNull(activity.ReverifyProduct());
	}
}
