/*
 * Shows the device address book as a list grouped under the first pinyin letter of each contact's
 * name, with a side index bar, and flags contacts that match a stored customer of the current
 * account. onCreate builds the list, the floating letter overlay and the adapter chain, then calls
 * loadData. loadData runs an AsyncTask whose background step fills and sorts mAllContacts, and
 * whose onPostExecute hands that list to the adapter and closes the load dialog. onDestroy removes
 * the overlay and releases the adapter.
 */
package com.bellatro.bnote.customer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.pojo.Contact;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.PinyinUtil;
import com.bellatro.bnote.widget.Sectionizer;
import com.bellatro.bnote.widget.SideBar;
import com.bellatro.bnote.widget.SimpleSectionAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择隐形客户
 */
public class ContactsSelectActivity extends BaseActivity {

	private final static String TAG = ContactsSelectActivity.class.getSimpleName();

	private SideBar mIndexBar;
	private ListView mListView;
	private TextView mDialogText;
	/**
	 * Filled only by loadContacts on the background thread and read by the adapter after
	 * onPostExecute; it is never cleared, so a second load would append duplicates.
	 */
	private List<Contact> mAllContacts = new ArrayList<Contact>();

	private SimpleSectionAdapter<Contact> mSectionAdapter;
	private ContactAdapter mContactAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_select);
		// The letter overlay has no parent view; it goes straight into the WindowManager as a
		// non-touchable, non-focusable window so the side bar can show the current letter over the
		// list, and onDestroy must remove it again.
		mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
	
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
						android.view.WindowManager.LayoutParams.WRAP_CONTENT,
						android.view.WindowManager.LayoutParams.WRAP_CONTENT, 
						android.view.WindowManager.LayoutParams.TYPE_APPLICATION,
						android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
		windowManager.addView(mDialogText, lp);

		mListView = (ListView) findViewById(android.R.id.list);
		mIndexBar = (SideBar) findViewById(R.id.sideBar);
		mIndexBar.setVisibility(View.VISIBLE);
		mIndexBar.setTextView(mDialogText);

		View rootView = getWindow().getDecorView();
		super.setTitle(rootView, R.string.title_select_contact);
		super.setLeftButton(rootView, R.string.back_button, true);
		
		// The adapter starts with its own empty list; onPostExecute hands it the list that the
		// background load filled, so the list view never sees rows change off the UI thread.
		mContactAdapter = new ContactAdapter(this, new ArrayList<Contact>(), mAccount);

		// The section adapter wraps mContactAdapter and adds a header row wherever the
		// sectionizer's title changes, using the section_header layout and its title view.
		Sectionizer<Contact> selectionizer = new NameSectionizer();
		mSectionAdapter = new SimpleSectionAdapter<Contact>(this, mContactAdapter, 
				R.layout.section_header, R.id.title, selectionizer);
		mListView.setAdapter(mSectionAdapter);

		mIndexBar.setListView(mListView);

		loadData();
	}

	private void loadData() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				getHelper().showSimpleLoadDialog();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Sorting must follow loading because it reorders the complete list; both mutate
				// mAllContacts off the UI thread before the adapter ever holds it.
				loadContacts();
				// 排序
				sortData(mAllContacts);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mContactAdapter.setContacts(mAllContacts);
				mContactAdapter.notifyDataSetChanged();	
				getHelper().dismissSimpleLoadDialog();
			}
		}.execute();
	}

	/**
	 * 读取通讯录
	 */
	private void loadContacts() {
		ContentResolver resolver = this.getContentResolver();
		// 游标
		Cursor cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.DISPLAY_NAME
				+ " != '' " + "and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0 ", null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		while (cur.moveToNext()) {
			// get the user's name
			int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int phoneColumn = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
			int phoneNum = cur.getInt(phoneColumn);

			Contact contact = new Contact();
			contact.id = cur.getString(idColumn);
			contact.displayName = cur.getString(displayNameColumn);

			// get the user's phone
			if (phoneNum > 0) {
				Cursor phone = null;
				try {
					// Any failure in the phone lookup is swallowed, so the contact is still added,
					// just without a phone from this step; finally closes the cursor either way.
					phone = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contact.id, null, null);
					if (phone.moveToFirst()) {
						final int PHONE_COLUMN_INDEX = phone.getColumnIndex(Phone.NUMBER);
						contact.phone = phone.getString(PHONE_COLUMN_INDEX);
					}
				} catch (Exception e) {
					
				}finally{
					if (phone != null && !phone.isClosed()) {
						phone.close();
					}
				}
			}

			mAllContacts.add(contact);
		}
		cur.close();

		// 检查是否为隐形客户
		try {
			Dao<Customer, String> customerDao = getDbHelper().getCustomerDao();
			QueryBuilder<Customer, String> builder = customerDao.queryBuilder();
			builder.where().eq("uid", mAccount.getUid())
					.and().ne("syncState", SyncState.Delete.getRemark())
					.and().ne("contactId", "");
			LogUtil.d(TAG, "SQL:" + builder.prepareStatementString());
			List<Customer> customers = builder.query();
			for(Customer customer : customers){
				List<String> names = customer.getNames();
				List<String> phones = customer.getPhones();
				for (Contact con : mAllContacts) {
					final boolean hasName = names.contains(con.displayName);
					final boolean hasPhones = phones.contains(con.phone);
					if (hasName && hasPhones) {
						LogUtil.d(TAG, "hasName:" + hasName + ", hasPhones:" + hasPhones);
						// 是个隐形客户
						con.isCustomer = true;
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(mDialogText);
		mContactAdapter.release();
	}
	
	protected void sortData(List<Contact> contacts){
		// 按姓名字母排序
		NameComparator comparator = new NameComparator();
		Collections.sort(contacts, comparator);
	}
	
	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);
		finish();
	}

	/**
	 * 按名称排序
	 */
	class NameComparator implements Comparator<Contact> {

		public NameComparator() {
		}

		@Override
		public int compare(Contact c1, Contact c2) {
			// Compares the uppercase pinyin of at most the first two characters of each name, so a
			// three-character and a two-character name sharing those two characters compare equal
			// and, since Collections.sort is stable, keep their query order.
			String c1Name = c1.displayName;
			String c2Name = c2.displayName;

			// 只取姓名前两个字的拼音进行比较
			c1Name = c1Name.substring(0, c1Name.length() > 1 ? 2 : c1Name.length());
			c2Name = c2Name.substring(0, c2Name.length() > 1 ? 2 : c2Name.length());
			String pinyin1 = PinyinUtil.getPinyin(c1Name).toUpperCase();
			String pinyin2 = PinyinUtil.getPinyin(c2Name).toUpperCase();
			return pinyin1.compareTo(pinyin2);
		}
	}

	/**
	 * 根据客户姓名分tag组
	 */
	class NameSectionizer implements Sectionizer<Contact> {
		@Override
		public String getSectionTitleForItem(Contact contact) {
			// The title is the first letter of the uppercase pinyin of the name's first character;
			// "#" is used only for an empty name, which the contact query excludes.
			String name = contact.displayName;
			String tag = "#";
			if (name.length() > 0) {
				tag = PinyinUtil.getPinyin(name.charAt(0)).toUpperCase().substring(0, 1);
			}
			return tag;
		}
	}
}
