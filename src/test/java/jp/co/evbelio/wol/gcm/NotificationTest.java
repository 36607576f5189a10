/*
 * Checks notification scheduling against Robolectric's alarm and notification managers. Alarms the
 * game sets are read from the AlarmManager shadow and fired with fireAlarm, and the resulting
 * notifications are read from the NotificationManager shadow. Robolectric does not run services
 * the game starts, so startedService pulls their start intents from the application and the test
 * builds and runs them itself. Times are compared in this device's zone, with gmtToLocal turning
 * the server's GMT schedule into local hours and minutes.
 */
package jp.co.evbelio.wol.gcm;

import static jp.co.evbelio.wol.stub.GameServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renvirio.wolnew.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.evbelio.wol.GameHarness;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.stub.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications: the page's alarm, the weekly guild-battle alarms, the server's list, push messages and boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * The application context the game also uses, so its system services are the ones the game
	 * scheduled on.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void pageAlarmReplacesTheLastOneAndShowsOnlyWithPushOn() throws Exception {
		try (GameHarness h = GameHarness.start()) {
			// This first alarm is then replaced by the second, so only one alarm remains.
			h.call("jsNotificationSet", "{\"date\":1,\"hour\":9,\"minute\":30,\"title\":\"Old\",\"message\":\"Old\"}", "");
			h.call("jsNotificationSet", "{\"date\":2,\"hour\":21,\"minute\":5,\"title\":\"Raid\",\"message\":\"The raid opens.\"}", "set");
			assertEquals("{\"result\":\"Success\"}", answer(h.lastUrl(), "set"));
			List<ScheduledAlarm> alarms = alarms();
			assertEquals(1, alarms.size());
			// date counts days from today: date 2 expects the day of year two days ahead, at 21:05
			// local time.
			Calendar expected = Calendar.getInstance();
			expected.add(Calendar.DAY_OF_MONTH, 2);
			Calendar at = local(alarms.get(0).triggerAtTime);
			assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
			assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(5, at.get(Calendar.MINUTE));

			// The alarm fires: the page's title and message are shown, opening the game.
			fire(alarms.get(0));
			// Id 1 is the notification the fired alarm shows.
			Notification n = notifications().getNotification(1);
			assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("The raid opens.", n.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(BladeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

			// With the push switch off it shows nothing.
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			setPush(false);
			// Sent straight through its PendingIntent, since the alarm has already been fired
			// once.
			alarms.get(0).operation.send();
			h.idle();
			assertEquals(0, notifications().size());
		}
	}

	@Test
	public void serverSchedulesBecomeWeeklyAlarmsAndTheServerListIsRegistered() throws Exception {
		GameServer s = GameServer.start();
		// Two battles at one time make one profile with two days; another time makes a second profile.
		s.guildBattleSchedule = obj("game1", obj("hh", 12, "mm", 0, "weekday", "sat", "message", "Battle"),
				"game2", obj("hh", 12, "mm", 0, "weekday", "wed", "message", "Battle"),
				"game3", obj("hh", 20, "mm", 30, "weekday", "sun", "message", "Night battle"));
		try (GameHarness h = new GameHarness(s, true)) {
			// The game started the service after certify; the system runs it.
			final BladeNotificationService service = Robolectric
					.buildService(BladeNotificationService.class, startedService(BladeNotificationService.class)).create().get();
			h.waitFor(() -> shadowOf(service).isStoppedBySelf());
			TreeSet<String> got = new TreeSet<String>();
			long now = System.currentTimeMillis();
			for (ScheduledAlarm alarm : alarms()) {
				Calendar at = local(alarm.triggerAtTime);
				// Each alarm must fall within the next week, allowing a minute before now.
				assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + 7 * 24 * 3600 * 1000L);
				// Day, hour:minute and message make an order-free key; minutes print without a
				// leading zero, e.g. 20:30 but 12:0, the same format gmtToLocal gives.
				got.add(at.get(Calendar.DAY_OF_WEEK) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + " "
						+ shadowOf(alarm.operation).getSavedIntent().getStringExtra(app.getString(R.string.notification_message)));
			}
			TreeSet<String> want = new TreeSet<String>();
			// Three alarms are expected, one per weekday, although Saturday and Wednesday share a
			// time.
			want.add(Calendar.SATURDAY + " " + gmtToLocal(12, 0) + " Battle");
			want.add(Calendar.WEDNESDAY + " " + gmtToLocal(12, 0) + " Battle");
			want.add(Calendar.SUNDAY + " " + gmtToLocal(20, 30) + " Night battle");
			assertEquals(want, got);
			// The next start runs the service again: the week's alarms are set anew, not lost.
			final BladeNotificationService again = Robolectric
					.buildService(BladeNotificationService.class, startedService(BladeNotificationService.class)).create().get();
			h.waitFor(() -> shadowOf(again).isStoppedBySelf());
			// Running the service again leaves three alarms, not six, so it replaces the week's
			// earlier ones.
			assertEquals(3, alarms().size());

			// The player leaves the game: the server's notification list, one alarm per entry with a
			// message and an interval, its interval from now.
			s.notifications = obj("1", obj("message", "No interval"), "2", obj("interval", 60),
					"3", obj("message", "Your stamina is full.", "interval", 3600));
			// Read before the stop, so the stamina alarm must fall between before + 3600000 and
			// now + 3600000, the entry's interval of 3600 s.
			long before = System.currentTimeMillis();
			// Pausing and stopping the activity is the player leaving; background work sets the
			// alarms, hence the wait.
			h.controller.pause().stop();
			h.waitFor(() -> alarms().size() > 3);
			List<ScheduledAlarm> all = alarms();
			// Only entry 3 has both a message and an interval, so exactly one alarm joins the
			// three weekly ones.
			assertEquals(4, all.size());
			ScheduledAlarm stamina = null;
			for (ScheduledAlarm alarm : all) {
				// The message travels as the saved intent's type, which is how the stamina alarm
				// is picked out.
				if ("Your stamina is full.".equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
					stamina = alarm;
				}
			}
			assertNotNull(stamina);
			assertTrue(stamina.triggerAtTime >= before + 3600000 && stamina.triggerAtTime <= System.currentTimeMillis() + 3600000);
			fire(stamina);
			assertEquals("Your stamina is full.", notifications().getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void pushMessageShowsAsNotificationAndBootRestartsTheSchedule() throws Exception {
		// The push broadcast carries message and ticker extras, with the package as category so
		// the app's receiver takes it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "A gift arrived.").putExtra("ticker", "Gift");
		app.sendBroadcast(push);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The receiver hands the message to the service named by broadcast_receiver; the system runs it.
		Intent started = startedService(GCMIntentService.class);
		// onHandleIntent is called directly with the same intent, as the system would after
		// create.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		Notification n = notifications().getNotification(1);
		// The title is the app name from the library's resources.
		assertEquals(app.getString(com.lorreto.R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A gift arrived.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Gift", n.tickerText.toString());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Boot completion must start the notification service; only the start is checked, not its
		// run.
		assertNotNull(startedService(BladeNotificationService.class));
	}

	/** The next started service intent for the class (earlier ones for other services are skipped). */
	private Intent startedService(Class<?> service) {
		// Each getNextStartedService call removes an intent, so intents before the match are
		// consumed; null ends the search.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	private List<ScheduledAlarm> alarms() {
		// Copied into a new list so the caller's list does not change as alarms are added or
		// removed.
		return new ArrayList<ScheduledAlarm>(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
	}

	private void fire(ScheduledAlarm alarm) {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		// The idle lets the receiver's posted work show the notification before the caller checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void setPush(boolean on) {
		// commit writes synchronously, so the next send already sees the new switch.
		app.getSharedPreferences(app.getString(R.string.prefs_app_name), Context.MODE_PRIVATE).edit()
				.putBoolean(app.getString(R.string.prefs_option_push_notification_key), on).commit();
	}

	/** The answer a javascript:cb('..') URL hands the page, unescaped. */
	private static String answer(String url, String cb) {
		assertTrue(url, url.startsWith("javascript:" + cb + "('"));
		Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(url.substring(13 + cb.length(), url.length() - 2));
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps a decoded $ or backslash from being read as group syntax.
			m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(b).toString();
	}

	private static Calendar local(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	/** "h:m" in this device's time of a server (GMT) time of day. */
	private static String gmtToLocal(int hour, int minute) {
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Today's date in GMT at the given hour and minute, with seconds taken from now; only hour
		// and minute are read back in the local zone.
		gmt.set(Calendar.HOUR_OF_DAY, hour);
		gmt.set(Calendar.MINUTE, minute);
		Calendar c = local(gmt.getTimeInMillis());
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}
}
