/*
 * Robolectric tests that run CertifyManager's certify against a local GameServer stub. Each test
 * sets the stub's fields to trip one check and asserts the status passed to certifyFinished.
 * BladeActivity's static uid fields are set before each test, and bannedAccounts matches that uid.
 * The server is stopped after each test unless the test already stopped it.
 */
package jp.co.evbelio.wol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.events.BladeCertifyListener;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.stub.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each gate of the game server's certify, as CertifyManager reports it. */
@RunWith(RobolectricTestRunner.class)
public class CertifyGatesTest {
	private GameServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		context = RuntimeEnvironment.getApplication();
		BladeActivity.uid = "player-1";
		BladeActivity.uid_sha1 = "player-1-sha1";
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private int certify() throws InterruptedException {
		// -1 means no result yet; a test that sees -1 has timed out.
		final int[] code = { -1 };
		CertifyManager.getInstance().startCertify(context, new BladeCertifyListener() {
			public void certifyProgress(Integer... progress) {
			}

			public void certifyFinished(int status) {
				code[0] = status;
			}

			public void certifyError() {
			}
		});
		// Polls up to 3000 times at 10 ms, about 30 seconds. The main looper is idled on each pass
		// so results posted there are delivered.
		for (int i = 0; i < 3000 && code[0] == -1; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return code[0];
	}

	@Test
	public void versionBelowTheMinimumMustUpdate() throws Exception {
		// A minimum version above the app's own, so the update gate fires.
		server.minVersion = "999";
		assertEquals(CertifyManager.CERTIFY_ERROR_REQUIRE_UPDATE, certify());
	}

	@Test
	public void maintenanceKeepsItsPage() throws Exception {
		server.maintenance = true;
		assertEquals(CertifyManager.CERTIFY_ERROR_MAINTENANCE, certify());
		assertEquals(server.maintenanceUrl, CertifyManager.getMaintenanceUrl());
	}

	@Test
	public void blockedDeviceIsRefused() throws Exception {
		// Blocks this device by the same id the API client reports.
		server.blockedDevices.add(new BladeApiClient(context).getBladeDeviceId());
		assertEquals(CertifyManager.CERTIFY_BLOCK_DEVICE, certify());
	}

	@Test
	public void bannedPlayerIsRefusedWithResourcesLoaded() throws Exception {
		// Matches the uid set in setUp.
		server.bannedAccounts.add("player-1");
		assertEquals(CertifyManager.CERTIFY_BAN_PLAYER, certify());
		assertTrue(ResourceManager.getInstance().getResources().getBoolean("isBan"));
		assertEquals(GameServer.HOST + "/ateam/top", ResourceManager.getInstance().getUrl("open_url"));
	}

	@Test
	public void serverClockAnHourBehindFailsTheTimeCheck() throws Exception {
		// -3,600,000 ms puts the server clock one hour behind.
		server.clockOffsetMillis = -60 * 60 * 1000L;
		assertEquals(CertifyManager.CERTIFY_ERROR_SERVERTIME, certify());
		// A retry that fails before the server's time is read reports the network error, not the last run's time.
		server.stop();
		// Set to null so tearDown does not stop the server a second time.
		server = null;
		// Both network flags are expected, ORed into one code.
		assertEquals(CertifyManager.CERTIFY_ERROR_NETWORK_EXCEPTION | CertifyManager.CERTIFY_ERROR_NETWORK, certify());
	}

	@Test
	public void webViewCookiesWithoutAValueStillCertify() throws Exception {
		CookieManager.getInstance().setCookie("main-host.example", "seen=1");
		// A cookie without an "=" value must not break certify.
		CookieManager.getInstance().setCookie("main-host.example", "tutorial");
		assertEquals(CertifyManager.CERTIFY_SUCCESS, certify());
	}
}
