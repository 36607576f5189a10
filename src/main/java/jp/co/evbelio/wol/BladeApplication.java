/*
 * Sets the Trace tag, production mode and logging off before the application's own startup runs.
 */
package jp.co.evbelio.wol;

import android.app.Application;

import jp.co.tordalix.util.Trace;

/**
 * アプリケーションクラス
 *
 */
public class BladeApplication extends Application {

	@Override
	public void onCreate() {
		Trace.TAG = "Blade";
		Trace.BLADE_SYSTEM_MODE = Trace.BLADE_SYSTEM_PROD;
		Trace.IS_LOGGABLE = false;
		super.onCreate();
	}
}
