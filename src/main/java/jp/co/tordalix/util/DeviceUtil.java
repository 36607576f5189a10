/*
 * Reads three device identifiers: the telephony device id, the Wi-Fi MAC address and the
 * ANDROID_ID setting. Each method catches every exception, logs it at debug level and returns "".
 * A missing service or a null value also becomes "", so callers cannot tell a denied permission
 * from an absent value.
 */
package jp.co.tordalix.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 端末識別情報の取得。権限がない・値がない場合は例外を投げず "" を返す。
 */
public class DeviceUtil {

	@SuppressWarnings("deprecation")
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return "";
			}
			return emptyIfNull(tm.getDeviceId());
		} catch (Exception e) {
			// SecurityException without READ_PHONE_STATE, or no telephony on this device
			Trace.log(Log.DEBUG, "getImei: " + e);
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	public static String getMacAddress(Context context) {
		try {
			// The Wi-Fi service is requested through the application context.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null) {
				return "";
			}
			WifiInfo info = wm.getConnectionInfo();
			// getConnectionInfo may return null; that case is mapped to "" before the address is
			// read.
			return info == null ? "" : emptyIfNull(info.getMacAddress());
		} catch (Exception e) {
			// SecurityException without ACCESS_WIFI_STATE
			Trace.log(Log.DEBUG, "getMacAddress: " + e);
			return "";
		}
	}

	public static String getAndroidId(Context context) {
		try {
			return emptyIfNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			Trace.log(Log.DEBUG, "getAndroidId: " + e);
			return "";
		}
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}
}
