package jp.co.evbelio.wol.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.login.Login9388;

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
	 * wide viewport を正しく扱えない端末なら true。端末の一覧は Login9388 が持つ。
	 */
	public static boolean isViewportDependent() {
		return Login9388.isViewportDependent();
	}
}
