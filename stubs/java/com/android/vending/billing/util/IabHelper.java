// Stand-in for the in-app billing helper IabHelper (Google Play billing sample utilities). There is
// no store here and it answers unpaid: setup succeeds, an inventory holds no purchase and no store
// details, and a purchase flow ends as not paid (a failure result). Only a test's own calls to the
// static test* methods give it store details, owned purchases or a paid outcome; nothing in the app
// calls them. Results are delivered on the main looper. No network.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	// The test-only store: details it knows, purchases owned, and the next flow's outcome.
	private static final Map<String, SkuDetails> sStoreDetails = new HashMap<String, SkuDetails>();
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private static boolean sNextPurchasePaid = false;
	private static int sOrderCount = 0;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * The public key is ignored, so no purchase signature is ever checked, unlike the sample
	 * helper, which verifies each purchase's signature against that key.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mSetupDone = true;
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		// The inventory is built at once on the calling thread and only the listener call is
		// posted, whereas the sample runs the query on a background thread.
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			List<String> skus = new ArrayList<String>();
			for (Purchase p : sOwned) {
				inv.addPurchase(p);
				skus.add(p.getSku());
			}
			if (moreSkus != null) {
				skus.addAll(moreSkus);
			}
			if (querySkuDetails) {
				for (String sku : skus) {
					SkuDetails d = sStoreDetails.get(sku);
					if (d != null) {
						inv.addSkuDetails(d);
					}
				}
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * The activity and request code go unused: no store screen starts and handleActivityResult
	 * never gets a result, unlike the sample, which starts the store's purchase screen under that
	 * request code. The outcome comes from sNextPurchasePaid, which is cleared after one paid
	 * flow.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		final IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (sNextPurchasePaid) {
				sNextPurchasePaid = false;
				try {
					JSONObject json = new JSONObject();
					json.put("orderId", "local." + (++sOrderCount));
					json.put("packageName", mContext.getPackageName());
					json.put("productId", sku);
					json.put("purchaseTime", System.currentTimeMillis());
					json.put("purchaseState", 0);
					json.put("developerPayload", "");
					json.put("purchaseToken", "token." + sOrderCount);
					purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "");
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				sOwned.add(purchase);
				result = new IabResult(RESPONSE_OK, "Success");
			} else {
				result = new IabResult(RESPONSE_USER_CANCELED, "User canceled.");
			}
		}
		logDebug("Purchase flow for " + sku + ": " + result);
		final Purchase info = purchase;
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	/** No store activity is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		checkSetupDone("handleActivityResult");
		return false;
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
		final List<IabResult> results = new ArrayList<IabResult>();
		synchronized (IabHelper.class) {
			for (Purchase p : consumed) {
				if (removeOwned(p)) {
					results.add(new IabResult(RESPONSE_OK, "Successful consume of sku " + p.getSku()));
				} else {
					results.add(new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + p.getSku()));
				}
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(consumed, results);
			}
		});
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
	}

	// ---- test-only: nothing in the app calls these ----

	/** Test only: the store details the store knows (replaces earlier ones). */
	public static synchronized void testSetSkuDetails(SkuDetails... details) {
		sStoreDetails.clear();
		for (SkuDetails d : details) {
			sStoreDetails.put(d.getSku(), d);
		}
	}

	/** Test only: a purchase the user owns until it is consumed. */
	public static synchronized void testAddOwnedPurchase(Purchase purchase) {
		sOwned.add(purchase);
	}

	/** Test only: whether the next purchase flow ends paid. */
	public static synchronized void testSetNextPurchasePaid(boolean paid) {
		sNextPurchasePaid = paid;
	}

	/** Test only: the purchases still owned. */
	public static synchronized List<Purchase> testGetOwnedPurchases() {
		return new ArrayList<Purchase>(sOwned);
	}

	/** Test only: back to the unpaid store with nothing in it. */
	public static synchronized void testReset() {
		sStoreDetails.clear();
		sOwned.clear();
		sNextPurchasePaid = false;
	}

	private static boolean removeOwned(Purchase p) {
		for (int i = 0; i < sOwned.size(); i++) {
			// Ownership is matched by the exact purchase JSON text, whereas the sample consumes by
			// the purchase token.
			if (sOwned.get(i).getOriginalJson().equals(p.getOriginalJson())) {
				sOwned.remove(i);
				return true;
			}
		}
		return false;
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	private void logDebug(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}
}
