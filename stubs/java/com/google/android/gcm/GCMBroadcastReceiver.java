// Stand-in for the GCM client library's GCMBroadcastReceiver (Google Cloud Messaging): hands every
// GCM intent it receives (action and extras) to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	/** Name of the intent service class; by default the app package + ".GCMIntentService". */
	protected String getGCMIntentServiceClassName(Context context) {
		return defaultIntentServiceClassName(context);
	}

	static String defaultIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
