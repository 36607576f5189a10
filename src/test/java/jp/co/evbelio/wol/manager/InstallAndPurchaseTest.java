/*
 * Drives the game activity through GameHarness under Robolectric and checks four flows. Clearing
 * the cache from the option screen must delete the data directory's files and reinstall the
 * bundled data behind a new progress dialog. The manifest's backup agent must register the option
 * preferences. A purchase owned at start must be consumed. The shop must show store or server
 * prices and report a declined purchase. The billing stub's store is static and shared by all
 * tests, so resetStore empties it after each one; dialogs are found through Robolectric's shadow
 * lists, and private members are reached by reflection.
 */
package jp.co.evbelio.wol.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.renvirio.wolnew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import jp.co.evbelio.wol.GameHarness;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The bundled data's install, the option screen's cache clear, the backup agent; purchases owned at start-up and the shop. */
@RunWith(RobolectricTestRunner.class)
public class InstallAndPurchaseTest {

	@After
	public void resetStore() {
		// The billing stub keeps its store details and owned purchases in static fields that
		// outlive each harness, so without this a purchase added by one test would still be owned
		// in the next.
		IabHelper.testReset();
	}

	@Test
	public void cacheClearDeletesTheDataAndInstallsItAgainWithProgress() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			// The install that runs at start-up must already be finished; its dialog is kept so
			// the reinstall can be shown to open a different one.
			ProgressDialog first = lastProgressDialog();
			assertProgressDone(first);
			// StorageManager is given the same external-or-internal choice that the mounted state
			// gives, so the test's file lands in the directory the clear empties.
			boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			File data = new StorageManager(h.activity, "files/swf", external).mDataDir;
			File downloaded = new File(data, "summon.swf");
			// An empty file that the clear must delete; the assertion after the reinstall shows
			// that the reinstall does not bring it back.
			new FileOutputStream(downloaded).close();

			// The option screen (opened as the submenu's option button opens it), its cache button, Yes.
			Method show = BladeActivity.class.getDeclaredMethod("showOptionFragment");
			show.setAccessible(true);
			show.invoke(h.activity);
			h.idle();
			Fragment option = h.activity.getSupportFragmentManager().findFragmentByTag(BladeOptionFragment.TAG);
			option.getView().findViewById(R.id.option_cache_button).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(h.activity.getString(R.string.option_cache_clear_message), shadowOf(confirm).getMessage().toString());
			// The page loaded before the clear is kept so the wait below can tell when a new one
			// arrives; it is compared by identity, since the reinstall may load equal content.
			final Object page = h.shadow().getLastLoadDataWithBaseURL();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.idle();
			// Confirming must close the option screen and show the loading view while the
			// reinstall runs.
			assertFalse(option.isAdded());
			assertEquals(View.VISIBLE, h.activity.findViewById(R.id.loading_view).getVisibility());

			// Deleted, installed again with its progress, certified, and the start page again.
			h.waitFor(() -> h.shadow().getLastLoadDataWithBaseURL() != page);
			assertFalse(downloaded.exists());
			assertTrue(new File(data, "readme.txt").isFile());
			ProgressDialog second = lastProgressDialog();
			// assertNotSame proves that a second dialog was created rather than the first reused.
			assertNotSame(first, second);
			assertProgressDone(second);
			h.pageLoaded("http://foo/");
			h.pageLoaded(ResourceManager.getInstance().getUrl("open_url"));
			h.waitFor(() -> h.activity.getCertification() == 3);
		}
	}

	@Test
	public void backupAgentOfTheManifestBacksUpTheOptionPreferences() throws Exception {
		// The backup system makes the agent the manifest names; Robolectric's backup data is not
		// written by the native helpers, so the check is what the agent registered for a backup.
		Context app = RuntimeEnvironment.getApplication();
		// The agent's class name is read from the manifest, so the test follows whatever agent the
		// app declares rather than naming one itself.
		String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
		BackupAgentHelper agent = (BackupAgentHelper) Class.forName(name).newInstance();
		// create() runs the agent's onCreate, which is where its helpers must have been added for
		// the lookup below to find them.
		BackupAgentController.of(agent).create();
		// BackupAgentHelper keeps its helpers in its dispatcher's private map, keyed by the key
		// string passed to addHelper; there is no public accessor, so reflection reads it.
		Object helper = ((Map<?, ?>) field(agent.getDispatcher(), "mHelpers")).get(app.getString(R.string.prefs_backup_key));
		assertTrue(helper instanceof SharedPreferencesBackupHelper);
		// mPrefGroups holds the preference file names given to the helper; exactly one, the option
		// preferences, must be there.
		assertArrayEquals(new String[] { app.getString(R.string.prefs_app_name) }, (String[]) field(helper, "mPrefGroups"));
	}

	@Test
	public void purchaseOwnedAtStartIsForwardedWithItsOwnProductAndConsumed() throws Exception {
		// The purchase is owned before the harness starts, so the app can only find it through the
		// start-up inventory query; the test passes once consuming it empties the stub's owned
		// list.
		IabHelper.testAddOwnedPurchase(new Purchase("inapp",
				"{\"orderId\":\"GPA.7\",\"productId\":\"wol.gem.500\",\"purchaseToken\":\"t7\"}", "sig"));
		try (GameHarness h = GameHarness.start()) {
			// The platform accepts it only under its own product; accepted, it is consumed.
			h.waitFor(() -> IabHelper.testGetOwnedPurchases().isEmpty());
		}
	}

	@Test
	public void shopListsTheProductsAndAnUnpaidPurchaseEndsInTheErrorDialog() throws Exception {
		// The store knows a price for one product; the other keeps the server's.
		IabHelper.testSetSkuDetails(new SkuDetails("wol.gem.100", "NT$30"));
		try (GameHarness h = GameHarness.start()) {
			h.call("jsShowPurchaseView", "{\"points\":\"120\"}", "shopClosed");
			Fragment shop = h.activity.getSupportFragmentManager().findFragmentByTag(BladePurchaseFragment.TAG);
			ListView list = (ListView) shop.getView().findViewById(R.id.purchase_list);
			// Both of the server's products get a row, even though the store knows details for
			// only one of them.
			assertEquals(2, list.getChildCount());
			String format = h.activity.getString(R.string.purchase_button_format);
			// The button text is the format with __PRICE__ replaced: the store's NT$30 for
			// wol.gem.100, and for the product the store lacks, the server's 5,000.
			assertRow(list.getChildAt(0), "100 Gems", format.replace("__PRICE__", "NT$30"));
			assertRow(list.getChildAt(1), "500 Gems", format.replace("__PRICE__", "5,000"));

			// The store declines: the error dialog, and the failure reported to the server.
			list.getChildAt(0).findViewById(R.id.purchase_button).performClick();
			h.idle();
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(error.isShowing());
			assertEquals(h.activity.getString(R.string.purchase_error_message), shadowOf(error).getMessage().toString());
			// The failure report reaches h.server some time after the click, so it is polled for
			// rather than read once.
			h.waitFor(() -> "80".equals(h.server.lastPurchaseError));
			error.dismiss();

			// The platform's own payment page, in its dialog.
			assertEquals(View.VISIBLE, shop.getView().findViewById(R.id.go_9388_layout).getVisibility());
			shop.getView().findViewById(R.id.go_9388_button).performClick();
			h.idle();
			Dialog pay = ShadowDialog.getLatestDialog();
			assertTrue(pay.isShowing());
			WebView page = (WebView) pay.findViewById(R.id.dialogWinWebView);
			assertEquals(BladeActivity.ckeckBuyURL, shadowOf(page).getLastLoadedUrl());
			assertTrue(BladeActivity.ckeckBuyURL.contains("uid=" + BladeActivity.uid));
			pay.findViewById(R.id.closeDialogWinButton).performClick();
			assertFalse(pay.isShowing());
		}
	}

	/**
	 * getDeclaredField searches only the runtime class itself, not its superclasses, so the field
	 * must be declared on the object's own class.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Both texts are looked up by id, so the order of the views inside a row does not matter.
	 */
	private static void assertRow(View row, String name, String button) {
		assertEquals(name, ((TextView) row.findViewById(R.id.purchase_item_name)).getText().toString());
		assertEquals(button, ((TextView) row.findViewById(R.id.purchase_button)).getText().toString());
	}

	/** The install's progress reached its end (one file bundled) and the dialog went away. */
	private static void assertProgressDone(ProgressDialog dialog) {
		assertEquals(1, dialog.getMax());
		assertEquals(1, dialog.getProgress());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Robolectric lists dialogs in the order they were shown, so the last ProgressDialog found is
	 * the most recent one; other dialogs are skipped, and the result is null when none was shown.
	 */
	private static ProgressDialog lastProgressDialog() {
		ProgressDialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				last = (ProgressDialog) d;
			}
		}
		return last;
	}
}
