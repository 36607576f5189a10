/*
 * Schedules weekly one-shot alarms that make BladeNotificationReceiver post reminders. A worker
 * thread started from onCreate first cancels every alarm recorded by the last run. It then walks
 * five profile bits and, for each weekday ticked in an enabled profile, sets an alarm at the next
 * matching day and time. Each alarm time is recorded under keys "0", "1", ... with the count under
 * its own key, so the next run can rebuild matching intents and cancel them; then the service
 * stops itself.
 */
package jp.co.evbelio.wol.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.renvirio.wolnew.R;

import java.util.Calendar;

import jp.co.tordalix.util.Trace;

public class BladeNotificationService extends Service {

	public static final int NOTICE_DATA1_ON = (1 << 0);
	public static final int NOTICE_DATA2_ON = (1 << 1);
	public static final int NOTICE_DATA3_ON = (1 << 2);
	public static final int NOTICE_DATA4_ON = (1 << 3);
	public static final int NOTICE_DATA5_ON = (1 << 4);

	/**
	 * Bit i stands for the Calendar.DAY_OF_WEEK value i + 1, so Sunday is bit 0, matching
	 * Calendar.SUNDAY == 1.
	 */
	public static final int WEEKLY_SUNDAY = (1 << 0);
	public static final int WEEKLY_MONDAY = (1 << 1);
	public static final int WEEKLY_TUESDAY = (1 << 2);
	public static final int WEEKLY_WEDNESDAY = (1 << 3);
	public static final int WEEKLY_THURSDAY = (1 << 4);
	public static final int WEEKLY_FRIDAY = (1 << 5);
	public static final int WEEKLY_SATURDAY = (1 << 6);

	public static final int ALARM_LOOPCOUNT = 5;
	public static final String NOTIFICATION_ACTION = "com.wol.action.BLADE_NOTIFICATION_RECEIVER";

	private SharedPreferences pref_Alarm;
	private SharedPreferences.Editor pref_AlarmEditer;
	/**
	 * Count of alarms recorded in this run, and also the next index key under which
	 * settingWakeupWeekly stores an alarm time.
	 */
	private long mSettingAlarm = 0;

	@Override
	public void onCreate() {
		// The work runs off the main thread. Because it starts from onCreate, a startService while
		// an instance is still alive does not start another pass.
		Thread worker = new Thread(null, mWorkerTask, "BladeNotificationService");
		worker.start();
	}

	@Override
	public void onDestroy() {

	}

	Runnable mWorkerTask = new Runnable() {

		@Override
		public void run() {
			String data_name_key = "";
			mSettingAlarm = 0;
			Trace.log(Log.INFO, "setRepeating_start");
			// Must come first: it cancels the last run's alarms and clears their records, which
			// the loop then rebuilds from index 0.
			settingWakeupClean();

			SharedPreferences pref_mgr = BladeNotificationService.this
					.getSharedPreferences(BladeNotificationService.this
							.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
			int switchflag = pref_mgr.getInt(
					BladeNotificationService.this
							.getString(R.string.pref_notice_data_num), 0);

			for (int i = 0; i < ALARM_LOOPCOUNT; i++) {
				// << binds tighter than &, so this tests bit i. For example, flag 5 (binary 101)
				// enables profiles 1 and 3.
				if ((1 << i & switchflag) == (1 << i)) {
					// Picks the name of profile i's own preference file, which holds its weekday
					// mask, time, title and message.
					switch (i) {
					case 0:

						data_name_key = pref_mgr
								.getString(
										BladeNotificationService.this
												.getString(R.string.pref_notification_key1),
										"");
						break;
					case 1:

						data_name_key = pref_mgr
								.getString(
										BladeNotificationService.this
												.getString(R.string.pref_notification_key2),
										"");
						break;
					case 2:

						data_name_key = pref_mgr
								.getString(
										BladeNotificationService.this
												.getString(R.string.pref_notification_key3),
										"");
						break;
					case 3:

						data_name_key = pref_mgr
								.getString(
										BladeNotificationService.this
												.getString(R.string.pref_notification_key4),
										"");
						break;
					case 4:

						data_name_key = pref_mgr
								.getString(
										BladeNotificationService.this
												.getString(R.string.pref_notification_key5),
										"");
						break;
					}

					Trace.log(Log.DEBUG, "data_name_key : " + data_name_key);

					SharedPreferences pref_list = BladeNotificationService.this
							.getSharedPreferences(data_name_key, Context.MODE_PRIVATE);
					settingWakeupWeekly(pref_list);

				}

			}
			pref_Alarm = BladeNotificationService.this.getSharedPreferences(
					BladeNotificationService.this
							.getString(R.string.pref_notification), Context.MODE_PRIVATE);
			pref_AlarmEditer = pref_Alarm.edit();
			// Saves the final count so that the next run's settingWakeupClean knows how many
			// indexed times to cancel.
			pref_AlarmEditer.putLong(BladeNotificationService.this
					.getString(R.string.pref_notice_setting_num_key),
					mSettingAlarm);
			pref_AlarmEditer.commit();
			BladeNotificationService.this.stopSelf();
			Trace.log(Log.DEBUG, "BladeNotificationService Stop");
		}

	};

	/**
	 * Adds no transactions of its own; every call goes to the base Binder.
	 */
	private final IBinder mBinder = new Binder() {

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private int settingWakeupWeekly(SharedPreferences pref) {
		int weekly_data = pref.getInt(getString(R.string.pref_notice_weekly_key),
				0);

		pref_Alarm = getSharedPreferences(
				getString(R.string.pref_notification), Context.MODE_PRIVATE);
		pref_AlarmEditer = pref_Alarm.edit();

		Trace.log(Log.DEBUG, "settingWakeupWeekly data: " + weekly_data);

		// Example: a mask of 34 (binary 100010) sets bits 1 and 5, so alarms go on Monday (2) and
		// Friday (6) and are stored under the next two indexes.
		for (int i = 0; i < 7; i++) {
			if (((1 << i) & weekly_data) != 0) {
				long ret = settingWakeupDay(pref, i + 1);
				Trace.log(Log.DEBUG, "i: " + i + "count:  ");
				pref_AlarmEditer.putString(Long.toString(mSettingAlarm),
						Long.toString(ret));
				mSettingAlarm++;
			}
		}

		pref_AlarmEditer.commit();

		return 0;
	}

	/**
	 * Returns the alarm time in epoch milliseconds. week is a Calendar.DAY_OF_WEEK value from 1
	 * (Sunday) to 7.
	 */
	private long settingWakeupDay(SharedPreferences pref, int week) {

		String title = pref.getString(getString(R.string.pref_notice_title_key), "");
		String message = pref.getString(getString(R.string.pref_notice_message_key),
				"");

		int hour = pref.getInt(getString(R.string.pref_notice_hour_key), 0);
		int minute = pref.getInt(getString(R.string.pref_notice_minue_key), 0);
		Trace.log(Log.DEBUG, "settingWakeupDay: " + week);
		Calendar calendar = Calendar.getInstance();

		String[] dayNames = new String[] { "SUN", "MON", "TUS", "WED", "THU", "FRI",
				"SAT" };

		int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
		int prehour = calendar.get(Calendar.HOUR_OF_DAY);
		int preminute = calendar.get(Calendar.MINUTE);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Weekeday is Before Alarm
		if (dayofweek < week) {
			calendar.add(Calendar.DAY_OF_MONTH, week - dayofweek);
		}
		// Weekeday is After Alarm
		else if (dayofweek > week) {
			calendar.add(Calendar.DAY_OF_MONTH, week - dayofweek + 7);
		}
		// Weekday is Alarm Day
		else {
			// Alarm hour has already passed
			if (prehour > hour) {
				calendar.add(Calendar.DAY_OF_MONTH, 7);
			}
			// Hour is equal to Alarm
			else if (prehour == hour) {
				// Alarm minute has already passed
				if (preminute > minute)
					calendar.add(Calendar.DAY_OF_MONTH, 7);
			}
		}
		// The date is chosen first, then the time of day is put on it with seconds zeroed.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		Trace.log(Log.DEBUG, "Set " + hour + ":" + minute + " "
				+ dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]);

		long currentTimeMillis = calendar.getTimeInMillis();

		Intent intent = new Intent(BladeNotificationService.this,
				BladeNotificationReceiver.class);
		// Using the time as the MIME type makes each alarm's intent differ under intent matching,
		// so each alarm gets its own PendingIntent instead of replacing another.
		// settingWakeupClean rebuilds the same type to cancel it.
		intent.setType(Long.toString(currentTimeMillis));
		Trace.log(Log.DEBUG, "millisec" + Long.toString(currentTimeMillis));
		intent.setAction(NOTIFICATION_ACTION);

		intent.putExtra(getString(R.string.notification_title), title);
		intent.putExtra(getString(R.string.notification_message), message);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		
        SharedPreferences settings = getSharedPreferences("repeatNotificationSetting", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	// The key is the first nine digits of the time, so for a 13-digit millisecond value all
    	// times in one 10,000 ms block share a key, and only the first of them sets an alarm. The
    	// time is still returned and recorded either way.
    	boolean flagAlarmManager = settings.getBoolean(String.valueOf(currentTimeMillis).substring(0, 9), false);
    	
    	// set the alarm only if none has been set yet for this time
    	if(flagAlarmManager == false){
    		editor.putBoolean(String.valueOf(currentTimeMillis).substring(0, 9), true);
    		editor.commit();
    		alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeMillis,
    				pendingIntent);
    	}
		
		return currentTimeMillis;
	}

	private int settingWakeupClean() {

		pref_Alarm = getSharedPreferences(
				getString(R.string.pref_notification), Context.MODE_PRIVATE);
		pref_AlarmEditer = pref_Alarm.edit();

		mSettingAlarm = pref_Alarm.getLong(
				getString(R.string.pref_notice_setting_num_key), 0);
		Trace.log(Log.DEBUG, "settingWakeupClean: " + mSettingAlarm);

		// Each recorded time rebuilds an intent with the same class, action and type as the
		// scheduled one, which is what AlarmManager.cancel matches on; extras play no part in the
		// match.
		for (int i = 0; i < mSettingAlarm; i++) {
			String alermTime = pref_Alarm.getString(Integer.toString(i), "");
			Trace.log(Log.DEBUG, "alarmTime: " + i + ":" + alermTime);

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

			Intent intent = new Intent(BladeNotificationService.this,
					BladeNotificationReceiver.class);
			intent.setType(alermTime);
			intent.setAction(NOTIFICATION_ACTION);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.cancel(pendingIntent);
		}

		// Clears every indexed time and the count, so settingWakeupWeekly starts over at index 0.
		pref_AlarmEditer.clear().commit();
		// The alarms are cancelled, so none of their times counts as set any more.
		getSharedPreferences("repeatNotificationSetting", Context.MODE_PRIVATE).edit().clear().commit();

		mSettingAlarm = 0;

		return 0;
	}
}
