/*
 * Collects dated items for a calendar screen from three sources, the app's own reminder records in
 * the local database, events in the system calendar provider, and birthdays from device contacts
 * and stored customers, and groups them under day keys of the form year-month-day. An AsyncTask
 * rebuilds mEvents off the UI thread through getEvents, then the finished result replaces
 * mShownEvents, which marks dates on the calendar view and feeds the day list built in
 * onDateChanged. A full reload runs when the activity is created, when calendar events or contact
 * data change, after a reminder is added or edited, and when the birthday setting changes.
 */
package com.bellatro.bnote.calendar;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseFragmentWithTitleBar;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.pojo.BirthDayInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.ShowDialogCallback;
import com.bellatro.bnote.widget.CalendarView;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalendarFragment extends BaseFragmentWithTitleBar implements CalendarView.OnDateChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Reminder states keyed by stateId, filled by queryBizStates and shared with the list adapter,
	 * which receives this same instance.
	 */
	private SparseArray<BizState> mBizStates = new SparseArray<BizState>();
	/** 所有的事件 */
	private Map<String, List<Object>> mEvents = new TreeMap<String, List<Object>>(new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			// Keys are compared by the time their text parses to, so entries sort by day rather
			// than as strings; two keys that parse to the same time count as one key and share one
			// entry.
			long date1 = DateUtil.parseToChinaDate(lhs);
			long date2 = DateUtil.parseToChinaDate(rhs);
			return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
		}
	});
	/** The events the UI thread reads: a copy of mEvents, handed over when a load has ended. */
	private Map<String, List<Object>> mShownEvents = new HashMap<String, List<Object>>();
	private ListView mListView;
	private ScrollView mScrollView;
	private CalendarView mCalendarView;
	/**
	 * The adapter's backing list, holding only the selected day's items; onDateChanged clears and
	 * refills it in place so the adapter keeps the same reference.
	 */
	private List<Object> mListObjects = new ArrayList<Object>();
	private CalenderContentObserver mCalendarObserver;
	/** 该字段标志本地数据是否已经加载 */
	private boolean mDataLoaded;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BnoteApplication.bus.register(this);
		// The Handler is created on the thread that runs onCreate, so onChange is delivered there
		// and can start the AsyncTask.
		mCalendarObserver = new CalenderContentObserver(new Handler());
		// One observer watches both calendar events and contact data, descendant URIs included, so
		// a change to either reloads everything.
		getActivity().getContentResolver().registerContentObserver(
				Uri.parse("content://com.android.calendar/events"),
				true,
				mCalendarObserver);
		getActivity().getContentResolver().registerContentObserver(
				ContactsContract.Data.CONTENT_URI,
				true,
				mCalendarObserver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.calendar_fragment, null, false);
		super.setTitle(v, R.string.main_buttom_bar_task);
		super.setLeftButton(v, R.string.task_admin,false);
		super.setRightButton(v, R.string.task_new);
		mScrollView = (ScrollView)v.findViewById(R.id.scrollView);
		mListView = (ListView)v.findViewById(android.R.id.list);
		mCalendarView = (CalendarView)v.findViewById(R.id.calendarView);
		setParamterForCalendarView();
		// Must run before the adapter is built, because the adapter is given mBizStates.
		queryBizStates();
		mCalenderAdapter = new CalendarEventAdapter(getActivity(), mListObjects, mBizStates);
		mListView.setAdapter(mCalenderAdapter);
		mListView.setOnItemClickListener(this);
		return v;
	}
	private void queryBizStates() {
		int size = mBizStates.size();
		try {
			// The query runs only while the cache is empty, so later calls reuse the states
			// already loaded.
			if (size <= 0) {
				Dao<BizState, Integer> bizStateDao = this.getDbHelper().getBizStateDao();
				QueryBuilder<BizState, Integer> builder = bizStateDao.queryBuilder();
				builder.where().eq("uid", this.mAccount.getUid());
				List<BizState> bizStates = builder.query();
				for (BizState bizState : bizStates) {
					// A repeated stateId keeps the last row returned.
					mBizStates.put(bizState.stateId, bizState);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	private void setParamterForCalendarView() {
		// Each flag defaults to true when no value has been saved.
		boolean showBirthday = getHelper().getConfig("task_show_birthday",true);
		boolean birthdayRemind = getHelper().getConfig("task_birthday_remind",true);
		boolean eventRemind = getHelper().getConfig("task_event_remind",true);
		mCalendarView.setShowBirthday(showBirthday);
		mCalendarView.setBirthdayRemind(birthdayRemind);
		mCalendarView.setEventRemind(eventRemind);
		mCalendarView.setOnDateChangeListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts after the view exists, so onPostExecute can pass the dates to
		// mCalendarView.
		loadAllEvents();
	}
	
	private void loadAllEvents() {
		new AsyncTask<Void, Void, Map<String, List<Object>>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getHelper().showSimpleLoadDialog();
			}
			@Override
			protected Map<String, List<Object>> doInBackground(Void... params) {
				CalendarFragment.this.getEvents();
				// The copy is a HashMap, so the day order of the TreeMap is not kept; readers only
				// look entries up by key.
				return new HashMap<String, List<Object>>(mEvents);
			}
			@Override
			protected void onPostExecute(Map<String, List<Object>> result) {
				super.onPostExecute(result);
				// Swapping the reference, rather than refilling the old map, means the UI thread
				// sees either the whole old set or the whole new one.
				mShownEvents = result;
				CalendarFragment.this.callAfterDataLoaded();
				mDataLoaded = true;
				getHelper().dismissSimpleLoadDialog();
			}
			
		}.execute();
	}
	
	private void callAfterDataLoaded() {
		// Null until onCreateView has run.
		if(mCalendarView != null)
			mCalendarView.setHasEventDates(mShownEvents);
	}
	
	/**
	 * Runs on the AsyncTask's background thread. It clears and refills mEvents in a fixed order:
	 * reminders, then system calendar events, then birthdays. The UI thread and the calendar view
	 * are only handed a copy of it afterwards.
	 */
	private void getEvents() {
		this.mEvents.clear();
		this.getBizEvents();
		this.getSystemCalendarEvents();
		
		// Reads the stored setting rather than the view flag, which is why the dialog callback
		// saves the setting before calling loadAllEvents.
		boolean showBirthday = getHelper().getConfig("task_show_birthday",true);
		if(showBirthday)
			this.getBirthEvent();
	}
	
	
	@Override
	public void onDateChanged(long time) {
		mListObjects.clear();
		mListView.setVisibility(View.GONE);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(time);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Built like the keys in getBizEvents: Calendar.MONTH counts from 0, hence the +1, and
		// nothing is zero-padded, so month index 2 and day 5 give year-3-5.
		String item = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
		List<Object> objects = this.mShownEvents.get(item);
		if(objects != null) {
			for(Object object : objects){
				// mShownEvents can still hold birthday entries from an earlier load until an async
				// reload finishes, so the current view setting is checked again here.
				if(object instanceof BirthDayInfo){
					if(this.mCalendarView.isShowBirthday())
						mListObjects.add(object);
				} else {
					mListObjects.add(object);
				}
			}
			Collections.sort(mListObjects,new CalendarEventOrderByTime());
		}
		if (mListObjects.size() != 0) {
			// The list sits inside a ScrollView, so its height is raised to fit all rows when they
			// need more than it has now; it is not shrunk here.
			int height = getHelper().getListViewHeightBasedOnChildren(mListView);
			if(height > mListView.getHeight()){
				getHelper().setListViewHeightBasedOnChildren(mListView, height);
			}
			mCalenderAdapter.notifyDataSetChanged();
			mListView.setVisibility(View.VISIBLE);
		}else{
			mCalenderAdapter.notifyDataSetChanged();
		}
		// Posted so the scroll runs after the new list layout, leaving the screen at its top.
		mScrollView.post(new Runnable() {
		        public void run() {
		                mScrollView.scrollTo(0, 0);
		        }
		});
	}
	
	private void getBizEvents(){
		try {
			Dao<Biz, String> dao = getDbHelper().getBizDao();
			QueryBuilder<Biz, String> builder = dao.queryBuilder();
			// Only this account's reminders that are not marked for deletion and have a nonzero
			// remind time.
			builder.where()
				.eq("uid", mAccount.getUid())
				.and().ne("syncState", SyncState.Delete.getRemark())
				.and().ne("remindTime", 0);
			PreparedQuery<Biz> qp = builder.prepare();
			List<Biz> bizs = dao.query(qp);
			for (Biz biz : bizs) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(biz.remindTime);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Rows whose date fields do not come out positive are skipped.
				if(year > 0 && month > 0 && day > 0  ) {
					String item = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
					List<Object> mValues = mEvents.get(item);
					if(mValues == null){
						mValues = new ArrayList<Object>();
					}
					// Several reminders on one day append to the same list.
					mValues.add(biz);
					mEvents.put(item, mValues);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void getSystemCalendarEvents(){
		Cursor cursor = null;
		try {
		    // Reads id, title, start and end of every provider event whose eventStatus is 1.
		    cursor = getActivity().getContentResolver().query(
		            Uri.parse("content://com.android.calendar/events"),
		            new String[] { "_id", "title", "dtstart", "dtend" },
		            "eventStatus=1", null,null);
		    if (cursor != null) {
		        while (cursor.moveToNext()) {
		            long id = cursor.getLong(0);
		            String title = cursor.getString(1);
		            long dtstart = cursor.getLong(2);
		            long dtend = cursor.getLong(3);
		    		GregorianCalendar calendar = new GregorianCalendar();
		    		Date trialTime = new Date(dtstart);  
		            calendar.setTime(trialTime); 
		    		int year = calendar.get(Calendar.YEAR);
		    		int month = calendar.get(Calendar.MONTH) + 1;
		    		int day = calendar.get(Calendar.DAY_OF_MONTH);
		    		// Each event is filed only under the day its start falls on, in the device's
		    		// time zone.
		    		if(year > 0 && month > 0 && day > 0  ) {
		    			//将日历事件放入事件集合，存入mValues数组中
						String item = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
		    			List<Object> mValues = mEvents.get(item);
		    			if(mValues == null){
		    				mValues = new ArrayList<Object>();
		    			}
		    			// Stored as a string map; onItemClick reads id, dtstart and dtend back and
		    			// parses the times with Long.parseLong.
		    			Map<String,String> data = new HashMap<String,String>();
		    			data.put("id", String.valueOf(id));
		    			data.put("title", title);
		    			data.put("dtstart", new StringBuilder().append(dtstart).toString());
		    			data.put("dtend", new StringBuilder().append(dtend).toString());
		    			mValues.add(data);
		    			mEvents.put(item, mValues);
		    		}
		        }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    if (cursor != null)
		        cursor.close();
		}
	}
	
	private void getBirthEvent() {
		Cursor cur = null;
		try {
			String[] projection = new String[] { "contact_id", "data1"};
			// Picks contact data rows of the event kind whose type is birthday; the values are
			// written into the selection text, not passed as arguments.
			String selection = "mimetype='"
				+ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
				+ "' and "
				+ ContactsContract.CommonDataKinds.Event.TYPE
				+ "='"
				+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "'";
			cur = getActivity().getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, projection, selection,
					null, null);
			
			if (cur != null) {
				while (cur.moveToNext()) {
					// Rows with no start date are skipped.
					if (cur.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)) != null) {
						BirthDayInfo info = new BirthDayInfo();
						info.birthday = cur
								.getString(cur
										.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
						// Replaced by the day key, which addContactList then files the entry
						// under.
						info.birthday = generateBirthdayKey(info.birthday);
						info.contactId = cur
								.getString(cur
										.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						info.isSystem = true;
						// addContactList runs one contacts query per birthday row to fetch the
						// display name.
						addContactList(info);
					}
				}
			}
			Dao<Customer, String> dao = getDbHelper().getCustomerDao();
			QueryBuilder<Customer, String> builder = dao.queryBuilder();
			builder.where().isNotNull("birthday").and().ne("birthday", "");
			builder.orderBy("birthday", false);
			PreparedQuery<Customer> qp = builder.prepare();
			List<Customer> customers = dao.query(qp);
			for (Customer customer : customers) {
				BirthDayInfo info = new BirthDayInfo();
				info.birthday = customer.birthday;
				info.displayName = customer.chineseName;
				// remindTime keeps the stored birthday as parsed, while the key below uses the
				// current year.
				info.remindTime = DateUtil.parseToChinaDate(info.birthday);
				info.isSystem = false;
				String key = generateBirthdayKey(customer.birthday);
				List<Object> values = this.mEvents.get(key);
				if (values == null) {
					values = new ArrayList<Object>();
				}
				values.add(info);
				this.mEvents.put(key, values);
			}
		} catch (Exception e) {
			// Any failure in the provider or database part stops the rest of the birthday loading;
			// entries already added stay in mEvents.
			System.out.println(e.toString());
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
	}
	
	private String generateBirthdayKey(String birthday) {
		// Month and day come from the parsed birthday but the year from the current date, so each
		// birthday shows on this year's anniversary only; month index 11, day 24 becomes
		// currentYear-12-24.
		long milliseconds = DateUtil.parseToChinaDate(birthday);
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(milliseconds);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
	}
	
	private boolean isLeapYear(int year) {
		if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
			return true;
		else
			return false;
	}
	
	private void addContactList(BirthDayInfo info) {
		// Looks the contact up by _ID with a bound argument.
		Cursor cur = getActivity().getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, // 查询联系人数据
				null, ContactsContract.Contacts._ID
						+ "=?", // 查询条件
				new String[] { info.contactId }, null);
		// When no row matches, displayName stays unset but the entry is still added.
		if (cur != null && cur.moveToNext()) { // 根据联系人的ID获取此人的姓名
			info.displayName = cur
					.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		List<Object> mValues = this.mEvents.get(info.birthday);
		if (mValues == null) {
			mValues = new ArrayList<Object>();
		}
		mValues.add(info);
		this.mEvents.put(info.birthday, mValues);
		if (cur != null)
			cur.close();
	}

	private CalendarEventAdapter mCalenderAdapter;
	private Dialog mCalenderConfigDialog;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mListObjects, which the adapter shows in the same order.
		Object object = mListObjects.get(position);
		if (object instanceof Biz) {
			Biz biz = (Biz) object;
			Intent intent = new Intent(getActivity(),BizEditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("biz", biz);
			intent.putExtras(bundle);			
			startActivity(intent);
		} else if (object instanceof BirthDayInfo) {
			BirthDayInfo info = (BirthDayInfo) object;
			Intent intent = new Intent();
			// Only contact birthdays open a screen; tapping a customer birthday does nothing.
			if (info.isSystem) {
				Uri personUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI, info.contactId);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(personUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (object instanceof HashMap) {
			// System calendar entries are the HashMaps built in getSystemCalendarEvents.
			@SuppressWarnings({ "unchecked", "rawtypes" })
			HashMap event = (HashMap) object;
			String eventId =  (String)event.get("id");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("content://com.android.calendar/events/"+eventId));
			// The start and end times are passed as extras alongside the event URI.
			intent.putExtra("beginTime", Long.parseLong((String)event.get("dtstart")));
			intent.putExtra("endTime", Long.parseLong((String)event.get("dtend")));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	@Subscribe
	public void onEvent(Object event) {
		
		// Adding and editing a reminder both trigger a full reload, but only once the view exists.
		if (event == BusEvent.Biz_Add_Event) {
			if (this.mCalendarView != null) {
				this.loadAllEvents();
			}
		} else if (event == BusEvent.Biz_Edit_Event) {// 跟进记录添加或者修改后重新加载数据
			if (this.mCalendarView != null) {
				this.loadAllEvents();
			}
		}
	}
	private Dialog createCalenderConfigDialog() {

		ActivityHelper.ShowDialogParam param = new ActivityHelper.ShowDialogParam();		
		param.view = View.inflate(getActivity(),R.layout.calender_config_set, null);		
		
		// 初始化控件		
		final CheckBox cbShowBirthday =((CheckBox)param.view.findViewById(R.id.cbShowBirthday));
		final CheckBox cbBirthdayRemind =((CheckBox)param.view.findViewById(R.id.cbBirthdayRemind));
		final CheckBox cbEventRemind =((CheckBox)param.view.findViewById(R.id.cbEventRemind));
		
		// The checkboxes start from the view's current flags, not from the stored config.
		cbShowBirthday.setChecked(mCalendarView.isShowBirthday());
		cbBirthdayRemind.setChecked(mCalendarView.isBirthdayRemind());
		cbEventRemind.setChecked(mCalendarView.isEventRemind());
		
		param.positiveButtonName = getString(R.string.confirm);
		param.negativeButtonName = getString(R.string.cancel);
		param.style = R.style.calender_config_dialog;
		
		// 准备回调
		param.callback = new ShowDialogCallback() {
			@Override
			public void callback(boolean state) {
				if(state) {
					// Recorded before setShowBirthday overwrites the flag it is compared against.
					boolean showBirthdayChanged = false;
					if(mCalendarView.isShowBirthday() != cbShowBirthday.isChecked())
					{
						showBirthdayChanged = true;
					}
					mCalendarView.setShowBirthday(cbShowBirthday.isChecked());
					mCalendarView.setBirthdayRemind(cbBirthdayRemind.isChecked());
					mCalendarView.setEventRemind(cbEventRemind.isChecked());
					
					// Redraws with the new flags using the data already loaded.
					mCalendarView.updateCalendar();
					
					// Saved before loadAllEvents, because getEvents reads task_show_birthday from
					// the config.
					getHelper().saveConfig("task_show_birthday", cbShowBirthday.isChecked());
					getHelper().saveConfig("task_birthday_remind", cbBirthdayRemind.isChecked());
					getHelper().saveConfig("task_event_remind", cbEventRemind.isChecked());
					
					// Only birthday visibility changes what getEvents collects; the two remind
					// flags need nothing beyond the redraw above.
					if(showBirthdayChanged){
						loadAllEvents();
						}
					//发送广播
					Intent intent = new Intent("com.bellatro.bnote.calender.config");
					getActivity().sendBroadcast(intent);
				}
			}
		};

		Dialog dialog = getHelper().showDialog(param);
		return dialog;
	}
	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);
		// A new dialog is built on every click, starting from the current flags.
		mCalenderConfigDialog = this.createCalenderConfigDialog();
		mCalenderConfigDialog.show();
	}
	
	@Override
	protected void doRightButtonClick(View v) {
		super.doRightButtonClick(v);
		try {
			// Asks any app able to insert a calendar event; the new event reaches this screen
			// through the content observer.
			Intent intent = new Intent("android.intent.action.INSERT");  
			intent.setType("vnd.android.cursor.item/event");  
			startActivity(intent); 
		} catch (ActivityNotFoundException e) {
			getHelper().showMessage(R.string.text_can_not_open_calendar_with_no_program);
		}
	}
	
	@Subscribe
	public void onBizStateChangedEvent(Object event){
		if (event == BusEvent.BIZ_STATE_CHANGED) {
			// Marks loaded data as outdated after a state change; it does not start a reload
			// itself.
			mDataLoaded = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("page_calendar");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("page_calendar");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		BnoteApplication.bus.unregister(this);
		// The same observer object was registered for both URIs, and this one call removes it.
		getActivity().getContentResolver().unregisterContentObserver(this.mCalendarObserver);
	}
	
	private class CalenderContentObserver extends ContentObserver{

		public CalenderContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Runs on the Handler's thread; each notification starts a new full load.
			loadAllEvents();
		}
		
	}
}
