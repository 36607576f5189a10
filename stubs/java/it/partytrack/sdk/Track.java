package it.partytrack.sdk;

import android.app.Activity;

/** Stand-in for the Partytrack install-tracking SDK: tracks nothing. */
public class Track {
	public static void start(Activity activity, int appId, String appKey) {
	}
}
