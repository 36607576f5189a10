/*
 * Tells the GCM library which intent service handles its messages, reading that class name from a
 * string resource.
 */
package jp.co.evbelio.wol.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.renvirio.wolnew.R;

public class BladeGCMBroadcastReceiver  extends GCMBroadcastReceiver {
	

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		  return context.getString(R.string.broadcast_receiver);
	}

}
