/*
 * Holds what IabHelper's queries found, keyed by sku: product details and owned purchases. A later
 * entry for the same sku replaces the earlier one.
 */
package jp.co.evmeto.appcore.inab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: product details and owned purchases, by sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> sku_details_ = new HashMap<String, SkuDetails>();
	/**
	 * A linked map, so getAllPurchases and getAllOwnedSkus list purchases in the order they were
	 * added.
	 */
	private final Map<String, Purchase> purchases_ = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return sku_details_.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases_.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases_.values());
	}

	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases_.keySet());
	}

	void addSkuDetails(SkuDetails details) {
		sku_details_.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchases_.put(purchase.getSku(), purchase);
	}
}
