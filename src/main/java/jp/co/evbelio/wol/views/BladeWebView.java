/*
 * WebView subclass that adds a transparent-background switch and a static check of the running
 * device model against a fixed list.
 */
package jp.co.evbelio.wol.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Arrays;

/**
 * ゲーム画面の WebView (fragment_web の game_browser)
 */
public class BladeWebView extends WebView {

	public BladeWebView(Context context) {
		super(context);
	}

	public BladeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 背景を透過にする。後ろで再生される演出ムービーがページ越しに見える。
	 */
	public void setBackgroundTransparent() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * wide viewport を正しく扱えない端末なら true (ログイン画面の Login9388 もこの一覧を使う)。
	 */
	public static boolean isViewportDependent() {
		// Build.MODEL must match an entry exactly, including case; any model that is not listed
		// gives false.
		return Arrays.asList(WEBVIEW_NONVIEWPORT_DEVICE_LIST).contains(android.os.Build.MODEL);
	}
	
	/**
	 * Static data initialized with the class, so it is ready before isViewportDependent can run.
	 */
	private static final String[] WEBVIEW_NONVIEWPORT_DEVICE_LIST = {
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
		"SBM102SH2",
		"ISW16SH",
		"SH-02E",
		"ME173X",
		"P-06D",
		"C2305",
		"K00E",
		"B1-A71"
	};
}
