/*
 * A session is opened only when hashing succeeds; nothing closes it, and no status callback ever
 * runs, unlike the SDK's Session.
 */
package com.facebook;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for the Facebook SDK's login session. No network and no Facebook account: opening a
 * session logs in at once as a user whose id is computed from the device, a 15-digit number from
 * SHA-1("facebook:" + ANDROID_ID, or the build fingerprint where the device has no ANDROID_ID).
 */
public class Session {
	private String mUserId;

	public static Session openActiveSession(Context context) {
		Session session = new Session();
		try {
			String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (device == null || device.length() == 0) device = Build.FINGERPRINT;
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(("facebook:" + device).getBytes("UTF-8"));
			session.mUserId = new BigInteger(1, digest).toString().substring(0, 15);
		} catch (Exception e) {
			session.mUserId = null;
		}
		return session;
	}

	public boolean isOpened() {
		return mUserId != null;
	}

	public String getUserId() {
		return mUserId;
	}
}
