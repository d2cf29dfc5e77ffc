/*
 * Runs as a background service that, once a minute, gathers the reminders due in that minute and
 * posts a notification for each. onCreate loads two preference flags, registers two broadcast
 * receivers and schedules a repeating wakeup alarm that sends ACTION_CALENDER_EVENT at each minute
 * boundary. On each alarm the event receiver calls getRemindEvents, which merges stored Biz rows
 * for the signed-in uid with contact birthdays and system calendar events, the last two only when
 * their flag is on. Each merged item goes to notifBiz, notifBirthDay or notifCalendarEvent
 * according to its data type, and the config receiver rereads the flags so later scans follow
 * changed settings.
 */
package com.bellatro.bnote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.BirthDayInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class ReminderService extends Service {
	/**
	 * Broadcast action that makes mConfigChangeReceiver reread the birthday and calendar reminder
	 * flags.
	 */
	public static final String ACTION_CALENDEAR_CONIFG_CHANGED = "com.bellatro.bnote.calender.config";
	/**
	 * Action carried by the repeating alarm; each delivery triggers one scan of the current
	 * minute.
	 */
	public static final String ACTION_CALENDER_EVENT = "com.bellatro.bnote.calender.event";
	private Account mAccount;
	private DatabaseHelper mDbHelper;
	private ActivityHelper mHelper;
	private AlarmManager mAlarmManager;
	private NotificationManager mNotificationManager;
	/**
	 * These gate the birthday and calendar scans in getRemindEvents; both default to true when the
	 * preference is unset.
	 */
	private boolean mBirthdayRemind;
	private boolean mEventRemind;
	private BroadcastReceiver mConfigChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_CALENDEAR_CONIFG_CHANGED.equals(action)) {
				mBirthdayRemind = mHelper.getConfig(
						"task_birthday_remind", true);
				mEventRemind = mHelper.getConfig(
						"task_event_remind", true);
			}
		}
	};
	private BroadcastReceiver mCalenderEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_CALENDER_EVENT.equals(action)) {
				// Floors the time to the minute and scans [start, start + 60 s); a delivery at
				// 185,000 ms scans 180,000 to 240,000 ms, so a reminder at 200,000 ms is found
				// whichever second of that minute the alarm lands on.
				final long currentStart = (System.currentTimeMillis() / 60000L) * 60000L;
				final long currentEnd = currentStart + 60000L;
				List<RemindItem> items = getRemindEvents(currentStart,
						currentEnd);
				// Items are dispatched by the runtime type of data; a HashMap is the shape
				// getSystemCalendarEvents builds.
				for (RemindItem item : items) {
					if (item.data instanceof Biz) {
						Biz biz = (Biz) item.data;
						notifBiz(biz);
					} else if (item.data instanceof BirthDayInfo) {
						BirthDayInfo info = (BirthDayInfo) item.data;
						notifBirthDay(info);
					} else if (item.data instanceof HashMap) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> event = (HashMap<String, Object>) item.data;
						notifCalendarEvent(event);
					}
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mHelper = new ActivityHelper(this);
		mAccount = Account.getAccount(this);
		mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		mAlarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		mBirthdayRemind = mHelper.getConfig("task_birthday_remind", true);
		mEventRemind = mHelper.getConfig("task_event_remind", true);

		// Register Broadcast
		IntentFilter configChangeFilter = new IntentFilter(
				ACTION_CALENDEAR_CONIFG_CHANGED);
		registerReceiver(mConfigChangeReceiver, configChangeFilter);
		IntentFilter calendarEventFilter = new IntentFilter(
				ACTION_CALENDER_EVENT);
		registerReceiver(mCalenderEventReceiver, calendarEventFilter);

		// Register AlarmManager Broadcast
		Intent intent = new Intent(ACTION_CALENDER_EVENT);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this broadcast, so a
		// recreated service schedules with a fresh one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// 每分钟的起始扫起执行扫起操作
		long currentTime = System.currentTimeMillis();
		// The first trigger is delayed to the next whole minute: at 125,400 ms startFrom is
		// 120,000, differ is 54,600 ms, and the alarm first fires 54.6 s from now.
		long startFrom = (currentTime / 60000L) * 60000L;
		long differ = 60000L - (currentTime - startFrom);
		// The alarm type counts elapsed realtime, so the offset is added to
		// SystemClock.elapsedRealtime(); it then repeats every 60 s and wakes the device.
		long startTrigger = SystemClock.elapsedRealtime() + differ;
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				startTrigger, 60000L, pendingIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the two registrations and the helper taken in onCreate.
		unregisterReceiver(mConfigChangeReceiver);
		unregisterReceiver(mCalenderEventReceiver);
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Posts a Biz reminder whose tap opens BizEditActivity with the Biz as the "biz" parcelable
	 * extra; the title string and the Biz name, joined by a colon, form both ticker and body.
	 */
	private void notifBiz(Biz biz) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		String title = getString(R.string.title_biz_remind);
		String tickerText = new StringBuilder().append(title).append(":")
				.append(biz.name).toString();
		Resources res = this.getResources();
		Notification notification = null;

		Intent notificationIntent = new Intent(this, BizEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("biz", biz);
		notificationIntent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(this, biz.id.hashCode(),
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Notification.Builder exists only from Honeycomb on; older devices take the
		// support-library builder, given the same settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(icon);
			builder.setLargeIcon(BitmapFactory.decodeResource(res, icon));
			builder.setTicker(tickerText);
			builder.setWhen(when);
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(tickerText);
			notification = builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(icon);
			builder.setLargeIcon(BitmapFactory.decodeResource(res, icon));
			builder.setTicker(tickerText);
			builder.setWhen(when);
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(tickerText);
			notification = builder.build();
		}

		// The id, like the tap intent's request code, comes from biz.id's hash, so a new reminder for
		// the same Biz replaces the old one while different Biz entries stay side by side.
		mNotificationManager.notify(biz.id.hashCode(), notification);
	}

	/**
	 * Builds the notification with the legacy constructor and setLatestEventInfo; a tap opens the
	 * contact through ACTION_VIEW on its contacts URI. It posts with id 0, the same id
	 * notifCalendarEvent uses, so a new birthday or calendar notification replaces whichever of
	 * the two is showing.
	 */
	protected void notifBirthDay(BirthDayInfo info) {
		String notifText = getString(R.string.text_event_birthday,
				info.displayName);
		Notification n = new Notification(R.drawable.ic_launcher, new StringBuilder()
				.append(getString(R.string.title_birthday_remind)).append(":")
				.append(notifText).toString(), System.currentTimeMillis());
		n.defaults = Notification.DEFAULT_SOUND;
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		Uri personUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				info.contactId);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(personUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 16);
		n.setLatestEventInfo(this, getString(R.string.title_birthday_remind),
				notifText, pendingIntent);

		mNotificationManager.notify(0, n);
	}

	protected void notifCalendarEvent(HashMap<String, Object> event) {
		// Reads the "title" and "id" entries that getSystemCalendarEvents stores; id is stored as
		// a String, so the casts hold.
		String notifText = (String) event.get("title");
		Notification n = new Notification(R.drawable.ic_launcher, new StringBuilder()
				.append(getString(R.string.title_calender_remind))
				.append(":").append(notifText).toString(),
				System.currentTimeMillis());
		n.defaults = Notification.DEFAULT_SOUND;
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		String eventId = (String) event.get("id");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("content://com.android.calendar/events/"
				+ eventId));
		// NEW_TASK is required because startActivity below is called from a Service context, not
		// an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 16);
		n.setLatestEventInfo(this, getString(R.string.title_calender_remind),
				notifText, pendingIntent);

		mNotificationManager.notify(0, n);
	}

	/**
	 * Merges the three sources for [startTime, endTime) in the order Biz, birthday, calendar; each
	 * RemindItem keeps its source object in data for dispatch by type. Biz rows are always
	 * queried, while the other two depend on the flags read in onCreate or on a config broadcast.
	 */
	private List<RemindItem> getRemindEvents(long startTime, long endTime) {
		List<RemindItem> items = new ArrayList<RemindItem>();
		List<Biz> bizs = getBizEvents(startTime, endTime);
		// getBizEvents returns null when no uid is signed in, which is skipped here rather than
		// iterated.
		if (bizs != null) {
			for (Biz biz : bizs) {
				RemindItem item = new RemindItem();
				item.time = biz.remindTime;
				item.data = biz;

				items.add(item);
			}
		}
		if (mBirthdayRemind) {
			List<BirthDayInfo> birthInfos = getBirthEvents(startTime, endTime);
			for (BirthDayInfo info : birthInfos) {
				RemindItem item = new RemindItem();
				item.time = info.remindTime;
				item.data = info;

				items.add(item);
			}
		}
		if (mEventRemind) {
			ArrayList<HashMap<String, Object>> calendarEvents = getSystemCalendarEvents(
					startTime, endTime);
			for (HashMap<String, Object> event : calendarEvents) {
				RemindItem item = new RemindItem();
				// Unboxes the Long stored under "time", which getSystemCalendarEvents sets for
				// every event it returns.
				item.time = (Long) event.get("time");
				item.data = event;

				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Returns the user's Biz rows whose remindTime lies in [startTime, endTime) and whose
	 * syncState is not the Delete remark, so rows marked for deletion are not reminded. Returns
	 * null with no uid, and an empty list if the query throws SQLException.
	 */
	private List<Biz> getBizEvents(long startTime, long endTime) {
		List<Biz> list = null;
		String uid = mAccount.getUid();
		if (TextUtils.isEmpty(uid)) {
			list = null;
		} else {
			try {
				PreparedQuery<Biz> qp = mDbHelper.getBizDao().queryBuilder()
						.where().eq("uid", uid).and()
						.ne("syncState", SyncState.Delete.getRemark())
						.and().ge("remindTime", startTime).and()
						.lt("remindTime", endTime).prepare();
				list = mDbHelper.getBizDao().query(qp);
			} catch (SQLException e) {
				e.printStackTrace();
				list = new ArrayList<Biz>();
			}
		}
		return list;
	}

	/**
	 * Reads every birthday event from the contacts data table, moves each date into the current
	 * year and keeps those whose time then lies in [startTime, endTime); a second pass looks up
	 * each kept contact's display name. An exception in the first pass is logged and the entries
	 * collected so far are returned.
	 */
	private List<BirthDayInfo> getBirthEvents(long startTime, long endTime) {
		List<BirthDayInfo> birthInfos = new ArrayList<BirthDayInfo>();

		// get contact list.
		Cursor cur = null;
		try {
			final String[] projection = new String[] {
					ContactsContract.CommonDataKinds.Event.CONTACT_ID,
					ContactsContract.CommonDataKinds.Event.START_DATE };

			final String selection = ContactsContract.CommonDataKinds.Event.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
					+ "' and "
					+ ContactsContract.CommonDataKinds.Event.TYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
					+ "'";

			cur = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, projection, selection,
					null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					// Rows with no start date are skipped, so parseToChinaDate never gets null.
					if (cur.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)) == null) {
						continue;
					}
					final BirthDayInfo info = new BirthDayInfo();
					info.birthday = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

					info.remindTime = DateUtil.parseToChinaDate(info.birthday);

					// Long.MIN_VALUE marks an unparsed date; it is left as is and never falls
					// inside the window. Otherwise only the year is replaced, keeping month, day
					// and time of day, so a birthday matches only in the minute its parsed time
					// falls in on this year's date.
					if (info.remindTime != Long.MIN_VALUE) {
						GregorianCalendar cal = new GregorianCalendar();
						Calendar today = Calendar.getInstance();
						cal.setTimeInMillis(info.remindTime);
						cal.set(Calendar.YEAR, today.get(Calendar.YEAR));
						info.remindTime = cal.getTimeInMillis();
					}

					info.contactId = cur.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID));
					if (info.remindTime >= startTime
							&& info.remindTime < endTime) {
						birthInfos.add(info);
					}
				}
			}
			cur.close();
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}

		// Names are fetched only for matched entries, one query per contact by _ID; if no row
		// comes back displayName is left unset.
		for (BirthDayInfo info : birthInfos) {
			cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					null, ContactsContract.Contacts._ID + "=?",
					new String[] { info.contactId }, null);
			if (cur != null && cur.moveToNext()) {
				info.displayName = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			if (cur != null) {
				cur.close();
			}
		}

		return birthInfos;
	}

	/**
	 * The selection requires startTime <= dtstart < endTime, and dtstart is checked
	 * again against the same window in Java. On an exception the list gathered so far is returned.
	 */
	private ArrayList<HashMap<String, Object>> getSystemCalendarEvents(
			long startTime, long endTime) {
		ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = null;
		try {
			Uri calenderUri = Uri.parse("content://com.android.calendar/events");
			cursor = getContentResolver().query(calenderUri, new String[] {
					"_id", "title", "dtstart" },
					new StringBuilder().append("dtstart").append(" >= ?")
							.append(" and ").append("dtstart").append(" < ?")
							.toString(),
					new String[] { new StringBuilder().append(startTime)
							.toString(),
							new StringBuilder().append(endTime).toString() },
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					final long id = cursor.getLong(0);
					final String title = cursor.getString(1);
					final long dtstart = cursor.getLong(2);
					if (dtstart >= startTime && dtstart < endTime) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						// The keys "id" (a String), "title" and "time" (a Long) are the ones
						// getRemindEvents and notifCalendarEvent read back.
						data.put("id", String.valueOf(id));
						data.put("title", title);
						data.put("time", dtstart);
						events.add(data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return events;
	}

	/**
	 * Pairs one due reminder with its source object; the receiver picks the notification from the
	 * runtime type of data.
	 */
	static class RemindItem {
		public Object data;
		public long time;
	}
}
