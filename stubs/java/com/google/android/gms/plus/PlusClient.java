package com.google.android.gms.plus;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for Google's sign-in client (Google Play services). No network and no Google account:
 * connect() signs in at once with an account id computed from the device, a 21-digit number from
 * SHA-1("google:" + ANDROID_ID, or the build fingerprint where the device has no ANDROID_ID).
 */
public class PlusClient {
	private final Context mContext;
	private String mAccountId;

	public PlusClient(Context context) {
		mContext = context;
	}

	public void connect() {
		try {
			String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (device == null || device.length() == 0) device = Build.FINGERPRINT;
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(("google:" + device).getBytes("UTF-8"));
			mAccountId = new BigInteger(1, digest).toString().substring(0, 21);
		} catch (Exception e) {
			mAccountId = null;
		}
	}

	public boolean isConnected() {
		return mAccountId != null;
	}

	public String getAccountId() {
		return mAccountId;
	}
}
