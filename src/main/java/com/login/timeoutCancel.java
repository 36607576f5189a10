/*
 * Dialog button listener that finishes the activity held in MainActivity.mainContext, closing the
 * login screen.
 */
package com.login;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * timeout時取消執行動作定義的class
 * 
 */
class timeoutCancel implements DialogInterface.OnClickListener{

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((Activity)MainActivity.mainContext).finish();
		
	}
}
