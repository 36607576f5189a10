/*
 * launch resolves the launcher activity and then loops. start builds and sets up each activity;
 * settle runs the main looper until describe's text stops changing, then saves the window; the
 * next intent the activity started is followed only while it names a class in this package.
 * describe walks the view tree through webViews, which also drives each WebView's client and
 * follows script redirects, so describing a screen can move its pages forward. loadedUrls and
 * loadedData remember, per WebView, what has already been delivered, so each load is announced
 * only once.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.evbelio.wol.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: does the host's part and no more. Starts the stand-in game server, launches the manifest's
 * launcher activity as Android does, makes the one call on the login page's `demo` bridge that the
 * property `call` names (with `arg` for login9388), follows each activity the app starts, and for every
 * screen prints what it shows and saves a PNG of its window under target/.
 * Run: mvn -B -Dtest=Launch test [-Dcall=quicklogin] [-Darg='{"uid":..,"key4":..}']
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Counts screens across the whole run, numbering the saved PNGs in order.
	 */
	private int screen;
	/**
	 * Per WebView, the last URL and the last data load already delivered to its client; they stop
	 * settle's repeated passes from firing the same page again.
	 */
	private final Map<WebView, String> loadedUrls = new HashMap<WebView, String>();
	private final Map<WebView, Object> loadedData = new HashMap<WebView, Object>();

	@Test
	public void launch() throws Exception {
		GameServer server = GameServer.start();
		try {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			// resolveActivity finds the launcher entry; setting the explicit class name lets start
			// load that class by Class.forName.
			intent.setClassName(pkg, launcher.activityInfo.name);
			String call = System.getProperty("call", "");
			while (intent != null) {
				Activity activity = start(intent);
				if (!call.isEmpty()) {
					callBridge(activity, call, System.getProperty("arg"));
					// Cleared so that the bridge call is made on the first activity only.
					call = "";
					settle(activity);
				}
				intent = shadowOf(activity).getNextStartedActivity();
				// An intent with no component, or one for another package, would be handled by
				// Android rather than this app, so it is printed and the loop ends.
				if (intent != null && (intent.getComponent() == null || !pkg.equals(intent.getComponent().getPackageName()))) {
					System.out.println("LAUNCH: the app asks Android for " + intent);
					intent = null;
				}
			}
		} finally {
			server.stop();
		}
	}

	private Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("LAUNCH: start " + type.getName());
		// Robolectric's setup() runs create, start, postCreate, resume and visible, so the window
		// has its views before settle describes and draws it.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(activity);
		return activity;
	}

	/** Lets the app's background work finish, then prints and draws the screen. */
	private void settle(Activity activity) throws Exception {
		String last = null;
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		// The loop stops once the description has been unchanged for 3 seconds, or after 20
		// seconds in all. For example, if the text last changes on the pass near 2.6 s, the loop
		// ends near 5.6 s.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
			// describe also delivers WebView loads, so each pass may start new pages as well as
			// report them.
			String now = describe(activity);
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			}
		}
		// The loop condition holds on the first pass and any text differs from null, so last is
		// always set here.
		System.out.print(last);
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects zero sizes, which a window that has not been laid out reports, so
		// each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launch-" + (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("LAUNCH: saved " + png.getPath());
	}

	private String describe(Activity activity) {
		StringBuilder text = new StringBuilder();
		webViews(activity.getWindow().getDecorView(), text);
		// Only the latest dialog is described, and only while it is showing; earlier dialogs are
		// not listed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("LAUNCH: dialog: ").append(shadowOf(dialog).getTitle());
			if (dialog instanceof AlertDialog) {
				text.append(" / ").append(shadowOf((AlertDialog) dialog).getMessage());
			} else {
				TextView message = (TextView) dialog.findViewById(android.R.id.message);
				if (message != null) text.append(" / ").append(message.getText());
			}
			text.append('\n');
		}
		// The latest toast is reported on every later pass too, since it stays the latest until
		// another is shown.
		if (ShadowToast.getTextOfLatestToast() != null) {
			text.append("LAUNCH: toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return text.toString();
	}

	/**
	 * Plays each WebView's part, since the host's WebView loads nothing by itself: a page the app
	 * loads is started and finished on its WebViewClient, and a loaded page whose script sets
	 * window.location goes on to that URL.
	 */
	private void webViews(View view, StringBuilder text) {
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			ShadowWebView shadow = shadowOf(web);
			String url = shadow.getLastLoadedUrl();
			String data = null;
			// A data load counts only when it differs from the one already handled; its base URL
			// then stands as the page URL, and its HTML is kept for the redirect check.
			if (shadow.getLastLoadDataWithBaseURL() != null && !shadow.getLastLoadDataWithBaseURL().equals(loadedData.get(web))) {
				loadedData.put(web, shadow.getLastLoadDataWithBaseURL());
				url = shadow.getLastLoadDataWithBaseURL().baseUrl;
				data = shadow.getLastLoadDataWithBaseURL().data;
			}
			if (url != null && !url.startsWith("javascript:") && (data != null || !url.equals(loadedUrls.get(web)))) {
				loadedUrls.put(web, url);
				if (shadow.getWebViewClient() != null) {
					// Start and finish are fired back to back with no favicon, so to the app each
					// page loads at once.
					shadow.getWebViewClient().onPageStarted(web, url, null);
					shadow.getWebViewClient().onPageFinished(web, url);
				}
				Matcher redirect = data == null ? null : Pattern.compile("window.location = '([^']*)'").matcher(data);
				if (redirect != null && redirect.find()) {
					web.loadUrl(redirect.group(1));
				}
			}
			text.append("LAUNCH: web page: ").append(loadedUrls.get(web)).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				webViews(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The login page's call on its `demo` bridge. */
	private void callBridge(Activity activity, String call, String arg) throws Exception {
		System.out.println("LAUNCH: page calls demo." + call + "(" + (arg == null ? "" : arg) + ")");
		Object demo = shadowOf((WebView) activity.findViewById(com.renvirio.wolnew.R.id.login9388)).getJavascriptInterface("demo");
		// getMethods lists public methods only, inherited ones included. Every method with the
		// given name is invoked: those with one parameter get arg, which may be null, and the rest
		// get no argument.
		for (Method method : demo.getClass().getMethods()) {
			if (method.getName().equals(call)) {
				method.setAccessible(true);
				if (method.getParameterTypes().length == 1) method.invoke(demo, arg);
				else method.invoke(demo);
			}
		}
	}
}
