package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service, which can't be had here. It answers the v3 calls
 * from a small catalog and a set of owned items. A purchase comes back unpaid unless the host's
 * own call to setPaying(true) says the person pays; only then is an item owned, with its purchase
 * JSON and a signature (a digest of that JSON: there is no Play key here). The host (a test or
 * the start) installs the binder as the phone's billing service and plays the purchase screen
 * with finishPurchase().
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context_;
	private final Map<String, JSONObject> catalog_ = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String[]> owned_ = new LinkedHashMap<String, String[]>();
	private boolean paying_;
	private Intent buying_;

	public PlayBillingStandIn(Context context) {
		context_ = context;
	}

	public void addProduct(String sku, String title, String price) throws JSONException {
		catalog_.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title).put("price", price));
	}

	public void setPaying(boolean paying) {
		paying_ = paying;
	}

	public boolean owns(String sku) {
		return owned_.containsKey(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalog_.containsKey(sku)) {
				details.add(catalog_.get(sku).toString());
			}
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalog_.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		if (owned_.containsKey(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		buying_ = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context_, 0, buying_, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** The purchase screen's answer to the last buy intent: the result data it returns. */
	public Intent finishPurchase() throws Exception {
		Intent data = new Intent();
		if (!paying_) {
			return data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		String sku = buying_.getStringExtra("sku");
		String token = UUID.randomUUID().toString();
		String json = new JSONObject()
				.put("orderId", "GPA." + UUID.randomUUID())
				.put("packageName", buying_.getStringExtra("packageName"))
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", buying_.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
		owned_.put(sku, new String[] { json, signature, token });
		return data.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> item : owned_.entrySet()) {
			skus.add(item.getKey());
			data.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> item : owned_.entrySet()) {
			if (item.getValue()[2].equals(purchaseToken)) {
				owned_.remove(item.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
