/*
 * Supplies an identifier for the device, DES text encryption for the login record files, SHA-1 hex
 * hashing and the device's IPv4 address. getDeviceId prefers the system's ANDROID_ID and otherwise
 * falls back to a random UUID kept in the "device" preferences, so one install keeps one id across
 * runs. encryptDES and decryptDES share their cipher setup in des, so a text only decrypts with
 * the same key string it was encrypted with.
 */
package com.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jp.co.tordalix.util.StringUtils;

/**
 * 端末情報と登入紀錄的加解密
 * The device id is the account of a device login; the DES helpers encrypt the login record files
 * as Base64 text (no line breaks), so a file written with getBytes() and read back with trim()
 * decrypts unchanged.
 */
public class Device {
	private final Context context;

	public Device(Context context) {
		this.context = context;
	}

	// ANDROID_ID, or where the device has none, an id made once for this install and kept.
	public String getDeviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty ANDROID_ID both count as missing and lead to the stored id.
		if (id != null && id.length() > 0) return id;
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, so any later call finds the stored id and never
			// makes a second UUID.
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static String encryptDES(String text, String key) throws Exception {
		// The text becomes UTF-8 bytes before encryption; decryptDES undoes the steps in reverse
		// order: Base64 decode, decrypt, then UTF-8 decode.
		return Base64.encodeToString(des(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decryptDES(String text, String key) throws Exception {
		return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
	}

	// DES takes the first 8 bytes of the key.
	private static Cipher des(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// PKCS5 padding fills each text to whole 8-byte blocks, so a 5-byte text encrypts to 8
		// bytes, which is 12 Base64 characters. A key of fewer than 8 bytes makes DESKeySpec
		// throw, and callers get that as the declared Exception.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}

	// Lowercase hex SHA-1 (the uid_sha1 handed to the game).
	public static String sha1(String text) {
		try {
			return StringUtils.sha1(text);
		} catch (NoSuchAlgorithmException e) {
			// The checked exception becomes an unchecked one, so callers such as Google.login need
			// no handler of their own.
			throw new IllegalStateException(e);
		}
	}

	// The first non-loopback IPv4 address of the device, "" without one.
	public static String getIPAddress(Context context) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// An address of 4 bytes is IPv4 (IPv6 has 16). The order the system lists
					// interfaces in decides which address wins.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			// Any exception while listing ends the search and falls through to the empty result.
			Log.v("test", "getIPAddress: " + e);
		}
		return "";
	}
}
