/*
 * Parses one product JSON entry into sku, title and price. optString turns absent fields into
 * empty strings, and text that is not a JSON object throws JSONException.
 */
package jp.co.evmeto.appcore.inab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Google Play lists it (one entry of DETAILS_LIST).
 */
public class SkuDetails {
	private final String sku_;
	private final String title_;
	private final String price_;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku_ = o.optString("productId");
		title_ = o.optString("title");
		price_ = o.optString("price");
	}

	public String getSku() {
		return sku_;
	}

	public String getTitle() {
		return title_;
	}

	public String getPrice() {
		return price_;
	}
}
