package com.kuadcpa;

import android.app.Activity;

/** Stand-in for the KuAD CPA install-tracking SDK: tracks nothing. */
public class KuADCPA {
	public static void initialize(Activity activity, String appKey, String secretKey) {
	}

	public static void startTracking() {
	}
}
