/*
 * Tests the calendar tab against fake phone providers and the app's own data. Today gets a phone
 * event and two birthdays, and tomorrow gets a biz reminder. The test checks the day list, the
 * grid cells' private mark flags, the intents that rows open, the settings dialog and the add
 * button. Helpers find a grid cell by date, tap it with raw touch events and read its marks by
 * reflection. SlowCalendar holds a provider query on a latch so that a tap can land during a
 * reload, and the last test draws a cell after calendar views are removed and added.
 */
package com.bellatro.bnote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.biz.BizTests;
import com.bellatro.bnote.pojo.BirthDayInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.widget.CalendarView;
import com.bellatro.bnote.widget.CalendarView.DateWidgetDayCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the calendar tab marks and lists biz reminders, phone events and birthdays. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/**
	 * Today plus offset days at hour:00; seconds and milliseconds keep the current time.
	 */
	private static Calendar day(int offset, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	/** The grid's cell of the day offset days from today. */
	private static DateWidgetDayCell cell(View calendarTab, int offset) {
		ViewGroup grid = (ViewGroup) calendarTab.findViewById(R.id.calendar_cell_layout);
		Calendar want = day(offset, 0);
		// Row 0 of the grid is skipped; only rows from index 1 hold day cells.
		for (int r = 1; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				DateWidgetDayCell cell = (DateWidgetDayCell) row.getChildAt(i);
				Calendar at = cell.getDate();
				// Only the year and day of year are compared, so the hour from day() does not
				// matter.
				if (at.get(Calendar.YEAR) == want.get(Calendar.YEAR)
						&& at.get(Calendar.DAY_OF_YEAR) == want.get(Calendar.DAY_OF_YEAR)) {
					return cell;
				}
			}
		}
		throw new AssertionError("no cell");
	}

	private static void tap(View v) {
		// A down then an up at point (1,1) goes through dispatchTouchEvent, the path a finger's
		// tap takes.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static boolean mark(DateWidgetDayCell cell, String name) throws Exception {
		// The marks are private fields read by name, so renaming one throws NoSuchFieldException
		// here.
		Field f = DateWidgetDayCell.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(cell);
	}

	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.tvBizName)).getText().toString();
	}

	private static Intent open(MainActivity main, ListView list, int i) {
		list.performItemClick(list.getChildAt(i), i, i);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The phone's calendar provider, answering only once the test opens the gate it set. */
	public static class SlowCalendar extends PhoneProviders {
		/**
		 * The latches are static because Robolectric creates the provider instance: entered
		 * signals that a query has begun, and gate releases it. While gate is null, queries answer
		 * at once.
		 */
		static volatile CountDownLatch entered, gate;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (gate != null) {
				entered.countDown();
				try {
					// The wait is capped at 20 seconds so an unopened gate cannot hang the run.
					gate.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	@Test
	public void marksListsOpensAndSettings() throws Exception {
		PhoneProviders.install();
		// The -MM-dd pattern gives today's month and day; joined to any year, it makes a birthday
		// that falls today.
		SimpleDateFormat monthDay = new SimpleDateFormat("-MM-dd");
		PhoneProviders.event(41, "周会", day(0, 9).getTimeInMillis(), day(0, 10).getTimeInMillis());
		PhoneProviders.contactBirthday(7, "王五", "1985" + monthDay.format(day(0, 0).getTime()));
		MainActivity main = BizTests.startMain();
		Customer customer = BizTests.customer("赵六");
		customer.birthday = "1990" + monthDay.format(day(0, 0).getTime());
		BizTests.db().getCustomerDao().update(customer);
		Biz biz = BizTests.biz("回访", 0, day(1, 15).getTimeInMillis(), System.currentTimeMillis(), false);

		View tab = BizTests.tab(main, BizTests.CALENDAR);
		// Today lists three rows in this order: the customer's birthday, the contact's birthday,
		// then the event.
		ListView list = BizTests.list(tab, 3);
		assertEquals("赵六的生日", row(list, 0));
		assertEquals("王五的生日", row(list, 1));
		assertEquals("周会 09:00 - 10:00", row(list, 2));
		assertTrue(mark(cell(tab, 0), "showBirthdayMark"));
		// Tomorrow carries the biz reminder, marked as an event, and no birthday.
		assertTrue(mark(cell(tab, 1), "showEventMark"));
		assertFalse(mark(cell(tab, 1), "showBirthdayMark"));
		// The rows open contact 7 and event 41, the ids seeded above.
		assertEquals("content://com.android.contacts/contacts/7", open(main, list, 1).getDataString());
		assertEquals("content://com.android.calendar/events/41", open(main, list, 2).getDataString());

		// Tapping tomorrow switches the list to its single reminder.
		tap(cell(tab, 1));
		list = BizTests.list(tab, 1);
		assertEquals("回访 15:00", row(list, 0));
		Intent edit = open(main, list, 0);
		assertEquals(BizEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(biz.id, ((Biz) edit.getParcelableExtra("biz")).id);

		tab.findViewById(R.id.left_button).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) settings.findViewById(R.id.cbEventRemind)).setChecked(false);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Unticking event reminders stores false; the birthday setting, read with a default of
		// false, must still be true.
		assertFalse(new ActivityHelper(main).getConfig("task_event_remind", true));
		assertTrue(new ActivityHelper(main).getConfig("task_birthday_remind", false));
		List<Intent> sent = shadowOf(BizTests.app()).getBroadcastIntents();
		// The last broadcast sent must be the settings change.
		assertEquals("com.bellatro.bnote.calender.config", sent.get(sent.size() - 1).getAction());

		tab.findViewById(R.id.right_button).performClick();
		Intent insert = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("vnd.android.cursor.item/event", insert.getType());
	}

	@Test
	public void aDateTappedDuringAReloadListsItsEvents() throws Exception {
		PhoneProviders.install();
		// Registers SlowCalendar under the calendar authority, so calendar queries go through its
		// gate.
		Robolectric.buildContentProvider(SlowCalendar.class).create("com.android.calendar");
		PhoneProviders.contactBirthday(8, "孙七", "1980" + new SimpleDateFormat("-MM-dd").format(day(0, 0).getTime()));
		View tab = BizTests.tab(BizTests.startMain(), BizTests.CALENDAR);
		// The first load runs with gate still null, so it is not held.
		BizTests.list(tab, 1);
		SlowCalendar.entered = new CountDownLatch(1);
		SlowCalendar.gate = new CountDownLatch(1);
		try {
			// A contacts change starts a reload, whose calendar query now blocks on gate.
			BizTests.app().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
			TestSupport.waitFor(() -> SlowCalendar.entered.getCount() == 0);
			// Today is tapped while that query is held, and its birthday must still be listed.
			tap(cell(tab, 0));
			assertEquals("孙七的生日", row(BizTests.list(tab, 1), 0));
		} finally {
			// Opening and clearing gate in finally frees the held query and lets later queries
			// answer at once, even after a failed assert.
			SlowCalendar.gate.countDown();
			SlowCalendar.gate = null;
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void birthdayMarkIsDrawnAfterACalendarLeaves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		CalendarView gone = new CalendarView(activity), shown = new CalendarView(activity);
		root.addView(gone);
		root.addView(shown);
		Calendar today = day(0, 0);
		// The key is year, month counted from 1, and day, with no zero padding; the fifth of March
		// gives year-3-5.
		String key = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
				+ today.get(Calendar.DAY_OF_MONTH);
		shown.setHasEventDates(Collections.singletonMap(key, Collections.<Object>singletonList(new BirthDayInfo())));
		Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
		// The test passes if today's cell, with its birthday mark, draws without throwing both
		// after the other calendar is removed and after shown is detached and added back.
		root.removeView(gone);
		cell(shown, 0).draw(canvas);
		root.removeView(shown);
		root.addView(shown);
		cell(shown, 0).draw(canvas);
	}
}
