/*
 * Fetches notification settings in the background and schedules local alarms from them. An
 * instance runs once with the request URL as its first argument. doInBackground posts to that URL,
 * decrypts the response with RC4 using the shared key from RsaKeyManager, and saves the decoded
 * text. For each entry that has a message and a nonzero interval, it registers an alarm that
 * broadcasts to BladeNotificationReceiver. It returns 0 on success and null on any failure, and
 * onPostExecute turns that into the matching NotificationListener callback on the UI thread.
 */
package jp.co.evbelio.wol.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvirio.wolnew.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.gcm.BladeNotificationReceiver;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.evbelio.wol.util.RC4;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知処理クラス
 *
 */
public class Notification extends AsyncTask<String, Integer, Integer> {
    /**
     * Used to build the API client and to create intents, alarms and preferences; if it is null,
     * doInBackground fails at once.
     */
    private Context mContext;
    private NotificationListener mListener;
    /**
     * Set from the first argument in doInBackground, so it stays null until the task runs.
     */
    private String mRequestUrl;

    /**
     * コンストラクタ
     *
     * @param context
     * @param listener
     */
    public Notification(Context context, NotificationListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * 通知設定
     *
     *
     * @param triggerTime
     * @param msg
     */
    private void registNotification(long triggerTime, String msg) {
        // 通知受け取り設定
        Intent intent = new Intent(mContext, BladeNotificationReceiver.class);
        // The message doubles as the MIME type, so intents for different messages are not equal
        // under Intent.filterEquals, which ignores extras. With request code 0 and
        // FLAG_UPDATE_CURRENT, two entries with the same message text share one PendingIntent, and
        // the later alarm replaces the earlier one.
        intent.setType(msg);
        // アクションを設定
        intent.setAction("com.wol.action.BLADE_NOTIFICATION_RECEIVER");
        // タイトルメッセージを付加
        intent.putExtra(mContext.getString(R.string.notification_title),
                mContext.getString(com.lorreto.R.string.app_name));
        intent.putExtra(mContext.getString(R.string.notification_message), msg);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads triggerTime as wall-clock milliseconds and wakes the device when the
        // alarm fires.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    @Override
    protected Integer doInBackground(String... uri) {
        byte[] contents = null;
        BladeApiClient httpApi = null;

        try {
            mRequestUrl = uri[0];

            if (mContext == null || mRequestUrl == null) {
                return null;
            }

            httpApi = new BladeApiClient(mContext);
            HttpResponse httpResponse = httpApi.post(mRequestUrl, null);

            if (httpResponse == null) {
                return null;
            }

            try {
                contents = EntityUtils.toByteArray(httpResponse.getEntity());
                byte[] rc4Data = RC4.decrypt(contents, RsaKeyManager
                        .getInstance().getSharedKey());
                String data = new String(rc4Data, "UTF-8");

                // An empty JSON array means there is nothing to schedule, and it is reported as
                // failure; a non-empty array would instead fail below in the JSONObject
                // constructor.
                if (data == null || "[]".equals(data)) {
                    return null;
                }

                // 通知データを保存しておく
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();
                // The text is stored before parsing, so it is kept even if the JSON later proves
                // malformed.
                editor.putString("blade_notification", data);
                editor.commit();

                // JSONオブジェクトを解析
                JSONObject jsonObj = new JSONObject(data);

                for (Iterator<String> it = jsonObj.keys(); it.hasNext();) {
                    String key = it.next();
                    // Only values that are objects are read; other top-level values are skipped.
                    if (jsonObj.get(key) instanceof JSONObject) {
                        JSONObject notificationObj = jsonObj
                                .getJSONObject(key);
                        // 通知メッセージ
                        String message = null;
                        if (!notificationObj.isNull("message")) {
                            message = notificationObj.getString("message");
                        }
                        // 通知インターバル
                        int interval = 0;
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either leaves the default. A non-numeric interval throws JSONException,
                        // which fails the whole task while alarms already registered for earlier
                        // keys stay set.
                        if (!notificationObj.isNull("interval")) {
                            interval = notificationObj.getInt("interval");
                        }

                        if (message != null && interval != 0) {
                            // 現在時間を取得
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());

                            // The interval is in seconds: a value of 3600 puts the alarm one hour
                            // from now.
                            calendar.add(Calendar.SECOND, interval);

                            // 通知設定
                            registNotification(calendar.getTimeInMillis(), message);
                        }
                    }
                }
            } catch (BladeCryptoException e) {
                Trace.log(Log.ERROR, "", e);
                return null;
            } catch (JSONException e) {
                Trace.log(Log.ERROR, "", e);
                return null;
            }
        } catch (BladeApiException e) {
            // API and I/O errors return null without logging.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every exit, including the early returns; httpApi is still null if the task
            // stopped before creating it.
            if (httpApi != null) {
                httpApi.shutdownHttpAPI();
            }
        }

        // onPostExecute only checks null against non-null, and 0 marks success.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == null) {
            if (mListener != null) {
                mListener.onNotificationFail();
            }
        } else {
            if (mListener != null) {
                mListener.onNotificationSuccess();
            }
        }
    }

}
