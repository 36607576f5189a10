/*
 * Both arguments are ignored; the SDK's activateApp logs an app activation event.
 */
package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's app-event logger: tracks nothing. */
public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
	}
}
