/*
 * Robolectric tests that drive MainActivity through its login WebView. Helpers start the activity
 * and drain the main looper, call the page's JavaScript bridge "demo" by reflection, toggle
 * network state, click dialog buttons and read the encrypted record files. Each test checks which
 * URL the page loaded, which files exist and what they decrypt to. It also checks that the game
 * activity started with a uid and its SHA-1. A later start in the same test reads files written by
 * an earlier one, so the steps depend on their order.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvirio.wolnew.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.wol.activities.BladeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
	/**
	 * Prefix of every page URL the activity loads; the tests tell the join, login and bind pages
	 * apart by the path after it.
	 */
	private static final String PAGES = "https://connect.login-portal.example/app/";

	// The page's login9388 for a new account, then verificateLogin on the next
	// start reads the record back (fails if the two sides' DES keys differ). Also: join URL with no
	// records, login URL after a page login, and update's market intent (and no store app).
	@Test
	public void pageLoginThenVerifiedOnNextStart() throws Exception {
		MainActivity activity = start().get();
		// No record exists yet, so the first start loads the join page.
		assertTrue(lastUrl(activity).startsWith(PAGES + "join.php?"));
		call(activity, "update");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
		// With no store app the page stays.
		shadowOf(activity.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity fail when no activity resolves the intent, as
		// on a device without a store app. This second update must not crash or leave the screen.
		call(activity, "update");
		shadowOf(activity.getApplication()).checkActivities(false);

		String uid = "1234567";
		String key = Device.sha1("key:" + uid).substring(0, 16); // the platform's key4 rule
		call(activity, "login9388", "{\"Code\":\"1\",\"uid\":\"" + uid + "\",\"key4\":\"" + key + "\"}");
		assertGame(activity, uid);
		// Expected lines of a page-login record: uid, key, "1", "wol", "1".
		assertEquals(uid + "\n" + key + "\n1\nwol\n1", Device.decryptDES(read(activity, "9388"), "12345678"));

		activity = start().get();
		// The uid read back from the record is sent in the query.
		assertTrue(lastUrl(activity).startsWith(PAGES + "login.php?"));
		assertTrue(lastUrl(activity).contains("&uid=" + uid + "&"));
		call(activity, "verificateLogin");
		assertGame(activity, uid);
	}

	// quicklogin without a `log` record: the device login (play_button → connect) writes `log` and
	// starts the game; next start: bind URL, quicklogin verifies. Then login9388 on the bind page:
	// another Code leaves the records, Code 1 binds, renames `log` to `9388` and verifies.
	@Test
	public void deviceLoginVerifiedThenBound() throws Exception {
		MainActivity activity = start().get();
		call(activity, "quicklogin");
		String uid = assertGame(activity, null);
		String[] record = Device.decryptDES(read(activity, "log"), "12345678").split("\n");
		assertEquals(uid, record[0]);
		// The third line is "0" for a device login, where a page login writes "1".
		assertEquals("0", record[2]);

		activity = start().get();
		assertTrue(lastUrl(activity).startsWith(PAGES + "bind.php?"));
		assertTrue(lastUrl(activity).contains("&uid=" + uid + "&"));
		call(activity, "quicklogin");
		assertGame(activity, uid);

		activity = start().get();
		File dir = activity.getFilesDir();
		call(activity, "login9388", "{\"Code\":\"-2\"}");
		// A code other than 1 starts nothing and leaves the files as they were.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(new File(dir, "bind").exists());
		assertTrue(new File(dir, "log").exists());
		call(activity, "login9388", "{\"Code\":\"1\"}");
		assertEquals("1", Device.decryptDES(read(activity, "bind"), "12345678"));
		// After binding, the record lives in 9388 and log is gone.
		assertFalse(new File(dir, "log").exists());
		assertEquals(uid, Device.decryptDES(read(activity, "9388"), "12345678").split("\n")[0]);
		assertGame(activity, uid);
	}

	// No Wi-Fi or mobile at start: no page load, the timeout dialog. Retry HEADs reloadURL (as a
	// page error sets it): a 404 shows the dialog again, a 200 with the network back reloads it.
	// A page error shows it again (and error.html); cancel closes the screen.
	@Test
	public void noNetworkTimeoutDialogRetriesAndCancels() throws Exception {
		setMobile(false);
		final List<String> heads = new ArrayList<>();
		// Port 0 lets the system choose a free port. The handler records each method and path and
		// answers 200 only for /ok; -1 means the response has no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			heads.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			ActivityController<MainActivity> controller = start();
			MainActivity activity = controller.get();
			// Without a network nothing loads, yet reloadURL already holds the join URL.
			assertNull(lastUrl(activity));
			assertTrue(Login9388.reloadURL.startsWith(PAGES + "join.php?"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());

			setMobile(true);
			// The activity is cycled after mobile comes back and before the retries.
			controller.pause().resume();
			Login9388.reloadURL = base + "/gone";
			AlertDialog again = click(dialog, AlertDialog.BUTTON_NEUTRAL);
			// A 404 on the HEAD request shows a new dialog and still loads no page.
			assertNotSame(dialog, again);
			assertNull(lastUrl(activity));
			Login9388.reloadURL = base + "/ok";
			click(again, AlertDialog.BUTTON_NEUTRAL);
			assertEquals(base + "/ok", lastUrl(activity));
			// The server saw exactly one HEAD per retry, in order.
			assertEquals("[HEAD /gone, HEAD /ok]", heads.toString());

			WebView web = activity.findViewById(R.id.login9388);
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", base + "/ok");
			// Runs the handling that the error callback posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("file:///android_asset/error.html", lastUrl(activity));
			// Opening the asset fails the test if error.html is not packaged.
			activity.getAssets().open("error.html").close();
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(activity.isFinishing());
		} finally {
			// Stops without delay, even when an assertion failed.
			server.stop(0);
		}
	}

	private static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling runs the work that setup posted to the main looper, such as the first page load.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static void setMobile(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is always reported down, so mobile alone decides connectivity.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))
				.setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	// The page's call on the `demo` bridge.
	public static void call(MainActivity activity, String name, String... json) throws Exception {
		Object demo = shadowOf((WebView) activity.findViewById(R.id.login9388)).getJavascriptInterface("demo");
		// With no JSON given, the no-argument overload is chosen; otherwise the one-String
		// overload. setAccessible lets the call through whatever access the bridge class has.
		java.lang.reflect.Method method = json.length == 0 ? demo.getClass().getMethod(name)
				: demo.getClass().getMethod(name, String.class);
		method.setAccessible(true);
		method.invoke(demo, (Object[]) json);
		// Runs anything the bridge posted to the main thread, such as starting the game.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest dialog, so callers can compare it with the old one to see whether a
		// new dialog appeared.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// The game started with uid (any uid when null); returns it.
	private static String assertGame(MainActivity activity, String uid) {
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(BladeActivity.class.getName(), game.getComponent().getClassName());
		if (uid != null) assertEquals(uid, game.getStringExtra("uid"));
		// uid_sha1 must be Device.sha1 of the uid actually sent, and the login screen must be
		// finishing.
		assertEquals(Device.sha1(game.getStringExtra("uid")), game.getStringExtra("uid_sha1"));
		assertTrue(activity.isFinishing());
		return game.getStringExtra("uid");
	}

	private static String lastUrl(MainActivity activity) {
		// Null when the WebView has loaded nothing.
		return shadowOf((WebView) activity.findViewById(R.id.login9388)).getLastLoadedUrl();
	}

	static String read(Context context, String name) throws Exception {
		FileInputStream in = context.openFileInput(name);
		byte[] buff = new byte[256];
		// A single read of at most 256 bytes, trimmed. A longer record would be cut. An empty file
		// makes read return -1, and the String constructor then throws.
		String content = new String(buff, 0, in.read(buff)).trim();
		in.close();
		return content;
	}
}
