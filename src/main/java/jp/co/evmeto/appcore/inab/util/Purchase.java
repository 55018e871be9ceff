package jp.co.evmeto.appcore.inab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: Google Play's purchase JSON and its signature. The JSON is read from the start of
 * the given text, so a receipt ("json&&&&signature") gives its order id and sku too.
 */
public class Purchase {
	private final String originalJson_;
	private final String signature_;
	private final String orderId_;
	private final String sku_;
	private final String token_;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		originalJson_ = jsonPurchaseInfo;
		signature_ = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId_ = o.optString("orderId");
		sku_ = o.optString("productId");
		token_ = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId_;
	}

	public String getSku() {
		return sku_;
	}

	public String getToken() {
		return token_;
	}

	public String getOriginalJson() {
		return originalJson_;
	}

	public String getSignature() {
		return signature_;
	}
}
