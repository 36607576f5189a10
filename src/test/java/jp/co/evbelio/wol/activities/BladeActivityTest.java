/*
 * Runs the game activity through GameHarness and checks what the player and the page see: the
 * installed data and start page after certify, the dialog each server refusal leads to, the menus,
 * the option screen, the shop and the back key. Menu taps go through the window's decor view.
 * Their points are computed from the menu views' private touch-point and button-rectangle arrays,
 * read by reflection, so they reach the views as a real finger would. Each test owns its harness
 * in try-with-resources, so the server is stopped and the activity destroyed even when an
 * assertion fails.
 */
package jp.co.evbelio.wol.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.login.LoginPageTest;
import com.login.MainActivity;
import com.renvirio.wolnew.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import jp.co.evbelio.wol.GameHarness;
import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;
import jp.co.evbelio.wol.fragment.BladeSubMenuFragment;
import jp.co.evbelio.wol.manager.StorageManager;
import jp.co.evbelio.wol.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's activity: start-up and certify, certify failures, menus, option screen, shop, back key. */
@RunWith(RobolectricTestRunner.class)
public class BladeActivityTest {
	/**
	 * Prefix of the game's page URLs on the server, e.g. TOP + "mission" is the mission page.
	 */
	private static final String TOP = GameServer.HOST + "/ateam/";

	@Test
	public void firstStartInstallsTheDataCertifiesAndLoadsTheStartPage() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			// The external flag follows the emulated storage state, so this StorageManager reads
			// the same data directory the install is expected to have filled.
			boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			StorageManager storage = new StorageManager(h.activity, "files/swf", external);
			assertTrue(new File(storage.mDataDir, "readme.txt").isFile());
			assertEquals(StorageManager.PREFERENCE_BOOTED, storage.getState(h.activity));
			assertEquals("player-1", BladeActivity.uid);
			assertEquals(3, h.activity.getCertification());
			assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.loading_view).getVisibility());
			// The start page's data embeds the top page's URL in single quotes.
			assertTrue(h.shadow().getLastLoadDataWithBaseURL().data.contains("'" + TOP + "top'"));
			// The start page shows the menus.
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "menu");
			// The callback receives the visibility as the quoted string 'true'.
			assertEquals("javascript:menu('true')", h.lastUrl());
			assertEquals(View.VISIBLE, h.activity.findViewById(R.id.fragment_mainmenu).getVisibility());
		}
	}

	@Test
	public void eachCertifyFailureShowsItsDialog() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			final GameServer s = h.server;
			// Asked of the app's own API client, so the blocked-device gate holds the id the game
			// sends.
			final String device = new BladeApiClient(h.activity).getBladeDeviceId();
			// Each gate sets one refusal on the server, and messages holds the dialog text
			// expected for the gate at the same index, e.g. index 0, a minVersion of 999, expects
			// initialize_error_require_update; the last gate sets a clock offset of -3600000 ms.
			Runnable[] gates = {
				() -> s.minVersion = "999", () -> s.maintenance = true, () -> s.blockedDevices.add(device),
				() -> s.bannedAccounts.add("player-1"), () -> s.clockOffsetMillis = -60 * 60 * 1000L };
			// A banned account expects the same device-block text as a blocked device, at indexes
			// 2 and 3.
			int[] messages = { R.string.initialize_error_require_update, R.string.error_maintenance,
				R.string.initialize_error_device_block, R.string.initialize_error_device_block, R.string.initialize_error_time };
			for (int i = 0; i < gates.length; i++) {
				gates[i].run();
				assertEquals(h.activity.getString(messages[i]), certifyAgainForDialog(h));
				// Every gate is reset after each round, so only one refusal is active when the
				// next one is checked.
				s.minVersion = "0";
				s.maintenance = false;
				s.blockedDevices.clear();
				s.bannedAccounts.clear();
				s.clockOffsetMillis = 0;
			}
			// On time again, the game starts over.
			h.activity.transitionStartScreen();
			h.waitFor(() -> "http://foo/".equals(h.shadow().getLastLoadDataWithBaseURL().baseUrl));

			// The update dialog's button ends the game, also with no app for the store's link.
			shadowOf(h.activity.getApplication()).checkActivities(true);
			s.minVersion = "999";
			// The previous dialog is kept so the wait can tell by identity when a new one has
			// appeared.
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			h.activity.transitionStartScreen();
			h.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.idle();
			assertTrue(h.activity.isFinishing());
		}
	}

	/** Certifies again from the running game, returns the message of the dialog it shows. */
	private String certifyAgainForDialog(GameHarness h) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The page data before certify; the identity check below shows that a refused certify
		// loads no new page.
		final Object page = h.shadow().getLastLoadDataWithBaseURL();
		h.activity.transitionStartScreen();
		h.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(page == h.shadow().getLastLoadDataWithBaseURL());
		String message = shadowOf(dialog).getMessage().toString();
		// Dismissed before the next round so only one dialog is showing at a time.
		dialog.dismiss();
		return message;
	}

	@Test
	public void noServerShowsTheNetworkErrorWithItsCode() throws Exception {
		// No server and no certified wait: the constructor returns after setup, and the connection
		// attempt then fails.
		try (GameHarness h = new GameHarness(null, false)) {
			h.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// The expected text is the connection-error string formatted with the code 17.
			assertEquals(h.activity.getString(R.string.initialize_error_connection_code, 17),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void mainBarAndSubmenuTapsLoadTheirPages() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "");
			// The bar's touch points come in groups of four corners; center(..., 4) averages
			// points 4 to 7, e.g. corners (0,0), (100,0), (100,40) and (0,40) give (50,20).
			tap(h, menuView(h, R.id.fragment_mainmenu), center(points(menuView(h, R.id.fragment_mainmenu)), 4));
			assertEquals(TOP + "mission", h.lastUrl());
			// The tap shows the loading view until the page reports its load, which pageLoaded
			// does next.
			assertEquals(View.VISIBLE, h.activity.findViewById(R.id.loading_view).getVisibility());
			h.pageLoaded(TOP + "mission");

			openSubmenu(h);
			assertEquals(View.VISIBLE, h.activity.findViewById(R.id.fragment_submenu).getVisibility());
			// BUTTON_ID_RAID is used as an index into the submenu's button rectangles.
			tapSubmenu(h, BladeSubMenuFragment.BUTTON_ID_RAID);
			assertEquals(TOP + "raid", h.lastUrl());
			// Tapping a submenu button also hides the submenu.
			assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.fragment_submenu).getVisibility());
			h.pageLoaded(TOP + "raid");

			// Their views made again (detached, then attached), the bar and the submenu still hold their buttons.
			FragmentManager fm = h.activity.getSupportFragmentManager();
			Fragment bar = fm.findFragmentById(R.id.fragment_mainmenu);
			Fragment sub = fm.findFragmentById(R.id.fragment_submenu);
			// Detaching and attaching makes both fragments build new views; menuView looks them up
			// afresh, so the taps below reach the new views.
			fm.beginTransaction().detach(bar).detach(sub).commit();
			fm.executePendingTransactions();
			fm.beginTransaction().attach(bar).attach(sub).commit();
			fm.executePendingTransactions();
			h.idle();
			// The group starting at index 12 leads to the guild page.
			tap(h, menuView(h, R.id.fragment_mainmenu), center(points(menuView(h, R.id.fragment_mainmenu)), 12));
			assertEquals(TOP + "guild", h.lastUrl());
			openSubmenu(h);
			tapSubmenu(h, BladeSubMenuFragment.BUTTON_ID_PARTY);
			assertEquals(TOP + "party", h.lastUrl());
		}
	}

	@Test
	public void optionScreenOpensFromTheSubmenuAndItsSwitchesReachTheFlags() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "");
			openSubmenu(h);
			tapSubmenu(h, BladeSubMenuFragment.BUTTON_ID_OPTION);
			Fragment option = h.activity.getSupportFragmentManager().findFragmentByTag(BladeOptionFragment.TAG);
			// Resumed right after the tap, so the fragment was committed and run within tap's
			// idle.
			assertTrue(option.isResumed());
			assertTrue(h.activity.isPlayBackgroundMusic() && h.activity.isPlaySoundEffect());
			option.getView().findViewById(R.id.option_music_off).performClick();
			option.getView().findViewById(R.id.option_se_off).performClick();
			assertFalse(h.activity.isPlayBackgroundMusic());
			assertFalse(h.activity.isPlaySoundEffect());
			// The back key closes the option screen; once its animation has ended the engine draws again.
			h.activity.onBackPressed();
			// One second of looper time lets the close animation end, after which the fragment is
			// removed and rendering is back on.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(option.isAdded());
			assertTrue(h.activity.isRendering());
		}
	}

	// A page login, a logout from the option screen, then a page login on the login
	// screen that the logout opened, in one process, start the game with the second account.
	@Test
	public void logoutThenLoginOnTheNewLoginScreenStartsTheSecondAccount() throws Exception {
		// The game is started with the intent the login screen itself started, so it carries uid
		// 1111111 as a real login would.
		Intent game = pageLogin(Robolectric.buildActivity(MainActivity.class).setup().get(), "1111111");
		try (GameHarness h = new GameHarness(GameServer.start(), true, game)) {
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "");
			openSubmenu(h);
			tapSubmenu(h, BladeSubMenuFragment.BUTTON_ID_OPTION);
			Fragment option = h.activity.getSupportFragmentManager().findFragmentByTag(BladeOptionFragment.TAG);
			option.getView().findViewById(R.id.option_logout_button).performClick();
			// The latest alert is the logout confirmation, and its positive button logs out.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.idle();
			assertTrue(h.activity.isFinishing());
			// The logout deletes the game's data, so the next start installs it again.
			final StorageManager storage = new StorageManager(h.activity, "files/swf",
					Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
			// The reset to PREFERENCE_INIT happens in background work, so it is polled instead of
			// checked once.
			h.waitFor(() -> storage.getState(h.activity) == StorageManager.PREFERENCE_INIT);
			assertFalse(storage.mDataDir.exists());
			// The logout started the login screen; that intent builds the second MainActivity.
			Intent login = shadowOf(h.activity).getNextStartedActivity();
			game = pageLogin(Robolectric.buildActivity(MainActivity.class, login).setup().get(), "2222222");
			assertEquals(BladeActivity.class.getName(), game.getComponent().getClassName());
			// The second login's game intent carries the second account's uid.
			assertEquals("2222222", game.getStringExtra("uid"));
		}
	}

	/** The login page's demo.login9388 for a platform account, as the page calls it; returns the started intent. */
	private static Intent pageLogin(MainActivity login, String uid) throws Exception {
		// Idles first so the login activity's posted start-up work has run before the page calls
		// in.
		shadowOf(getMainLooper()).idle();
		// login9388 gets the JSON the page sends, with its Code, uid and key4 fields.
		LoginPageTest.call(login, "login9388", "{\"Code\":\"1\",\"uid\":\"" + uid + "\",\"key4\":\"k\"}");
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void shopOpensFromThePageAndClosesWithItsCallback() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			// The points string 120 must show up in the shop's jewel text.
			h.call("jsShowPurchaseView", "{\"points\":\"120\"}", "shopClosed");
			Fragment shop = h.activity.getSupportFragmentManager().findFragmentByTag(BladePurchaseFragment.TAG);
			assertTrue(shop.isResumed());
			// The shop is placed in the fragment_option container, the same one the option screen
			// uses.
			assertEquals(R.id.fragment_option, ((View) shop.getView().getParent()).getId());
			assertTrue(((TextView) shop.getView().findViewById(R.id.jewel)).getText().toString().contains("120"));
			shop.getView().findViewById(R.id.purchase_close).performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(shop.isAdded());
			assertTrue(h.activity.isRendering());
			// Closing answers the page's callback with no argument.
			assertEquals("javascript:shopClosed()", h.lastUrl());
		}
	}

	@Test
	public void backKeyLoadsTheBackUrlElseAsksToQuit() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			h.call("jsBackUrl", "{\"url\":\"" + TOP + "guild\"}", "");
			h.activity.onBackPressed();
			h.idle();
			// With a back URL set, the back key loads it instead of asking to quit.
			assertEquals(TOP + "guild", h.lastUrl());
			h.pageLoaded(TOP + "guild");
			// The page that was gone back to drops its back URL: now nothing is left.
			h.call("jsBackUrl", "{\"url\":\"" + TOP + "guild\"}", "");
			h.activity.onBackPressed();
			h.idle();
			assertEquals(TOP + "guild", h.lastUrl());
			DialogFragment exit = (DialogFragment) h.activity.getSupportFragmentManager().findFragmentByTag("ExitDialog");
			assertNotNull(exit);
			((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.idle();
			assertTrue(h.activity.isFinishing());
		}
	}

	private void openSubmenu(GameHarness h) throws Exception {
		// The round menu's first four touch points give the tap that opens the submenu.
		View round = menuView(h, R.id.fragment_rotationmenu);
		tap(h, round, center(points(round), 0));
	}

	private void tapSubmenu(GameHarness h, int id) throws Exception {
		View sub = menuView(h, R.id.fragment_submenu);
		// m_buttonScaleRects is indexed by the submenu's BUTTON_ID constants, and the tap goes to
		// the rectangle's center.
		Rect r = ((Rect[]) field(sub, "m_buttonScaleRects"))[id];
		tap(h, sub, new Point(r.centerX(), r.centerY()));
	}

	/** The custom view drawn in a menu container. */
	private static View menuView(GameHarness h, int containerId) {
		View v = h.activity.findViewById(containerId);
		// Follows the first child of each group down to a view that is not a ViewGroup; an empty
		// group yields null from getChildAt, which also ends the loop.
		while (v instanceof ViewGroup) {
			v = ((ViewGroup) v).getChildAt(0);
		}
		return v;
	}

	private static Point[] points(View v) throws Exception {
		return (Point[]) field(v, "m_touchPoints");
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField only searches the object's own class, not its superclasses, so the
		// field must be declared there.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The middle of the four corners from index first. */
	private static Point center(Point[] p, int first) {
		int x = 0;
		int y = 0;
		for (int i = first; i < first + 4; i++) {
			x += p[i].x;
			y += p[i].y;
		}
		// Integer division truncates, e.g. x values 0, 101, 101 and 0 sum to 202 and give 50.
		return new Point(x / 4, y / 4);
	}

	/** A finger down and up at a point of a view, through the window as a real tap comes. */
	private static void tap(GameHarness h, View v, Point p) {
		int[] at = new int[2];
		// The view's window position is added to the point, since the decor view takes window
		// coordinates.
		v.getLocationInWindow(at);
		View decor = h.activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up share one time, so the tap has no duration; the last argument is the
			// meta state.
			MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + p.x, at[1] + p.y, 0);
			decor.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idling after the up lets the click's posted work run before the caller asserts.
		h.idle();
	}
}
