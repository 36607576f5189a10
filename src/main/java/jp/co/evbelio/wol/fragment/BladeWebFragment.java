/*
 * Hosts the game's WebView in a fragment and drives a loading overlay, a load timeout and page
 * zoom around it. onViewCreated wires the client, a picture listener and the JavaScript bridge,
 * then loads an empty placeholder page that stays hidden. initloadUrl later loads the configured
 * start URL, either directly or through a loader page that redirects to it. The client's
 * onPageStarted and onPageFinished share the flags mLoaded, mIsFailure, mMakingCalled and
 * mNeedsReloading, plus a certification counter on the activity. Below API 19, zoom is forced
 * through hidden methods, using a percentage computed from display density and layout width.
 */
package jp.co.evbelio.wol.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvirio.wolnew.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.common.BladeConsts;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.LoadingViewManager;
import jp.co.evbelio.wol.manager.MovieManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.tordalix.util.Trace;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BladeWebFragment extends Fragment {
	/**
	 * Found in the activity's layout, not in the view this fragment inflates, and set to null in
	 * onDestroy.
	 */
	private WebView mWebView;
    /**
     * Zoom percentage, computed once in onViewCreated and passed to the hidden zoom-density
     * methods in resizeWebView.
     */
    private int mZoomScale;
	private BladeJavascriptInterface mJavascriptInterface;

	/**
	 * Reference content width used in calculateScale, where it is divided by the real layout
	 * width.
	 */
	private final int WEBVIEW_CONTENT_BASE_WIDTH = 321;
	/**
	 * Three minutes. The timeout posted in onPageStarted reports a failure if onPageFinished has
	 * not set mLoaded by then.
	 */
	private final int WEBVIEW_TIMEOUT_MILLIS = 3 * 60 * 1000;

	/**
	 * Set by onReceivedError and setFailureReceived. Cleared on retry and in initloadUrl. While
	 * true, onPageFinished keeps the view hidden.
	 */
	private boolean mIsFailure = false;
    /**
     * True while the start URL ends with "making". onPageStarted then skips overlay and timeout
     * handling until a page ending in "making" starts.
     */
    private boolean mMakingCalled = false;
    /**
     * Reset to false on each page start and set to true on finish or timeout. The timeout runnable
     * acts only while it is false.
     */
    private boolean mLoaded = false;

    /**
     * Created on the thread that constructs the fragment, using that thread's looper. The timeout
     * runnable is posted to it.
     */
    private Handler mHandler = new Handler();
    /**
     * At most one timeout is pending at a time, because each page start cancels the previous one
     * before posting a new one.
     */
    private Runnable mRunnable = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The layout containing game_browser must already be attached to the activity.
		// CallbackManager receives this same instance.
		mWebView = (WebView) getActivity().findViewById(R.id.game_browser);
		CallbackManager.getInstance().init((BladeActivity)getActivity(), mWebView);
		mIsFailure = false;
        mMakingCalled = false;

        // Computed before any page loads, so WebPictureListener and resizeWebContents always have
        // a value.
        mZoomScale = calculateScale();
		Trace.log(Log.DEBUG, "calculated scale: " + mZoomScale);

        // On listed models at API 14 and above, this makes the first onNewPicture reapply the
        // zoom, even before any real page finishes.
        if (Build.VERSION.SDK_INT >= 14 && Arrays.asList(WEBVIEW_REZOOM_DEVICE_LIST).contains(Build.MODEL)) {
            mNeedsReloading = true;
        }

		// Created once, then attached or removed page by page in onPageStarted.
		mJavascriptInterface = new BladeJavascriptInterface(getActivity(), mWebView);
		mWebView.setWebViewClient(createWebViewClient());
		mWebView.setPictureListener(new WebPictureListener());

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>");
        sb.append("<script type='text/javascript' src='http://code.jquery.com/jquery-1.8.0.min.js'></script>" +
                  "<script language='javascript' type='text/javascript'>window.onload = function(){}</script>");
        sb.append("</head><body style='background-color: transparent;'></body></html>");
        final String baseUrl = "http://gameinit/";
        mWebView.loadDataWithBaseURL(baseUrl, sb.toString(), "text/html", "utf-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped once the app is marked destroyed. WebView.onResume is looked up at runtime, and
		// every reflection failure is only logged.
		if (!ConfigManager.getInstance().isAppDestroyed()) {
			Trace.log(Log.DEBUG, this.getClass().getName() + "#onResume()");
			try {
				Method onResume = WebView.class.getMethod("onResume");
				onResume.invoke(mWebView);
			} catch (IllegalArgumentException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (SecurityException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (IllegalAccessException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (InvocationTargetException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (NoSuchMethodException e) {
				Trace.log(Log.ERROR, "", e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: WebView.onPause is called by reflection, and failures are only logged.
		if (!ConfigManager.getInstance().isAppDestroyed()) {
			Trace.log(Log.DEBUG, this.getClass().getName() + "#onPause()");
			try {
				Method onPause = WebView.class.getMethod("onPause");
				onPause.invoke(mWebView);
			} catch (IllegalArgumentException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (SecurityException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (IllegalAccessException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (InvocationTargetException e) {
				Trace.log(Log.ERROR, "", e);
			} catch (NoSuchMethodException e) {
				Trace.log(Log.ERROR, "", e);
			}
		}
	}

	@Override
	public void onDestroy() {
        // Stop load and discard all resources
        mWebView.stopLoading();
        mWebView.clearFormData();
        mWebView.clearAnimation();
        mWebView.clearDisappearingChildren();
        mWebView.clearView();
        mWebView.clearHistory();
        mWebView.freeMemory();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.destroy();
        mWebView = null;
        mJavascriptInterface = null;
        super.onDestroy();
        System.gc();

    }

	/**
	 * Applies a zoom percentage (100 leaves content unscaled) through hidden methods chosen by
	 * platform level. Below 16 it searches WebView's own methods; from 16 to 18 it goes through
	 * the provider object; from 19 up it does nothing. Failures are only logged.
	 */
	private void resizeWebView(WebView webView, int scale) {

        Trace.log(Log.DEBUG, "scale = " + scale);
        Trace.log(Log.DEBUG, "" + webView.getContext().getResources().getDisplayMetrics().density);

        if (Build.VERSION.SDK_INT < 16) { // Android Version is less than 4.1.x
            // Reflection to call adjustDefaultZoomDensity
            try {
                Class<?> clazz = Class.forName(WebView.class.getName());
                WebView hiddenObj = webView;

                // Methods are matched by name, ignoring case, and every overload with that name is
                // invoked with scale.
                Method[] methods = clazz.getDeclaredMethods(); // includes non-public methods

                boolean methodExist = false;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equalsIgnoreCase("adjustDefaultZoomDensity")) { // search for the desired method
                        try {
                            methods[i].setAccessible(true); // explicitly calls the hidden method.
                            methods[i].invoke(hiddenObj, scale);
                            methodExist = true;
                            Trace.log(Log.DEBUG, "scaled using adjustDefaultZoomDensity =" + methodExist);
                        } catch (InvocationTargetException e) {
                            Trace.log(Log.ERROR, "", e);
                        }
                    }
                }

                // methodExist becomes true only after an invoke returns, so
                // updateDefaultZoomDensity is tried only if no adjustDefaultZoomDensity call
                // succeeded.
                if (methodExist) {
                    return;
                }

                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equalsIgnoreCase("updateDefaultZoomDensity")) { // search for the desired method
                        try {
                            methods[i].setAccessible(true); // explicitly calls the hidden method.
                            methods[i].invoke(hiddenObj, scale);
                            methodExist = true;
                            Trace.log(Log.DEBUG, "scaled using updateDefaultZoomDensity = " + methodExist);
                        } catch (InvocationTargetException e) {
                            Trace.log(Log.ERROR, "", e);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IllegalAccessException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (NullPointerException e) {
                Trace.log(Log.ERROR, "", e);
            }
        } else if (Build.VERSION.SDK_INT < 19) { // Android Version is less than 4.4.x

            try {
                // The provider returned by getWebViewProvider must be a WebViewClassic, because
                // adjustDefaultZoomDensity is taken from that class and invoked on the provider.
                Method getWVMethod = Class.forName(WebView.class.getName()).getMethod("getWebViewProvider");
                getWVMethod.setAccessible(true);
                Method method = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod("adjustDefaultZoomDensity", int.class);
                method.setAccessible(true);
                method.invoke(getWVMethod.invoke(webView), scale);
            } catch (ClassNotFoundException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IllegalArgumentException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IllegalAccessException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (InvocationTargetException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (NoSuchMethodException e) {
                Trace.log(Log.ERROR, "", e);
            }
        }

	}

	/**
	 * Result = (densityDpi / 160) × 321 / width × 100, truncated to an int. Example: 480 dpi with
	 * a 1080-pixel screen gives 3.0 × 321 / 1080 × 100 = 89.17, which becomes 89. A layout width
	 * of -1 means the full screen width is used.
	 */
	private int calculateScale() {
		DisplayMetrics metrix = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrix);

		int webLayoutWidth = ((BladeActivity)(getActivity())).getWebLayoutWidth();

		if (webLayoutWidth != -1) {
			return (int)(((float)metrix.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * (float)WEBVIEW_CONTENT_BASE_WIDTH / (float)webLayoutWidth * 100.0f);
		}
		else {
			return (int)(((float)metrix.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * (float)WEBVIEW_CONTENT_BASE_WIDTH / (float)metrix.widthPixels * 100.0f);
		}
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!"http://gameinit/".equals(url)) {
                    Trace.log(Log.DEBUG, "pageStarted URL: " + url);
                    // From API 16 to 18, zoom is reset to 100 at each page start. After the page
                    // finishes, onPageFinished sets mNeedsReloading, so the next picture reapplies
                    // mZoomScale.
                    if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 19) {
                        resizeWebView(view, 100);	// 100 = 100% for no effect scale.
                    }
                    mWebView.setOnTouchListener(null);
                    // Only the game's own pages and its loader page (which hands the bridge on to the
                    // start page) get the native bridge; any other page loses it.
                    if ("http://foo/".equals(url) || BladeConsts.getDomain(getActivity()).equalsIgnoreCase(Uri.parse(url).getHost())) {
                        mWebView.addJavascriptInterface(mJavascriptInterface, "jsinterface");
                    } else if (Build.VERSION.SDK_INT >= 11) {
                        mWebView.removeJavascriptInterface("jsinterface");
                    }
                    // While the making flow is active, only a URL ending in "making" matters: it
                    // clears the flag and tells the overlay manager.
                    if (mMakingCalled) {
                        if (url.endsWith("making")) {
                            mMakingCalled = false;

                            LoadingViewManager.getInstance().setMaking(mMakingCalled);
                        }
                    } else {
                        try {
                            // Each query parameter whose name contains the keyword becomes the
                            // tip, and a later match overwrites an earlier one. Example:
                            // "…?kw_01&TIPS" with keyword "kw" yields the names "kw_01" and
                            // "TIPS", and only "kw_01" is passed to setTips.
                            if (null != url && url.endsWith("TIPS")) {
                                URI uri;
                                uri = new URI(url);

                                List<NameValuePair> params = URLEncodedUtils.parse(uri,"UTF-8");

                                for (NameValuePair nvp : params) {
                                    String name = nvp.getName();
                                    String keyword = LoadingViewManager.getInstance().getTipsKeyword();
                                    if (keyword != null && keyword.length() != 0 && name.indexOf(keyword) != -1) {
                                        LoadingViewManager.getInstance().setTips(name);
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            Trace.log(Log.ERROR, "", e);
                        } catch (URISyntaxException e) {
                            Trace.log(Log.ERROR, "", e);
                        }
                        LoadingViewManager.getInstance().setVisibility(
                                View.VISIBLE, false);

                        if (!"http://foo/".equals(url)) {
                            Trace.log(Log.DEBUG, "web fragment stop swf");
                            ((BladeActivity) getActivity()).StopSwf(0);
                        }
                        ((BladeActivity) getActivity()).changeMenu(true);
                        // Resets mLoaded and replaces any pending timeout, so every new page start
                        // restarts the three-minute window.
                        mLoaded = false;

                        if (mRunnable != null) {
                            mHandler.removeCallbacks(mRunnable);
                            mRunnable = null;
                        }
                        mRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Fires only if the activity is still alive and the page has not
                                // finished. It hides the overlay, shows the dialog, drops itself,
                                // and sets mLoaded so it cannot act twice.
                                BladeActivity activity = (BladeActivity) getActivity();
                                if (activity != null && !activity.isFinishing() && !mLoaded) {
                                    LoadingViewManager.getInstance().setVisibility(
                                            View.INVISIBLE, false);
                                    showTimeout();

                                    if (mRunnable != null) {
                                        mHandler.removeCallbacks(mRunnable);
                                        mRunnable = null;
                                    }

                                    mLoaded = true;
                                }
                            }
                        };
                        mHandler.postDelayed(mRunnable, WEBVIEW_TIMEOUT_MILLIS);
                    }
                }
            }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Trace.log(Log.DEBUG, "url: " + url);
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

                    // mailto:***@mail.example?subject=...&body=...
                    try {
                        // Split while still encoded, so an "&" or "=" in the text stays in it.
                        String query = uri.getEncodedQuery();
                        String subject = Uri.decode(query.split("&")[0].split("=")[1]);
                        String body = Uri.decode(query.split("&")[1].split("=")[1]);

                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                    } catch (Exception e) {
                        Trace.log(Log.ERROR, "", e);
                    } finally {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No mail app: the link does nothing.
                            Trace.log(Log.ERROR, "", e);
                        }
                    }
                    view.reload();
                    return true;
                } else {

                    return super.shouldOverrideUrlLoading(view, url);
                }
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A finished real page stops the timeout by setting mLoaded, and sets
				// mNeedsReloading so the next picture reapplies the zoom.
				if ("http://gameinit/".equals(url)) {
					view.setVisibility(View.GONE);
				} else {
                    mLoaded = true;

                    mNeedsReloading = true;

                    if (mIsFailure) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        view.requestFocus(View.FOCUS_DOWN);
                    }
                    BladeActivity activity = (BladeActivity) getActivity();
                    if (activity != null) {
                        // initloadUrl resets the counter to 0. The first finished page moves it
                        // 0→1 and leaves the overlay up; the second moves it 1→2 and hides the
                        // overlay. Checking 1 before 0 means a single call never advances it
                        // twice, and later pages only hide the overlay.
                        if (activity.getCertification() == 1) {
                            activity.setCertification(2);
                        }
                        if (activity.getCertification() == 0) {
                            activity.setCertification(1);
                        } else {
                            LoadingViewManager.getInstance().setVisibility(
                                    View.INVISIBLE, false);
                        }
                    }
                }
            }

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Shows a dialog that cannot be dismissed. Retry clears the failure flag and
				// reloads; cancel finishes the activity. mIsFailure is set here so that
				// onPageFinished for the failed load keeps the view hidden.
				super.onReceivedError(view, errorCode, description, failingUrl);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

				alertDialogBuilder.setTitle(R.string.error_title);
				alertDialogBuilder.setMessage(R.string.initialize_error_connection);
				alertDialogBuilder.setPositiveButton(R.string.initialize_error_retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsFailure = false;
						mWebView.reload();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.initialize_error_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getActivity().finish();
					}
				});
				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

				mIsFailure = true;

				if (Trace.isDebug()) {
					Toast.makeText(getActivity().getApplicationContext(), "ページ取得失敗（通信エラー）", Toast.LENGTH_SHORT).show();
					}
				}
		};
	}

	/**
	 * Returns null after onDestroy.
	 */
	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * With a fixed layout width, the view is centred by splitting the leftover width across both
	 * margins. Example: a 1080 screen with a 960 layout gives 120, so 60 on each side; an odd
	 * remainder loses one pixel. The layout params must be LinearLayout params.
	 */
	public void setWebViewLayout(int bottomMargin) {
		int webLayoutWidth = ((BladeActivity)(getActivity())).getWebLayoutWidth();

		if (webLayoutWidth != -1) {
			DisplayMetrics metrix = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrix);
			int margin = metrix.widthPixels - webLayoutWidth;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
			params.leftMargin = margin / 2;
			params.rightMargin = margin / 2;
			params.width = webLayoutWidth;
			params.bottomMargin = bottomMargin;
		}
		else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
			params.bottomMargin = bottomMargin;
		}
		mWebView.requestLayout();
	}

    /**
     * The page load is posted to the UI thread. The overlay is shown only for URLs starting with
     * "http", which includes https, so script URLs leave it untouched. mWebView is checked at call
     * time, not when the runnable runs.
     */
    public void loadUrl(final String url) {
        if (mWebView != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if (url.startsWith("http")) {
                        LoadingViewManager.getInstance().setVisibility(View.VISIBLE, false);
                    }
                    mWebView.loadUrl(url);
                    mWebView.requestFocus(View.FOCUS_DOWN);
                }
            });
        }
    }

	/**
	 * Public entry point for the same zoom as WebPictureListener, skipped from API 19 up.
	 */
	public void resizeWebContents(WebView webview) {
		if (Build.VERSION.SDK_INT < 19) { // 4.4 and later don't need reflection.
		    resizeWebView(webview, mZoomScale);
        }
	}

    public void initloadUrl() {
        mWebView.setVisibility(View.VISIBLE);
        String url = ResourceManager.getInstance().getUrl("open_url");

        if (url.endsWith("making")) {
            mMakingCalled = true;

            LoadingViewManager.getInstance().setMaking(mMakingCalled);

            mWebView.loadUrl(url);
        } else {

            MovieManager.getInstance().stop();

            StringBuilder sb = new StringBuilder();
            sb.append("<html><head>");
            sb.append("<script type='text/javascript' src='http://code.jquery.com/jquery-1.8.0.min.js'></script>" +
                    "<script language='javascript' type='text/javascript'>window.onload = function(){window.location = '" + url + "'; }</script>");
            sb.append("</head><body style='background-color: transparent;'></body></html>");
            final String baseUrl = "http://foo/";
            mWebView.loadDataWithBaseURL(baseUrl, sb.toString(), "text/html",
                    "utf-8", null);
        }
        mIsFailure = false;
        BladeActivity activity = (BladeActivity) getActivity();
        activity.setCertification(0);
    }

	/**
	 * Lets callers outside the client mark the current load as failed, so the next onPageFinished
	 * keeps the view hidden.
	 */
	public void setFailureReceived() {
		mIsFailure = true;
	}

	/**
	 * Used only by the timeout runnable. It reuses the connection-error texts through
	 * DialogManager, not a retry dialog.
	 */
	private void showTimeout() {
		String title = getString(R.string.error_title);
        String msg = getString(R.string.initialize_error_connection);
        DialogManager.getInstance().showDialog(title, msg);
	}

    /**
     * Set by the device list or by each finished page, and consumed by the next onNewPicture.
     */
    private boolean mNeedsReloading = false;

	/**
	 * Each flag set leads to one zoom reapplication on the next picture, applied only below API
	 * 19. The flag is cleared on every platform level.
	 */
	private class WebPictureListener implements WebView.PictureListener {
	    @Deprecated
        @Override
        public void onNewPicture(WebView view, Picture picture) {
            if (mNeedsReloading) {
                if (Build.VERSION.SDK_INT < 19) {
                    resizeWebView(view, mZoomScale);
                }
                mNeedsReloading = false;
            }
        }
    }

    /**
     * Compared exactly and case-sensitively against Build.MODEL in onViewCreated.
     */
    private final String[] WEBVIEW_REZOOM_DEVICE_LIST = {
            "SC-05D",
            "GT-N7000",
            "SGH-T879",
            "SGH-I717",
            "GT-I9220",
            "N-07D",
            "ISW11SC",
            "SC-06D",
            "SGH-I747",
            "GT-I9300",
            "SCL21",
            "ISW12HT",
            "PG86100",
            "PG86300",
            "ISW13HT",
            "101F",
            "F-10D",
            "FJL21",
            "F-06E",
            "F-01F",
            "ISW13F",
            "T-01D",
            "SO-01E",
            "SO-04D",
            "C2305",
            "SBM102SH2",
            "ISW16SH",
            "SH-02E",
            "ME173X",
            "P-06D",
            "QMV7A",
            "MediaPad M1 8.0",
            "C2305",
            "K00E",
            "B1-A71" };
}
