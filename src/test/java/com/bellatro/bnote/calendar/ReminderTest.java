/*
 * Drives the reminder service end to end under Robolectric. The test starts MainActivity, checks
 * that it starts ReminderService and builds that service by hand. It then seeds two bizs, one
 * contact birthday and one calendar event, all due in the current minute, and sends the minute
 * tick twice. Between the ticks it switches the event reminder from off to on, then reads the
 * posted notifications. Because the test replaces the default time zone, restoreZone puts back the
 * one captured when the test object was built.
 */
package com.bellatro.bnote.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.ReminderService;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.biz.BizTests;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.util.ActivityHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: each minute's tick notifies the bizs, birthdays and calendar events due in it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * Milliseconds in a day, used to find how far the current minute lies past midnight UTC.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Captured when the test object is built, before the test replaces the default, so that
	 * restoreZone can put it back for later tests in the same JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The alarm's tick, as the host delivers it each minute. */
	private static void tick() {
		// Idling the main looper runs the broadcast receiver and anything it posts, so the
		// notifications exist before the assertions read them.
		BizTests.app().sendBroadcast(new Intent(ReminderService.ACTION_CALENDER_EVENT));
		ShadowLooper.idleMainLooper();
	}

	/** Switches the event reminder as the calendar's settings dialog does. */
	private static void eventRemind(boolean on) {
		// The setting is saved before the config-changed broadcast goes out, so whatever handles
		// that broadcast reads the new value.
		new ActivityHelper(BizTests.app()).saveConfig("task_event_remind", on);
		BizTests.app().sendBroadcast(new Intent(ReminderService.ACTION_CALENDEAR_CONIFG_CHANGED));
		ShadowLooper.idleMainLooper();
	}

	private static String ticker(Notification n) {
		return n.tickerText.toString();
	}

	@Test
	public void dueBizBirthdayAndEventAreNotified() throws Exception {
		PhoneProviders.install();
		MainActivity main = BizTests.startMain();
		// MainActivity must have started ReminderService. Robolectric does not run started
		// services, so the service is built from that same intent.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ReminderService.class, started).create();

		// Waits while more than 45 s of the minute have passed, so the seeded times (+1 s to +3 s)
		// and the tick all fall in one minute.
		while (System.currentTimeMillis() % 60000 > 45000) {
			Thread.sleep(1000);
		}
		// Truncates to the start of the minute; for example, 1 700 000 123 456 becomes 1 700 000
		// 120 000.
		long minute = System.currentTimeMillis() / 60000 * 60000;
		// a zone in which this minute starts the day, when birthdays fall due
		long offset = -(minute % DAY);
		// The offset lies in (-DAY, 0]. Below -12 h it is moved into [0, 12 h); for example, a
		// minute at 20:00 UTC gives -20 h, which becomes +4 h, and in that zone the minute falls
		// at 00:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset < -DAY / 2 ? offset + DAY : offset), "due"));
		// The formatter is created after the new default zone is set, so the month and day are
		// those of the local day that starts at this minute.
		String birthday = "1988" + new SimpleDateFormat("-MM-dd").format(minute);
		PhoneProviders.contactBirthday(7, "王五", birthday);
		PhoneProviders.event(41, "周会", minute + 1000, minute + 1000 + 3600000);
		Biz biz = BizTests.biz("到点提醒", 0, minute + 2000, minute, false);
		Biz other = BizTests.biz("同时提醒", 0, minute + 3000, minute, false);

		// Both the birthday and the event are read at notification id 0. With the event reminder
		// off, the first tick leaves the birthday there; with it on, the second tick puts the
		// event there.
		eventRemind(false);
		tick();
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each biz's notification is keyed by its id's hashCode.
		Notification forBiz = shadowOf(manager).getNotification(biz.id.hashCode());
		assertEquals("商机提醒:到点提醒", ticker(forBiz));
		// The tap's PendingIntent carries an intent that opens BizEditActivity with the biz
		// parcelled under "biz".
		Intent tapped = shadowOf(forBiz.contentIntent).getSavedIntent();
		assertEquals(BizEditActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(biz.id, ((Biz) tapped.getParcelableExtra("biz")).id);
		// each biz's tap still opens it after the other is notified
		assertFalse(shadowOf(forBiz.contentIntent).isCanceled());
		assertFalse(shadowOf(shadowOf(manager).getNotification(other.id.hashCode()).contentIntent).isCanceled());
		assertEquals("生日提醒:王五的生日", ticker(shadowOf(manager).getNotification(0)));

		eventRemind(true);
		tick();
		assertEquals("日程提醒:周会", ticker(shadowOf(manager).getNotification(0)));
		// The second tick also starts an activity whose data URI ends with the seeded event's id,
		// 41.
		assertTrue(shadowOf(main.getApplication()).getNextStartedActivity().getDataString().endsWith("/events/41"));
	}
}
