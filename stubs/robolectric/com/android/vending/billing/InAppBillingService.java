/*
 * Stand-in for the Play Store's in-app billing service, answering through IInAppBillingService in
 * this process. It supports v3, sells the products that addProduct lists, and answers unpaid: nothing
 * is owned and a purchase comes back cancelled by the user, unless a test calls payNextPurchase.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class InAppBillingService extends IInAppBillingService.Stub {
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<>();
	/** sku to {purchase data, signature, purchase token} */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private boolean payNext;
	private int purchaseResultCode;
	private Intent purchaseResult;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String title, String description, String price) throws JSONException {
		// The details hold only these five fields, while the Play Store's JSON also carries fields
		// such as price_amount_micros and price_currency_code.
		products.put(sku, new JSONObject().put("productId", sku).put("title", title).put("type", "inapp")
				.put("description", description).put("price", price).toString());
	}

	/** Lets the next purchase be paid instead of cancelled. */
	public void payNextPurchase() {
		payNext = true;
	}

	/** Closes the purchase screen that the activity launched, handing it the purchase result. */
	public void finishPurchase(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		shadowOf(activity).callOnActivityResult(request.requestCode, purchaseResultCode, purchaseResult);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle response = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || skus.isEmpty()) {
			response.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
			return response;
		}
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		response.putInt("RESPONSE_CODE", OK);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = new Bundle();
		if (!products.containsKey(sku)) {
			response.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return response;
		}
		if (owned.containsKey(sku)) {
			response.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return response;
		}
		purchaseResult = new Intent();
		if (payNext) {
			String token = UUID.randomUUID().toString();
			String data;
			try {
				data = new JSONObject().put("orderId", "order." + token).put("packageName", packageName)
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			String signature = sign(data);
			owned.put(sku, new String[] { data, signature, token });
			purchaseResult.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
			purchaseResultCode = Activity.RESULT_OK;
		} else {
			purchaseResult.putExtra("RESPONSE_CODE", USER_CANCELED);
			purchaseResultCode = Activity.RESULT_CANCELED;
		}
		payNext = false;
		response.putInt("RESPONSE_CODE", OK);
		// The buy intent points at the bind action, not at a purchase screen. The result reaches
		// the activity only through finishPurchase, whereas the store's own screen returns it when
		// the user finishes.
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(ACTION_BIND), 0));
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The type and continuation token are ignored and every owned sku is listed in one page.
		// The Play Store filters by type and may page the list with INAPP_CONTINUATION_TOKEN.
		ArrayList<String> skus = new ArrayList<>(), dataList = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			skus.add(item.getKey());
			dataList.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> items = owned.values().iterator(); items.hasNext();) {
			if (items.next()[2].equals(purchaseToken)) {
				items.remove();
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	/** The store's signature over the purchase data: a digest here, as no store key exists. */
	private static String sign(String data) {
		try {
			return Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
