// Stand-in for the in-app billing helper's SkuDetails (Google Play billing sample utilities): a
// product's store id and its price text.
package com.android.vending.billing.util;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
