package jp.co.evbelio.wol.jsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.renvirio.wolnew.R;

import jp.co.evbelio.wol.GameHarness;
import jp.co.evbelio.wol.common.BladeConsts;
import jp.co.evbelio.wol.gcm.BladeNotificationService;
import jp.co.evbelio.wol.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The page's navigation calls: back URLs, opening a URL, scroll lock, the keyboard, certify again. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBridgeTest {
	private static final String SUCCESS = "javascript:%s('\\u007b\\u0022result\\u0022\\u003a\\u0022Success\\u0022\\u007d')";

	@Test
	public void navigationCalls() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			// A back URL given as a path is on the game's host.
			h.call("jsBackUrl", "{\"url\":\"/ateam/guild\"}", "");
			h.activity.onBackPressed();
			h.idle();
			String guild = "http://" + BladeConsts.getDomain(h.activity) + "/ateam/guild";
			assertEquals(guild, h.lastUrl());
			h.pageLoaded(guild);
			// Cleared, the used URL is not gone back to again: the key asks to quit.
			h.call("jsClearBackUrl", "{}", "cleared");
			assertEquals(String.format(SUCCESS, "cleared"), h.lastUrl());
			h.activity.onBackPressed();
			h.idle();
			DialogFragment exit = (DialogFragment) h.activity.getSupportFragmentManager().findFragmentByTag("ExitDialog");
			assertNotNull(exit);
			exit.dismiss();

			h.call("jsOpenURL", "{\"url\":\"" + GameServer.HOST + "/ateam/news?id=1\"}", "");
			Intent view = shadowOf(h.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(GameServer.HOST + "/ateam/news?id=1"), view.getData());

			h.call("jsLockScrollOfWebView", "{\"enableScroll\":false}", "locked");
			assertEquals("javascript:locked()", h.lastUrl());
			assertTrue(touch(h, MotionEvent.ACTION_MOVE));
			assertFalse(touch(h, MotionEvent.ACTION_DOWN));
			h.call("jsLockScrollOfWebView", "{\"enableScroll\":true}", "");
			assertFalse(touch(h, MotionEvent.ACTION_MOVE));

			InputMethodManager imm = (InputMethodManager) h.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			h.call("jsSoftInputMode", "{}", "");
			assertTrue(shadowOf(imm).isSoftInputVisible());
			h.call("jsSoftInputMode", "{\"visible\":false}", "");
			assertFalse(shadowOf(imm).isSoftInputVisible());
			h.call("jsSoftInputMode", "{\"visible\":true}", "");
			assertTrue(shadowOf(imm).isSoftInputVisible());

			// Certify again: Success starts the notification service; a failure code shows its dialog or answers Fail.
			ShadowApplication app = shadowOf(h.activity.getApplication());
			while (app.getNextStartedService() != null) {
				// drops the services of the first start
			}
			h.call("jsStartCertify", "{}", "cert");
			h.waitFor(() -> "javascript:cert('Success')".equals(h.lastUrl()));
			assertEquals(BladeNotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
			h.server.maintenance = true;
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			h.call("jsStartCertify", "{}", "cert2");
			h.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals(h.activity.getString(R.string.initialize_error_maintenance),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals("javascript:cert('Success')", h.lastUrl());
			h.server.maintenance = false;
			h.server.bannedAccounts.add("player-1");
			h.call("jsStartCertify", "{}", "cert3");
			h.waitFor(() -> "javascript:cert3('Fail')".equals(h.lastUrl()));

			// A page off the game's host has no bridge; the game's next page has it again.
			h.pageLoaded("http://news.example/article");
			assertNull(h.bridge());
			h.pageLoaded(GameServer.HOST + "/ateam/home");
			assertNotNull(h.bridge());
			// A mail link on a device with no mail app does nothing.
			shadowOf(h.activity.getApplication()).checkActivities(true);
			assertTrue(h.shadow().getWebViewClient().shouldOverrideUrlLoading(h.web, "mailto:help@main-host.example?subject=Hi&body=Text"));
		}
	}

	/** Whether the page's view takes a finger event (the scroll lock takes moves). */
	private static boolean touch(GameHarness h, int action) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 5, 5, 0);
		boolean taken = h.web.dispatchTouchEvent(e);
		e.recycle();
		return taken;
	}
}
