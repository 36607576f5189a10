/*
 * Drives the page's menu and screen calls through a started game harness and checks the menu
 * fragments' visibility, the callback answers, and the return to the start view with certification
 * run again. It also checks that the shop call opens nothing in this setup and that process kill
 * answers before the activity finishes.
 */
package jp.co.evbelio.wol.jsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvirio.wolnew.R;

import jp.co.evbelio.wol.GameHarness;
import jp.co.evbelio.wol.fragment.BladePurchaseFragment;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's menu and screen calls: the menus shown and hidden, back to the start, the shop, the end. */
@RunWith(RobolectricTestRunner.class)
public class SceneBridgeTest {

	@Test
	public void menusHideAndTheStartViewCertifiesAgainWithMenusHeldBack() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "menu");
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":false}", "menu");
			// The answer reports the menus' new state, so after hiding it is false.
			assertEquals("javascript:menu('false')", h.lastUrl());
			assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.fragment_mainmenu).getVisibility());
			assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.fragment_rotationmenu).getVisibility());

			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "menu");
			h.call("jsBackUrl", "{\"url\":\"" + GameServer.HOST + "/ateam/guild\"}", "");
			// Kept so the test can later tell when the start page has been loaded anew.
			final Object page = h.shadow().getLastLoadDataWithBaseURL();
			h.call("jsShowStartView", "{}", "");
			// Returning to the start view resets certification to 0 and empties the back URL
			// stack.
			assertEquals(0, h.activity.getCertification());
			assertEquals(View.VISIBLE, h.activity.findViewById(R.id.loading_view).getVisibility());
			assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.fragment_mainmenu).getVisibility());
			assertNull(BackUrlManager.getInstance().pop());
			// Until the start page is up again the menus stay hidden.
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "menu");
			assertEquals("javascript:menu('false')", h.lastUrl());

			h.waitFor(() -> h.shadow().getLastLoadDataWithBaseURL() != page);
			assertEquals("http://foo/", h.shadow().getLastLoadDataWithBaseURL().baseUrl);
			h.pageLoaded("http://foo/");
			h.pageLoaded(ResourceManager.getInstance().getUrl("open_url"));
			// Only after the open_url page loads does certification reach 3, and only then do the
			// menus show again.
			h.waitFor(() -> h.activity.getCertification() == 3);
			h.call("jsIsVisibleMainMenu", "{\"isVisible\":true}", "menu");
			assertEquals("javascript:menu('true')", h.lastUrl());
		}
	}

	@Test
	public void shopNeedsPointsAndProcessKillEndsTheGame() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			h.call("jsShowPurchaseView", "{}", "shop");
			// No purchase fragment is added.
			assertNull(h.activity.getSupportFragmentManager().findFragmentByTag(BladePurchaseFragment.TAG));

			h.call("jsApplicationProcessKill", "{}", "bye");
			assertEquals("javascript:bye('Success')", h.lastUrl());
			// The Success answer is sent before the activity is finishing.
			assertTrue(h.activity.isFinishing());
		}
	}
}
