/*
 * Receives GCM push messages and, unless the user has turned push notifications off in the app's
 * preferences, posts a status-bar notification that opens BladeActivity when tapped. Registration,
 * unregistration and errors are only logged.
 */
package jp.co.evbelio.wol.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.lorreto.R;

import jp.co.evbelio.wol.activities.BladeActivity;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService()
    {
        super(SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Log.w("onRegistered: ", registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.w("onUnregistratered: ", registrationId);
    }

    @Override
    protected void onError(Context context, String errorId)
    {
    	Log.w("onError: ", errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	// プッシュ通知の設定条件を適用
    	if (!isNotificationEnabled(context)) return;

    	// The title is always the app name; the message and ticker come from the payload extras
    	// and are null if the sender left them out.
    	String title = context.getString(R.string.app_name);
        String message = intent.getStringExtra("message");
        String ticker = intent.getStringExtra("ticker");

        Intent i = new Intent(context , BladeActivity.class);
        // Request code 0 with no flags means every message shares one pending intent, and it
        // always starts BladeActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

        Bitmap largeRawIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ob);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker(ticker);
        builder.setSmallIcon(R.drawable.ob);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(largeRawIcon);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The id is fixed at 1, so each new message replaces the previous notification instead of
        // adding another.
        manager.notify(1, builder.build());
    }

    /**
     * Reads the push switch from the app's private preferences; a key that was never written
     * defaults to true, so notifications are shown.
     */
    private boolean isNotificationEnabled(Context context) {
    	String appName = context.getString(com.renvirio.wolnew.R.string.prefs_app_name);
    	String notiKey = context.getString(com.renvirio.wolnew.R.string.prefs_option_push_notification_key);

    	SharedPreferences preferences = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
    	return preferences.getBoolean(notiKey, true);
	}
}
