/*
 * Runs a named JavaScript function in the WebView given to init, optionally with one string
 * argument. Calls before init, or with a null or empty name, only log. The load is posted to the
 * Activity's UI thread and skipped if ConfigManager reports the app destroyed by the time it runs;
 * after a load the WebView takes focus.
 */
package jp.co.evbelio.wol.manager;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.tordalix.util.Trace;

public class CallbackManager {

    private static CallbackManager sSingleton = null;
    private BladeActivity mbladeActivity = null;
    private WebView mbladeWebView = null;

    public static CallbackManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new CallbackManager();
        }
        return sSingleton;
    }

    public void init(BladeActivity activity, WebView webview) {
        mbladeActivity = activity;
        mbladeWebView = webview;
    }

    public void execJsCallback(final String jsCallback, final String params) {

        if (mbladeActivity == null || mbladeWebView == null) {
            Trace.log(Log.INFO, "activity or webview is null!!");
        } else if (jsCallback == null) {
            Trace.log(Log.INFO, "jsCallback is null");
        } else if ("".equals(jsCallback) || jsCallback.length() == 0) {
            Trace.log(Log.ERROR, "jsCallback is no function");
        } else {
            Trace.log(Log.INFO, jsCallback + ", " + params);

            mbladeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( ! ConfigManager.getInstance().isAppDestroyed() ) {
                        // Null or empty params give "name()"; otherwise "name('...')" with params
                        // escaped first.
                        if (params == null || params.length() == 0) {
                            mbladeWebView.loadUrl(String.format("javascript:%s()", jsCallback));
                        } else {
                            mbladeWebView.loadUrl(String.format("javascript:%s('%s')", jsCallback, escapeJsString(params)));
                        }
                        mbladeWebView.requestFocus(View.FOCUS_DOWN);
                    }
                }
            });
        }
    }

    /**
     * Keeps ASCII letters and digits and writes every other char as a backslash, the letter u and
     * four hex digits, so quotes or backslashes in params cannot end the JS string literal; for
     * example a quote becomes backslash, u, 0027. Non-ASCII text is escaped one UTF-16 unit at a
     * time.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
