/*
 * Derives the server domain, entry URL, resource and cookie base URLs, and locale from the build
 * mode reported by Trace and from which of four package names the running app has. Debug mode
 * skips the package check and uses the debug constants; otherwise an unrecognised package name
 * throws IllegalStateException. Domain and directory are cached in static fields after the first
 * call, while resource, cookie and locale values are recomputed on every call. PlatformId maps
 * integer ids to platforms, and getISO supplies a fixed currency code.
 */
package jp.co.evbelio.wol.common;

import android.content.Context;
import android.util.Log;

import com.renvirio.wolnew.R;

import java.util.Locale;

import jp.co.tordalix.util.Trace;

public class BladeConsts {
	private static final String DEFAULT_PROP_DOMAIN = "main-host.example";
	private static final String DEFAULT_STAGING_DOMAIN = "main-host.example";
	private static final String DEFAULT_DEBUG_DOMAIN = "main-host.example";

	private static final String DEFAULT_PROP_RES_DOMAIN = "main-host.example";
	private static final String DEFAULT_STAGING_RES_DOMAIN = "main-host.example";
	private static final String DEFAULT_DEBUG_RES_DOMAIN = "main-host.example";

	private static final String DEFAULT_PROP_COOKIE_DOMAIN = "main-host.example";
	private static final String DEFAULT_STAGING_COOKIE_DOMAIN = "main-host.example";
	private static final String DEFAULT_DEBUG_COOKIE_DOMAIN = "main-host.example";
	
	private static final String DEFAULT_PROP_DIRECTORY = "/%s";
	private static final String DEFAULT_STAGING_DIRECTORY = "/ateam/index_staging.php";
	private static final String DEFAULT_DEBUG_DIRECTORY = "/ateam/index_local.php";
	/**
	 * Country codes passed to String.format; the AU package shares the "en" code with the plain
	 * English package.
	 */
	private static final String PACKAGE_TW = "tw";
	private static final String PACKAGE_JP = "ja";
	private static final String PACKAGE_EN = "en";
	private static final String PACKAGE_EN_AU= "en";
	
	/**
	 * Filled on the first getDomain call and never reset, so the mode and package seen by that
	 * first call decide the domain for the rest of the process.
	 */
	private static String mDomain = null;
	/**
	 * Cached the same way by getInitialiUrl, independently of mDomain.
	 */
	private static String mDirectory = null;

	public static String getDomain(Context context) {
		if (mDomain == null) {
			if (Trace.isDebug()){
				mDomain = DEFAULT_DEBUG_DOMAIN;
				Log.v("test", "packageName: "+context.getPackageName());
			}else {
				String packageName = context.getPackageName();
				String countryCode ;
				if (context.getString(R.string.package_name_tw).equals(packageName)) {
					countryCode = PACKAGE_TW; 	
				} else if (context.getString(R.string.package_name_ja).equals(packageName)) {
					countryCode = PACKAGE_JP;
				} else if (context.getString(R.string.package_name_en).equals(packageName)) {
					countryCode = PACKAGE_EN;
				} else if (context.getString(R.string.package_name_en_au).equals(packageName)) {
					countryCode = PACKAGE_EN_AU;
				} else{
					throw new IllegalStateException("invalid package name.");
				}
				
				if (Trace.isStaging()) {
					// String.format ignores extra arguments, so a pattern without a format
					// specifier comes back unchanged.
					mDomain = String.format(DEFAULT_STAGING_DOMAIN, countryCode);
				} else {
					mDomain = String.format(DEFAULT_PROP_DOMAIN, countryCode);
					Log.v("test", "這是正式模式");
					Log.v("test", "mDomain: "+mDomain);

				}	
			}

		}
		return mDomain;
	}

	public static String getInitialiUrl(Context context) {
		if (mDirectory == null) {
			if (Trace.isDebug()){
				mDirectory = DEFAULT_DEBUG_DIRECTORY;
			} else {
				String packageName = context.getPackageName();
				// Only validates the package here; the directory is the same for all four
				// packages.
				if (!context.getString(R.string.package_name_tw).equals(packageName)
						&& !context.getString(R.string.package_name_ja).equals(packageName)
						&& !context.getString(R.string.package_name_en).equals(packageName)
						&& !context.getString(R.string.package_name_en_au).equals(packageName)) {
					throw new IllegalStateException("invalid package name.");
				}

				if (Trace.isStaging()) {
					mDirectory = String.format(DEFAULT_STAGING_DIRECTORY, "ateam");
				} else {
					// "/%s" with "ateam" yields "/ateam".
					mDirectory = String.format(DEFAULT_PROP_DIRECTORY, "ateam");
					Log.v("test", "mDirectory: "+mDirectory);
				}			
			}

		}
		return new StringBuilder("http://").append(getDomain(context)).append(mDirectory).append("/certify").toString();
	}
	
	/**
	 * Unlike getDomain, builds the value on every call with no cache; the country code is passed
	 * as two format arguments and the pattern decides which of them appear.
	 */
	public static String getResouceUrl(Context context) {
		String resouceUrl = "";
		if (Trace.isDebug()){
			resouceUrl = "http://" + DEFAULT_DEBUG_RES_DOMAIN;
		} else {
			String packageName = context.getPackageName();
			String countryCode;
			if (context.getString(R.string.package_name_tw).equals(packageName)) {
				countryCode = PACKAGE_TW; 	
			} else if (context.getString(R.string.package_name_ja).equals(packageName)) {
				countryCode = PACKAGE_JP;
			} else if (context.getString(R.string.package_name_en).equals(packageName)) {
				countryCode = PACKAGE_EN;
			} else if (context.getString(R.string.package_name_en_au).equals(packageName)) {
				countryCode = PACKAGE_EN_AU;
			} else{
				throw new IllegalStateException("invalid package name.");
			}
			if (Trace.isStaging()) {
				resouceUrl = "http://" +  String.format(DEFAULT_STAGING_RES_DOMAIN, countryCode, countryCode);
			} else {
				resouceUrl = "http://" +  String.format(DEFAULT_PROP_RES_DOMAIN, countryCode, countryCode);
			}

		}
		return resouceUrl;
	}
	
	/**
	 * Same selection as getResouceUrl but from the cookie constants, and likewise not cached.
	 */
	public static String getCookieUrl(Context context) {
		String cookieUrl = "";
		if (Trace.isDebug()){
			cookieUrl = "http://" + DEFAULT_DEBUG_COOKIE_DOMAIN;
		} else {
			String packageName = context.getPackageName();
			String countryCode;
			if (context.getString(R.string.package_name_tw).equals(packageName)) {
				countryCode = PACKAGE_TW;
			} else if (context.getString(R.string.package_name_ja).equals(packageName)) {
				countryCode = PACKAGE_JP;
			} else if (context.getString(R.string.package_name_en).equals(packageName)) {
				countryCode = PACKAGE_EN;
			} else if (context.getString(R.string.package_name_en_au).equals(packageName)) {
				countryCode = PACKAGE_EN_AU;
			} else {
				throw new IllegalStateException("invalid package name.");
			}

			if (Trace.isStaging()) {
				cookieUrl = "http://" +  String.format(DEFAULT_STAGING_COOKIE_DOMAIN, countryCode, countryCode);
			} else {
				cookieUrl = "http://" +  String.format(DEFAULT_PROP_COOKIE_DOMAIN, countryCode, countryCode);
			}
		}
		return cookieUrl;
	}
	public static enum PlatformId {
		PLATFORM_UNKNOWN,
		PLATFORM_PC,
		PLATFORM_IOS,
		PLATFORM_ANDROID;
		
		/**
		 * Overloads the generated valueOf(String) by treating the int as an ordinal: 0 gives
		 * PLATFORM_UNKNOWN and 3 gives PLATFORM_ANDROID, while -1 or 4 fall back to
		 * PLATFORM_UNKNOWN instead of throwing.
		 */
		public static PlatformId valueOf(int id) {
			PlatformId[] ids = PlatformId.values();
			if (id >= 0 && id < ids.length) {
				return ids[id];
			}
			return PLATFORM_UNKNOWN;
		}
		
		public static PlatformId getAndroidId() {
			return PLATFORM_ANDROID;
		}
	}
	/**
	 * Recomputed on every call; debug mode always returns Locale.TAIWAN whatever the package, and
	 * both English packages map to Locale.US.
	 */
	public static Locale getLocale(Context context) {
		Locale locale;
		if(Trace.isDebug()){
			locale = Locale.TAIWAN;
			Log.v("test", "語系:您進入測試語系");
		} else {
			String packageName = context.getPackageName();
			if (context.getString(R.string.package_name_tw).equals(packageName)) {
				locale = Locale.TAIWAN;
				Log.v("test", "語系:您進入中語系");
			} else if (context.getString(R.string.package_name_ja).equals(packageName)) {
				locale = Locale.JAPAN;
				Log.v("test", "語系:您進入日語系");
			} else if (context.getString(R.string.package_name_en).equals(packageName)) {
				locale = Locale.US;
				Log.v("test", "語系:您進入英語系");
			} else if (context.getString(R.string.package_name_en_au).equals(packageName)) {
				locale = Locale.US;
				Log.v("test", "語系:您進入英語系");
			} else {
				throw new IllegalStateException("invalid package name.");
			}	
		}
		return locale;
	}
	/**
	 * Returns "JPY" for every context; the argument is not read.
	 */
	public static String getISO(Context context){
		return "JPY";
		
	}
}
