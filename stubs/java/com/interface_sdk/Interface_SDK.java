package com.interface_sdk;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stand-in for the game platform's login and payment SDK (Interface_SDK). No network: every answer
 * is computed from the call.
 *
 * Accounts and keys:
 * - uid of the account opened for a device or provider account id ID: the first 8 hex digits of
 *   SHA-1(ID), read as a decimal number.
 * - key of uid UID: the first 16 hex digits of SHA-1("key:" + UID). The platform's login page hands
 *   out its "key4" by the same rule.
 *
 * Answers are JSON texts: connect gives {"Code","uid","key4","bind_type"}, payConnect {"Code","orderid"},
 * checkBuy {"check_buy","payment_url"}. Codes: "1" ok, "-2" wrong uid/key, "-86" item not found.
 */
public class Interface_SDK {

	public String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// Without a key: opens the account of the id given as uid. With a key: logs uid in when the key is uid's.
	public String connect(Context context, boolean isTest, String uid, String key, String userfrom, String adId,
			String game, String version, String sid, String type, String secret, int timeoutMs) {
		try {
			JSONObject answer = new JSONObject();
			if (key == null || key.length() == 0) {
				if (uid == null || uid.length() == 0) return answer.put("Code", "-2").toString();
				uid = String.valueOf(Long.parseLong(sha1(uid).substring(0, 8), 16));
			} else if (!key.equals(keyOf(uid))) {
				return answer.put("Code", "-2").toString();
			}
			return answer.put("Code", "1").put("uid", uid).put("key4", keyOf(uid)).put("bind_type", "0").toString();
		} catch (Exception e) {
			return "error";
		}
	}

	// "1" when the purchase JSON names productId, "-86" otherwise.
	public String payConnect(Context context, boolean isTest, String uid, String sid, String game, String version,
			String cpOrderId, String purchaseJson, String signature, String payKey, int timeoutMs, String productId) {
		String product = field(purchaseJson, "productId");
		String code = product.length() > 0 && product.equals(productId) ? "1" : "-86";
		try {
			return new JSONObject().put("Code", code).put("orderid", cpOrderId).toString();
		} catch (Exception e) {
			return "error";
		}
	}

	// The platform's own payment page is offered to any account.
	public String checkBuy(boolean isTest, String uid, String game, String sid, String netType, String version,
			String key, int timeoutMs) {
		try {
			boolean open = uid != null && uid.length() > 0;
			return new JSONObject().put("check_buy", open ? "1" : "0")
					.put("payment_url", open ? "https://connect.login-portal.example/app/payment.php?game=" + game + "&sid=" + sid + "&uid=" + uid : "")
					.toString();
		} catch (Exception e) {
			return "error";
		}
	}

	public String getCode(String json) { return field(json, "Code"); }

	public String getUid(String json) { return field(json, "uid"); }

	public String getKey(String json) { return field(json, "key4"); }

	public String getBind_type(String json) { return field(json, "bind_type"); }

	// The store's order id in a purchase JSON.
	public String getAppsorderid(String json) { return field(json, "orderId"); }

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name, "");
		} catch (Exception e) {
			return "";
		}
	}

	private static String keyOf(String uid) throws Exception {
		return sha1("key:" + uid).substring(0, 16);
	}

	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
