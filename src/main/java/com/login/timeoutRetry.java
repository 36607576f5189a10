/*
 * Dialog button listener for a timed-out page load. It reloads Login9388.reloadURL in
 * Login9388.myBrowser when the checked status is below 400 and either network flag is set.
 */
package com.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.renvirio.wolnew.R;

/**
 * timeout時再嘗試執行動作定義的class
 * 
 */
class timeoutRetry implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.v("test","目前請求連線為: "+Login9388.reloadURL);
		// For example, status 200 on Wi-Fi reloads the page. A 404, or having no network, shows
		// the same non-cancellable dialog again: its retry button repeats this check and its
		// cancel button finishes the activity.
		if(Login9388.getRespStatus(Login9388.reloadURL) < 400 && (Login9388.isMobile || Login9388.isWifi))Login9388.myBrowser.loadUrl(Login9388.reloadURL);
		else{
			AlertDialog.Builder timeoutAlert = new AlertDialog.Builder(MainActivity.mainContext);
			timeoutAlert.setTitle(R.string.timeoutTitle);		
			timeoutAlert.setMessage(R.string.timeoutMessage);
			timeoutAlert.setNeutralButton(R.string.timeoutRetryButton, new timeoutRetry());
			timeoutAlert.setNegativeButton(R.string.timeoutCancelButton, new timeoutCancel());
			timeoutAlert.create();
			timeoutAlert.setCancelable(false);
			timeoutAlert.show();
		}
	}
}
