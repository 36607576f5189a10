/*
 * Robolectric tests of the Google and Facebook logins through the page bridge. On the first start
 * the provider's button fragment is present. The bridge call reaches the game with a new uid and
 * writes a five-line record file named after the provider. On the second start the fragment is
 * absent, and the same call reaches the game with the uid from that record.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renvirio.wolnew.R;

import java.lang.reflect.Method;

import jp.co.evbelio.wol.activities.BladeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginProvidersTest {

	@Test
	public void googleLoginThenVerifiedOnNextStart() throws Exception {
		loginThenVerify("google", R.id.google_button_fragment);
	}

	@Test
	public void facebookLoginThenVerifiedOnNextStart() throws Exception {
		loginThenVerify("facebook", R.id.facebook_button_fragment);
	}

	// The page's demo bridge call (google()/facebook()) goes through MainActivity's handler
	// (what 0/1): the first time it presses the fragment, the next start verifies the record.
	private void loginThenVerify(String provider, int fragmentId) throws Exception {
		MainActivity activity = start();
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(fragmentId));
		Intent game = callBridge(activity, provider);
		assertEquals(BladeActivity.class.getName(), game.getComponent().getClassName());
		String uid = game.getStringExtra("uid");
		assertEquals(Device.sha1(uid), game.getStringExtra("uid_sha1"));
		String[] record = Device.decryptDES(LoginPageTest.read(activity, provider), "12345678").split("\n");
		assertEquals(5, record.length);
		assertEquals(uid, record[0]);

		activity = start();
		// Because of the record from the first run, the fragment is not added on this start.
		assertNull(activity.getSupportFragmentManager().findFragmentById(fragmentId));
		game = callBridge(activity, provider);
		assertEquals(BladeActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(uid, game.getStringExtra("uid"));
	}

	private MainActivity start() {
		// Each call builds a fresh activity over the same app files, so the second start sees the
		// first start's record.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private Intent callBridge(MainActivity activity, String name) throws Exception {
		Object demo = shadowOf((WebView) activity.findViewById(R.id.login9388)).getJavascriptInterface("demo");
		Method method = demo.getClass().getMethod(name);
		method.setAccessible(true);
		method.invoke(demo);
		shadowOf(Looper.getMainLooper()).idle();
		// The intent the activity started, or null if it started none.
		return shadowOf(activity).getNextStartedActivity();
	}
}
