// Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging). Google's push server
// does not exist here: registration completes locally, with an id made from the sender ids and the
// device, handed to the app's GCM intent service as a REGISTRATION intent. No network.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The id kept by the intent service after registration, "" until registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	/** Registers with the given senders; the app's GCM intent service gets the REGISTRATION intent. */
	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		for (String id : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(id);
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = senders + "/" + context.getPackageName() + "/" + device;
		String regId = "local-" + UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8")));
		startIntentService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Unregisters; the app's GCM intent service gets an "unregistered" REGISTRATION intent. */
	public static void unregister(Context context) {
		startIntentService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static void startIntentService(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), intentServiceClassName(context));
		context.startService(intent);
	}

	/** The service named by the app's GCMBroadcastReceiver, or the default name when it has none. */
	private static String intentServiceClassName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					Class<?> c = Class.forName(receiver.name, false, context.getClassLoader());
					if (GCMBroadcastReceiver.class.isAssignableFrom(c)) {
						return ((GCMBroadcastReceiver) c.newInstance()).getGCMIntentServiceClassName(context);
					}
				}
			}
		} catch (Exception e) {
			// fall through to the default name
		}
		return GCMBroadcastReceiver.defaultIntentServiceClassName(context);
	}
}
