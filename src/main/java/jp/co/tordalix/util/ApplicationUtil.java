/*
 * Answers package questions through PackageManager: whether a named package is installed, and this
 * app's own version code and version name. A missing package is detected by catching
 * NameNotFoundException.
 */
package jp.co.tordalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class ApplicationUtil {
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pkMgr = context.getPackageManager();
		try {
			pkMgr.getApplicationInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A failed lookup returns Integer.MIN_VALUE, which lets callers tell a failure apart from a
	 * normal version code.
	 */
	public static int getAppVersionCode(Context context) {
		PackageManager pkMgr = context.getPackageManager();
		int appVer = Integer.MIN_VALUE;
		try {
			PackageInfo pkInfo =
			    pkMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_INSTRUMENTATION);
			appVer = pkInfo.versionCode;
		} catch (NameNotFoundException e) {
		}
		return appVer;
	}

	/**
	 * get application version name
	 */
	public static String getAppVersionName(Context context) {
		// In staging mode, a non-empty "repo" value in the "debug" preferences takes the place of
		// the manifest version name. Otherwise the manifest name is used, and a failed lookup
		// returns null.
		String strVer="";
		
		if(Trace.isStaging()){
			//リリース検証版
			SharedPreferences pref = context.getSharedPreferences("debug", Context.MODE_PRIVATE);
			strVer = pref.getString("repo", "");
		}
		
		PackageManager pkMgr = context.getPackageManager();
		try {
			PackageInfo pkInfo = pkMgr.getPackageInfo(context.getPackageName(), 0);
			if(Trace.isStaging()){
				//リリース検証版
				if("".equals(strVer)){
					strVer=pkInfo.versionName;
				}
			}else{
				strVer=pkInfo.versionName;
			}
			
		} catch (NameNotFoundException e) {
			strVer =null;
		}
		return strVer;
	}
	
}
