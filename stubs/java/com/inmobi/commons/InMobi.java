package com.inmobi.commons;

import android.app.Activity;

/** Stand-in for the InMobi ad SDK's start-up: tracks nothing. */
public class InMobi {
	public static void initialize(Activity activity, String appId) {
	}
}
