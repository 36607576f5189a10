/*
 * Builds a test fixture around one game activity. The constructor starts the activity through
 * Robolectric's setup and reports the first page's load itself. For a certified start it then
 * keeps idling the main looper until the activity has loaded the start page and reached
 * certification 3. Tests then drive the page side through call, which invokes bridge methods by
 * reflection, and pageLoaded, which replays the client callbacks; both end in idle so posted work
 * has run before the test looks. close must run last, which try-with-resources guarantees.
 */
package jp.co.evbelio.wol;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;

import com.renvirio.wolnew.R;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.stub.GameServer;
import jp.co.evbelio.wol.views.BladeWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: the stand-in game server and a BladeActivity started as the login starts it, brought
 * through first-start install and certify to certification 3 with the start page loaded. The test plays
 * the WebView's part (pageLoaded) since Robolectric's WebView loads nothing.
 */
public class GameHarness implements AutoCloseable {
	/**
	 * Null when the harness was built without a server; close checks for that before stopping it.
	 */
	public final GameServer server;
	public final ActivityController<BladeActivity> controller;
	public final BladeActivity activity;
	/**
	 * The game's WebView from the layout; its shadow records the client, the bridge and the last
	 * loads, which is how tests read the page's side.
	 */
	public final BladeWebView web;

	/** Starts the server and the game and waits for the start page (certification 3). */
	public static GameHarness start() throws Exception {
		return new GameHarness(GameServer.start(), true);
	}

	/**
	 * Starts the game against the given server (null: no server) and, when certified is true, waits
	 * for the start page; otherwise returns after setup, leaving certify to the test.
	 */
	public GameHarness(GameServer server, boolean certified) throws Exception {
		// uid and uid_sha1 are the values later tests compare, e.g. BladeActivity.uid becomes
		// player-1; isTest is passed as the string false, not as a boolean extra.
		this(server, certified, new Intent().putExtra("uid", "player-1").putExtra("uid_sha1", "player-1-sha1")
				.putExtra("isTest", "false"));
	}

	/** As above, the game started with the intent the login gave. */
	public GameHarness(GameServer server, boolean certified, Intent intent) throws Exception {
		this.server = server;
		// setup runs the activity through create, start and resume, so the layout exists for
		// findViewById right after.
		controller = Robolectric.buildActivity(BladeActivity.class, intent).setup();
		activity = controller.get();
		web = (BladeWebView) activity.findViewById(R.id.game_browser);
		pageLoaded("http://gameinit/");
		if (certified) {
			// The null check covers the first polls, before any loadDataWithBaseURL call has been
			// recorded.
			waitFor(() -> shadow().getLastLoadDataWithBaseURL() != null
					&& "http://foo/".equals(shadow().getLastLoadDataWithBaseURL().baseUrl));
			pageLoaded("http://foo/");
			pageLoaded(ResourceManager.getInstance().getUrl("open_url"));
			waitFor(() -> activity.getCertification() == 3);
			// On a device the fade-out's end stops the loading animation for good. Under the host its
			// next frame can run after that stop and start it again while the view is hidden, so the
			// next show would take the "already loading" branch: stop it, as it stands on a device.
			View loading = activity.findViewById(R.id.loading_view);
			// Waits until the fade-out has hidden the view, so the stop below comes after the last
			// frame that could restart the animation.
			waitFor(() -> loading.getVisibility() != View.VISIBLE);
			((AnimationDrawable) activity.findViewById(R.id.loading_image).getBackground()).stop();
		}
	}

	public ShadowWebView shadow() {
		return shadowOf(web);
	}

	/** The page's bridge, the object added under "jsinterface" (there once a page has started). */
	public Object bridge() {
		return shadow().getJavascriptInterface("jsinterface");
	}

	/** Calls a bridge method (json, callback) as the page does, the JSON URL-encoded, then idles. */
	public void call(String method, String json, String callback) throws Exception {
		Object bridge = bridge();
		try {
			// The JSON is URL-encoded as the page sends it; the method must take exactly two
			// String parameters, or getMethod throws NoSuchMethodException.
			bridge.getClass().getMethod(method, String.class, String.class).invoke(bridge, Uri.encode(json), callback);
		} catch (InvocationTargetException e) {
			// Rethrows the bridge method's own exception, so tests see it and not the reflection
			// wrapper.
			throw (Exception) e.getCause();
		}
		idle();
	}

	/** The WebView's last loaded URL (loadUrl), e.g. the javascript: callback. */
	public String lastUrl() {
		return shadow().getLastLoadedUrl();
	}

	/** Plays the WebView's part for a page: onPageStarted then onPageFinished, then idles. */
	public void pageLoaded(String url) {
		WebViewClient client = shadow().getWebViewClient();
		client.onPageStarted(web, url, null);
		// Idling between the two callbacks lets work posted by onPageStarted run before
		// onPageFinished, in the order a real load gives.
		idle();
		client.onPageFinished(web, url);
		idle();
	}

	/** Runs the main looper a little (animations and posts due in the next 50 ms). */
	public void idle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Idles the looper until the condition holds, while background work runs (at most 30 s). */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		// 3000 rounds of at least 10 ms real sleep give the 30 s limit; each round also moves
		// looper time by 50 ms, so looper time can advance up to 150 s.
		for (int i = 0; i < 3000; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			// The real sleep gives background threads wall-clock time, which looper idling alone
			// does not.
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting");
	}

	/**
	 * Stops the server, then destroys the activity (if still alive): the notification request of its
	 * stop fails at once and leaves no alarm behind for a later test.
	 */
	@Override
	public void close() {
		try {
			if (server != null) {
				// Stopped first, so the activity's stop below finds no server and its notification
				// request fails at once.
				server.stop();
			}
		} finally {
			if (!activity.isDestroyed()) {
				// Inside finally, so this runs even when server.stop throws.
				controller.pause().stop().destroy();
			}
		}
	}
}
