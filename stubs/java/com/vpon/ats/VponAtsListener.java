package com.vpon.ats;

/** Stand-in for the Vpon ATS install-tracking SDK's result listener. */
public interface VponAtsListener {
	void onVponAtsWarning(String warningMessage);

	void onVponAtsSuccess(String successMessage);

	void onVponAtsFail(String errorMessage);
}
