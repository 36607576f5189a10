package com.vpon.ats;

import android.app.Activity;

/** Stand-in for the Vpon ATS install-tracking SDK: tracks nothing and reports nothing. */
public class VponAts {
	public VponAts(Activity activity, String key, VponAtsListener listener) {
	}

	public void tracker() {
	}
}
