/*
 * Sends log calls to android.util.Log by numeric level, and every method here except the mode
 * checks is gated by IS_LOGGABLE. It also holds the build mode word that the rest of the app
 * checks. Overloads without a tag take the caller's simple class name from the stack. When TAG is
 * set, some of them log under TAG and prefix the class name to the message. BLADE_SYSTEM_MODE
 * keeps the system kind in its low four bits and the test flags above them.
 */
package jp.co.tordalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public class Trace {
	public static final boolean	IS_PRINTABLE_STACKRACE = false;
	public static String		TAG = null;
	/**
	 * These values match android.util.Log's VERBOSE through ERROR priorities. Any other level is
	 * dropped by the switch without output.
	 */
	public static final int		VERBOSE = 2;
	public static final int		DEBUG = 3;
	public static final int		INFO = 4;
	public static final int		WARNING = 5;
	public static final int		ERROR = 6;
	public static boolean 		IS_LOGGABLE = false;

	/**
	 * Example: for mode 0x21, 0x21 & 0xF is 1, so isDebug is true, and 0x21 & 0xF0 is 0x20, the
	 * higher test flag.
	 */
	public static final int BLADE_SYSTEM_MASK = 0xF;	//Bladeシステムのマスクビット
	public static final int BLADE_SYSTEM_PROD = 0;	//本番リリース版
	public static final int BLADE_SYSTEM_DEBUG = 1;	//開発用Debug設定版
	public static final int BLADE_SYSTEM_STAGING = 2;	//リリース準備用設定版
	public static final int BLADE_SYSTEM_FOCUS_GROUP_TEST = 0x10;	//フォーカスグループテスト用
	public static final int BLADE_SYSTEM_DIGITALHEARTS_TEST = 0x20;
	//プロダクション情報保持用
	public static int BLADE_SYSTEM_MODE = BLADE_SYSTEM_PROD;

	public static void log(int level, String tag, String msg, Throwable e) {
		if (!IS_LOGGABLE) {
			return;
		}
		switch (level) {
		case VERBOSE:
			if (e == null) {
				Log.v(tag, msg);
			} else {
				Log.v(tag, msg, e);
			}
			break;
		case DEBUG:
			if (e == null) {
				Log.d(tag, msg);
			} else {
				Log.d(tag, msg, e);
			}
			break;
		case INFO:
			if (e == null) {
				Log.i(tag, msg);
			} else {
				Log.i(tag, msg, e);
			}
			break;
		case WARNING:
			if (e == null) {
				Log.w(tag, msg);
			} else {
				Log.w(tag, msg, e);
			}
			break;
		case ERROR:
			if (e == null) {
				Log.e(tag, msg);
			} else {
				Log.e(tag, msg, e);
			}
			break;
		}
	}

	public static void log(int level, String tag, String msg) {
		if (!IS_LOGGABLE) {
			return;
		}
		log(level, tag, msg, null);
	}

	/**
	 * Stack index 1 is the caller, and its package is cut off at the last dot, so a.b.Foo becomes
	 * Foo. Unlike the two-argument overload, this one ignores TAG.
	 */
	public static void log(int level, String msg, Throwable e) {
		if (!IS_LOGGABLE) {
			return;
		}
		String className =
		    new Throwable().getStackTrace()[1].getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		log(level, className, msg, e);
	}

	public static void log(int level, String msg) {
		if (!IS_LOGGABLE) {
			return;
		}
		String className =
		    new Throwable().getStackTrace()[1].getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		if (TAG != null) {
			log(level, TAG, className + " >>> " + msg, null);
		} else {
			log(level, className, msg, null);
		}
	}

	/**
	 * Logs every key and value of the default SharedPreferences at DEBUG, using the same
	 * TAG-or-class rule as log(level, msg). Each value goes through StringUtils.defaultIfNull with
	 * "null" as the fallback.
	 */
	@SuppressWarnings("unchecked")
	public static void dumpSharedPreferences(Context context) {
		if (!IS_LOGGABLE) {
			return;
		}
		String className =
		    new Throwable().getStackTrace()[1].getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, String> values = (Map<String, String>)pref.getAll();
		Iterator<String> keys = values.keySet().iterator();


		if (TAG != null) {
			log(DEBUG, TAG, className + " >>> " + "DUMP: SharedPreferences", null);

			while (keys.hasNext()) {
				String key = keys.next();
				String value = StringUtils.defaultIfNull(values.get(key), "null");
				log(DEBUG, TAG, className + " >>> " + key + " --> " + value);
			}
		}else{
			log(DEBUG, className, "DUMP: SharedPreferences", null);

			while (keys.hasNext()) {
				String key = keys.next();
				String value = StringUtils.defaultIfNull(values.get(key), "null");
				log(DEBUG, className, " >> " + key + " --> " + value);
			}
		}
	}

	public static boolean isDebug(){
		if((BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_DEBUG)return true;
		return false;
	}

	public static boolean isStaging(){
		if((BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_STAGING)return true;
		return false;
	}

	/**
	 * True for either the debug or the staging kind, regardless of the flag bits.
	 */
	public static boolean isDebugStaging(){
		if((BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_DEBUG ||  (BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_STAGING)return true;
		return false;
	}

	/**
	 * Tests only the 0x10 flag bit, so it can be true with any system kind; for example, 0x12 is
	 * both staging and a focus group test.
	 */
	public static boolean isFocusGroupTest(){
		if((BLADE_SYSTEM_MODE & BLADE_SYSTEM_FOCUS_GROUP_TEST) == BLADE_SYSTEM_FOCUS_GROUP_TEST)return true;
		return false;
	}
}
