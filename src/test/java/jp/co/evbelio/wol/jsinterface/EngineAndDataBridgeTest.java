/*
 * Drives the page's engine and data calls through a started game harness and checks what reaches
 * the engine, the files on disk, the clipboard and the URLs the page is handed back. The first
 * test puts a recording renderer into the surface view's mRenderer field by reflection before
 * jsPrepareSwf and any play call, so every call the GL thread runs is logged for comparison. The
 * second test covers plain and md5-checked downloads, RC4 sealing, copying and page capture, and
 * reads each answer from the page's last URL. Shared helpers parse those callback URLs and pump
 * the main looper until background work has answered.
 */
package jp.co.evbelio.wol.jsinterface;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Environment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.renvirio.wolnew.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evbelio.wol.GameHarness;
import jp.co.evbelio.wol.download.DownloadFile;
import jp.co.evbelio.wol.gl2.BladeGL2JNILib;
import jp.co.evbelio.wol.gl2.BladeGL2Renderer;
import jp.co.evbelio.wol.gl2.BladeGL2SurfaceView;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.manager.StorageManager;
import jp.co.evbelio.wol.stub.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

/** The page's engine (SWF) and data calls, through the bridge as the running game joins them. */
@RunWith(RobolectricTestRunner.class)
public class EngineAndDataBridgeTest {
	/** The engine's renderer, driven by the surface view on the GL thread, noting each call it passes to the native library. */
	static class Recorder extends BladeGL2Renderer {
		/**
		 * Synchronized because the GL thread appends while the test thread polls the list in
		 * waitFor.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Filled only by the touch overrides below, which skip super, so finger events are logged
		 * but never passed on.
		 */
		final List<String> touches = Collections.synchronizedList(new ArrayList<String>());

		Recorder(Context c) {
			super(c);
		}

		@Override
		public void onPlay(String swf, String option, String mode, int layout, String params, String vars) {
			// The layout flags are written in hex, so the expected strings compare them as hex
			// digits.
			calls.add("play " + swf + "|" + option + "|" + mode + "|" + Integer.toHexString(layout) + "|" + params + "|" + vars);
			super.onPlay(swf, option, mode, layout, params, vars);
		}

		@Override
		public void onTouchesBegan(float x, float y) {
			touches.add("down " + (int) x + "," + (int) y);
		}

		@Override
		public void onTouchesMoved(float x, float y) {
			touches.add("move " + (int) x + "," + (int) y);
		}

		@Override
		public void onStop(int mode) {
			calls.add("stop " + mode);
			super.onStop(mode);
		}

		@Override
		public void onReplay() {
			calls.add("replay");
			super.onReplay();
		}

		@Override
		public void onSetLabel(String label) {
			calls.add("label " + label);
			super.onSetLabel(label);
		}

		@Override
		public void onSetVariables(String variables) {
			calls.add("vars " + variables);
			super.onSetVariables(variables);
		}
	}

	@Test
	public void swfCallsReachTheEngineWithTheirArguments() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			BladeGL2SurfaceView gl = (BladeGL2SurfaceView) h.activity.findViewById(R.id.glsurfaceview);
			final Recorder r = new Recorder(h.activity);
			set(gl, BladeGL2SurfaceView.class, "mRenderer", r);
			h.call("jsPrepareSwf", "{}", "");

			// A file fresh from download (name.downloaded) takes its place before it plays.
			File dir = swfDir(h);
			// The pending name.downloaded copy must be moved over battle.swf before play; the
			// checks after the play confirm the move and that the .downloaded file is gone.
			Files.write(new File(dir, "battle.downloaded").toPath(), "FWS new".getBytes(StandardCharsets.UTF_8));
			String page = GameServer.HOST + "/ateam/battle";
			h.call("jsPlaySWF", "{\"fileName\":\"battle.swf\",\"url\":\"" + page + "\",\"execmode\":\"battle\",\"touch\":\"swf\","
					+ "\"align\":\"top\",\"layout\":\"height\",\"set_ac\":[{\"name\":\"hp\",\"value\":\"10\"},{\"name\":\"mp\",\"value\":\"\"}],"
					+ "\"flash_vars\":[{\"name\":\"lang\",\"value\":\"ja\"},{\"name\":\"x\",\"value\":\"1\"}]}", "swfEnd");
			// Play runs on the GL thread after the call returns, so the test polls for it instead
			// of asserting at once.
			h.waitFor(() -> r.calls.size() == 1);
			String cookie = CookieManager.getInstance().getCookie(page);
			assertTrue(cookie.contains("wol_sid="));
			// The option is the cookie stored for the page URL. set_ac and flash_vars are each
			// joined name^value^name^value, and an empty value comes out as the text null, as in
			// mp^null.
			assertEquals("play battle.swf|" + cookie + "|battle|1010000|hp^10^mp^null|lang^ja^x^1", r.calls.get(0));
			assertEquals("FWS new", read(new File(dir, "battle.swf")));
			assertFalse(new File(dir, "battle.downloaded").exists());
			// Touch mode swf makes the view report the finger down as taken.
			assertTrue(touchTaken(gl));
			// Each finger event reaches the engine as it was, though the system reuses the event object
			// as soon as the view returns (the engine's thread held meanwhile, so both wait their turn).
			final CountDownLatch hold = new CountDownLatch(1);
			// This queued task blocks the GL thread on the latch, so both touch events queue
			// behind it while the test recycles their MotionEvents. The recorded 10,20 and 30,40
			// after countDown show the view kept the coordinates before recycle rather than the
			// event objects.
			gl.queueEvent(() -> {
				r.touches.clear(); // after the touch above, which the GL thread may not have taken yet
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			});
			MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
			gl.onTouchEvent(e);
			e.recycle();
			e = MotionEvent.obtain(0, 16, MotionEvent.ACTION_MOVE, 30, 40, 0);
			gl.onTouchEvent(e);
			e.recycle();
			hold.countDown();
			h.waitFor(() -> r.touches.size() == 2);
			assertEquals("[down 10,20, move 30,40]", r.touches.toString());
			// The engine's messages answer the callback of the SWF playing.
			BladeGL2JNILib.postCommand("end", "{\"result\":\"Win\"}");
			h.idle();
			assertEquals("{\"result\":\"Win\"}", param(h.lastUrl(), "swfEnd"));

			// The defaults: no cookie, effect mode, width layout, web touch.
			h.call("jsPlaySWF", "{\"fileName\":\"top.swf\"}", "");
			h.waitFor(() -> r.calls.size() == 2);
			// With only a file name given: no URL means a null cookie, mode effect, layout 0 and
			// empty params and vars.
			assertEquals("play top.swf|null|effect|0||", r.calls.get(1));
			assertFalse(touchTaken(gl));

			h.call("jsStopSWF", "{}", "stopped");
			assertEquals("javascript:stopped()", h.lastUrl());
			h.call("jsReplaySWF", "{}", "");
			h.call("jsSetSWFLabel", "{\"label\":\"attack\"}", "");
			h.call("jsSetSWFVariables", "{\"set_ac\":[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\",\"value\":\"\"}]}", "vars");
			h.waitFor(() -> r.calls.size() == 6);
			// Entries 0 and 1 are the two plays, so entries 2 to 5 are the four calls made after
			// them; stop arrives with mode 1.
			assertEquals("[stop 1, replay, label attack, vars a^1^b^null]", r.calls.subList(2, 6).toString());
			assertEquals("{\"result\":\"Success\"}", param(h.lastUrl(), "vars"));

			assertFalse(gl.isFocusable());
			h.call("jsSetSWFTouchMode", "{\"touch\":\"swf\"}", "touch");
			assertEquals("{\"result\":\"Success\"}", param(h.lastUrl(), "touch"));
			// Polled rather than asserted at once, as the view may change after the call has
			// returned.
			h.waitFor(() -> gl.isFocusable());
			assertTrue(touchTaken(gl));
		}
	}

	@Test
	public void dataCallsDownloadEncryptCopyAndCapture() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			File dir = swfDir(h);
			String cdn = "http://cdn.example/jalow/swf/";
			h.server.files.put("swf/battle.swf", "FWS battle".getBytes(StandardCharsets.UTF_8));
			// One answer per file. Progress counts up to the total, and a file the server lacks
			// still advances progress but answers Fail. The last answer carries result Complete.
			List<String> got = callbacks(h, 2, "jsDownloadFiles",
					"{\"swf/battle.swf\":{\"url\":\"" + cdn + "battle.swf\"},\"swf/none.swf\":{\"url\":\"" + cdn + "none.swf\"}}", "dl");
			assertEquals(json("{\"result\":\"Progress\",\"progress\":\"1\",\"total\":\"2\",\"url\":\"" + cdn + "battle.swf\",\"download\":\"Success\"}"),
					json(param(got.get(0), "dl")));
			assertEquals(json("{\"result\":\"Complete\",\"progress\":\"2\",\"total\":\"2\",\"url\":\"" + cdn + "none.swf\",\"download\":\"Fail\"}"),
					json(param(got.get(1), "dl")));
			assertEquals("FWS battle", read(new File(dir, "battle.swf")));
			assertFalse(new File(dir, "none.swf").exists());
			// A file already here is used without asking the server.
			h.server.files.put("swf/battle.swf", "FWS battle 2".getBytes(StandardCharsets.UTF_8));
			// The server now holds new bytes, yet the file keeps the old ones, so a file already
			// present is not fetched again.
			assertTrue(param(callbacks(h, 1, "jsDownloadFiles", "{\"swf/battle.swf\":{\"url\":\"" + cdn + "battle.swf\"}}", "dl").get(0), "dl").contains("\"result\":\"Complete\",\"progress\":\"1\",\"total\":\"1\""));
			assertEquals("FWS battle", read(new File(dir, "battle.swf")));

			// Checked downloads keep the content's md5 beside the file; a file whose md5 matches is current.
			String content = "http://content-host.example/jalow/swf/";
			String summon = "{\"summon.swf\":{\"url\":\"" + content + "summon.swf\",\"md5\":\"%s\"}}";
			String md5 = "547943565b5706a9929eb37bdec99844"; // of "FWS summon"
			String md5New = "47260b586a36038a1778f03f2515c439"; // of "FWS summon 2"
			// Checked downloads are stored under swf/ in the data folder, with a .sum file beside
			// them. The md5 bb is never compared, since the server has no none.swf.
			got = callbacks(h, 2, "jsDownloadCheckFiles", "{\"summon.swf\":{\"url\":\"" + content + "summon.swf\",\"md5\":\"" + md5 + "\"},"
					+ "\"none.swf\":{\"url\":\"" + content + "none.swf\",\"md5\":\"bb\"}}", "chk");
			assertTrue(param(got.get(0), "chk").matches("\\{\"result\":\"Progress\".*\"download\":\"Success\"\\}"));
			assertTrue(param(got.get(1), "chk").matches("\\{\"result\":\"Complete\".*\"download\":\"Fail\"\\}"));
			assertEquals("FWS summon", read(new File(dir, "swf/summon.swf")));
			assertEquals(md5, read(new File(dir, "swf/summon.swf.sum")));
			h.server.files.put("swf/summon.swf", "FWS summon 2".getBytes(StandardCharsets.UTF_8));
			// The given md5 equals the stored .sum, so the file counts as current: Success, and
			// the new server bytes are not fetched.
			assertTrue(param(callbacks(h, 1, "jsDownloadCheckFiles", String.format(summon, md5), "chk").get(0), "chk").contains("\"download\":\"Success\""));
			assertEquals("FWS summon", read(new File(dir, "swf/summon.swf")));
			// A body that is not what its md5 says fails and is not kept.
			String other = String.format(summon, "d806e5165307d5cca9c5c36eedcfc943"); // of "FWS summon 3"
			// This md5 differs from the stored one, so the body is fetched, but the body does not
			// match it; the answer is Fail and both the file and its .sum stay as they were.
			assertTrue(param(callbacks(h, 1, "jsDownloadCheckFiles", other, "chk").get(0), "chk").contains("\"download\":\"Fail\""));
			assertEquals("FWS summon", read(new File(dir, "swf/summon.swf")));
			assertEquals(md5, read(new File(dir, "swf/summon.swf.sum")));
			// md5New matches the server's body, so the file and its .sum are both replaced.
			callbacks(h, 1, "jsDownloadCheckFiles", String.format(summon, md5New), "chk");
			assertEquals("FWS summon 2", read(new File(dir, "swf/summon.swf")));
			assertEquals(md5New, read(new File(dir, "swf/summon.swf.sum")));
			// With no SD card mounted the download's data path is still the data folder.
			String state = Environment.getExternalStorageState();
			// The state is saved first and restored after the check, so later steps see the mount
			// state they started with.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			assertEquals(Environment.getDataDirectory().toString(), new DownloadFile(null, null, null, 0, null, null, null, null).getSDPath());
			ShadowEnvironment.setExternalStorageState(state);

			// The page's JSON sealed with the key certify shared (RC4, Base64).
			h.call("jsEncryptJson", "{\"card\":\"a b\",\"n\":1}", "enc");
			// RC4 is symmetric, so decrypting with the shared key from RsaKeyManager recovers what
			// the bridge sealed.
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RsaKeyManager.getInstance().getSharedKey(), "ARCFOUR"));
			byte[] sealed = java.util.Base64.getDecoder().decode(param(h.lastUrl(), "enc"));
			// The plaintext is compared with JSONObject's own serialization of the same JSON, not
			// with the text the page sent.
			assertEquals(new JSONObject("{\"card\":\"a b\",\"n\":1}").toString(), new String(rc4.doFinal(sealed), StandardCharsets.UTF_8));

			h.call("jsCopyString", "{\"string\":\"friend code 42\"}", "copied");
			ClipboardManager clip = (ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("friend code 42", clip.getPrimaryClip().getItemAt(0).getText().toString());
			assertEquals("javascript:copied()", h.lastUrl());

			// The capture comes with the page's next picture, as a JPEG 320 wide.
			final WebView.PictureListener[] listener = new WebView.PictureListener[1];
			// The provider is wrapped in a proxy that forwards every call to the real one. The
			// proxy records the listener passed to setPictureListener so the test can fire it
			// itself.
			Field f = WebView.class.getDeclaredField("mProvider");
			f.setAccessible(true);
			final Object provider = f.get(h.web);
			set(h.web, WebView.class, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(), (o, m, a) -> {
				if (m.getName().equals("setPictureListener")) {
					listener[0] = (WebView.PictureListener) a[0];
				}
				return m.invoke(provider, a);
			}));
			// Asked on the WebView's bridge thread (its own Looper), as the page's calls come on a device.
			final Object js = h.bridge();
			// The call is made on a separate Looper thread. capture.get only waits for the bridge
			// method to return; the image is answered later, once a picture arrives.
			HandlerThread bridge = new HandlerThread("JavaBridge");
			bridge.start();
			FutureTask<Object> capture = new FutureTask<Object>(() -> js.getClass()
					.getMethod("jsGetBase64FromCapture", String.class, String.class).invoke(js, "{}", "shot"));
			new Handler(bridge.getLooper()).post(capture);
			capture.get();
			bridge.quit();
			// Robolectric's WebView takes no size (its engine sets the frame): the page gets one as a real one has.
			set(h.web, View.class, "mRight", 400);
			set(h.web, View.class, "mBottom", 300);
			// Fires the listener as if the page had drawn. A 400 x 300 page scaled to 320 wide
			// gives 320 x 300 / 400 = 240 high.
			listener[0].onNewPicture(h.web, null);
			h.idle();
			String base64 = new JSONObject("{\"b\":\"" + param(h.lastUrl(), "shot") + "\"}").getString("b");
			byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
			Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertEquals(320, shot.getWidth());
			assertEquals(240, shot.getHeight());
			// The bridge clears its listener once a capture is answered; the proxy records the
			// null it passes.
			assertNull(listener[0]);
		}
	}

	/**
	 * Looks the field up on the given class, not on o's runtime class, because the private fields
	 * set here are declared on superclasses.
	 */
	private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * Puts both sides of a comparison through JSONObject, so they are written the same way.
	 */
	private static String json(String s) throws Exception {
		return new JSONObject(s).toString();
	}

	private static File swfDir(GameHarness h) {
		// Picks the data folder the same way as the storage code: external storage only when it is
		// mounted.
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return new StorageManager(h.activity, "files/swf", external).mDataDir;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Whether the surface view takes a finger down for the engine (touch mode "swf"). */
	private static boolean touchTaken(BladeGL2SurfaceView gl) {
		// Returns whether the view claims a finger down at (5,5), which it does in touch mode swf.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		boolean taken = gl.onTouchEvent(e);
		e.recycle();
		return taken;
	}

	/** Calls the bridge as the page does, then the next n URLs the page is given as the background work ends (30 s bound). */
	private static List<String> callbacks(GameHarness h, int n, String method, String json, String cb) throws Exception {
		Object bridge = h.bridge();
		// The JSON is URI-encoded, as the page sends it.
		bridge.getClass().getMethod(method, String.class, String.class).invoke(bridge, Uri.encode(json), cb);
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(getMainLooper());
		List<String> urls = new ArrayList<String>();
		String last = h.lastUrl();
		// At most 30000 passes; sleeping 1 ms on each idle pass bounds the wait to about 30 s.
		for (int i = 0; i < 30000 && urls.size() < n; i++) {
			if (looper.isIdle()) {
				Thread.sleep(1);
			} else {
				looper.runOneTask();
			}
			// != compares references, so any different String object returned by lastUrl counts as
			// a new URL; it is checked after every task.
			if (h.lastUrl() != last) {
				last = h.lastUrl();
				urls.add(last);
			}
		}
		// Fails the test if fewer than n answers arrived within the bound.
		assertEquals(n, urls.size());
		return urls;
	}

	/** The text a javascript:cb('...') URL hands the page, its \\uXXXX escapes undone. */
	static String param(String url, String callback) {
		String head = "javascript:" + callback + "('";
		// The assertion message is the URL itself, so a mismatched callback name shows what was
		// received.
		assertTrue(url, url.startsWith(head) && url.endsWith("')"));
		String s = url.substring(head.length(), url.length() - 2);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith("\\u", i)) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				b.append(s.charAt(i));
			}
		}
		return b.toString();
	}
}
