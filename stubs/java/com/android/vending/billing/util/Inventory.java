// Stand-in for the in-app billing helper's Inventory (Google Play billing sample utilities): the
// store details and owned purchases one inventory query found.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * Purchases are kept in a list, so duplicates stay; the sample maps them by sku.
	 */
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	/** The store details of a product, or null when the store has none. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}
}
