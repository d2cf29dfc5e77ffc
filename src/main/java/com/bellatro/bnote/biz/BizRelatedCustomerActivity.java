/*
 * Shows the signed-in account's customers, minus those marked for deletion, as a sectioned list
 * with checkboxes and returns the checked ones to the caller. onCreate reads any already-selected
 * customers from the intent, and loadData queries the database off the UI thread. When the query
 * finishes, onPostExecute picks the empty or content layout, builds the sorted list, its side
 * index bar and letter overlay, and wires the new-customer buttons. The adapter holds the
 * selection, which the confirm button sends back as the result, and customers added elsewhere
 * arrive over the event bus. onDestroy cancels the load, removes the overlay and unregisters from
 * the bus.
 */
package com.bellatro.bnote.biz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.customer.ContactsSelectActivity;
import com.bellatro.bnote.customer.CustomerEditActivity;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.PinyinUtil;
import com.bellatro.bnote.util.ShowItemSelectDialogCallback;
import com.bellatro.bnote.widget.Sectionizer;
import com.bellatro.bnote.widget.SideBar;
import com.bellatro.bnote.widget.SimpleSectionAdapter;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择业务关联的客户界面
 */
public class BizRelatedCustomerActivity extends BaseHttpActivity {
	/**
	 * Filled by the background query, or set empty on a query error, then sorted in setListView
	 * and handed to the adapter as the same list, so onEvent's insert is seen by both.
	 */
	private List<Customer> mCustomers;
	private BizRelatedCustomerAdapter mCustomerAdapter;
	private SimpleSectionAdapter<Customer> mSectionAdapter;

	private ListView mListView;
	private SideBar mIndexBar;
	private TextView mDialogText;

	private View mContentLayout, mEmptyLayout;
	protected Dialog mNewCustomerSelectDialog;

	protected static final int REQUEST_NEW_CUSTOMER = 0x191;

	/**
	 * Null when the caller sent no "selectedCustomers" extra; the adapter then starts from its own
	 * empty list.
	 */
	private ArrayList<Customer> selectedCustomers;// 已经选择过的联系人
	private AsyncTask<Void, Void, Void> mLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedCustomers = getIntent().getParcelableArrayListExtra(
				"selectedCustomers");

		setContentView(R.layout.biz_related_customer);

		View rootView = getWindow().getDecorView();
		super.setLeftButton(rootView, R.string.back_button, true);
		super.setRightButton(rootView, R.string.confirm);
		super.setTitle(rootView, R.string.title_biz_select_related_customers);

		// Registered here and unregistered in onDestroy, so onEvent only receives events while
		// this screen exists.
		BnoteApplication.bus.register(this);

		mContentLayout = findViewById(R.id.content_layout);
		mEmptyLayout = findViewById(R.id.empty_layout);

		loadData();

	}

	private void loadData() {
		// Kept in a field so onDestroy can cancel a load that is still running.
		mLoadTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				getHelper().showSimpleLoadDialog();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Dao<Customer, String> customerDao = getDbHelper()
							.getCustomerDao();
					QueryBuilder<Customer, String> queryBuilder = customerDao
							.queryBuilder();
					// Keeps only rows whose syncState is not the delete marker and whose uid is
					// the signed-in account's, so customers pending deletion and other accounts'
					// customers are left out.
					queryBuilder
							.where()
							.ne("syncState",
									SyncState.Delete.getRemark()).and()
							.eq("uid", BizRelatedCustomerActivity.this.mAccount.getUid());

					mCustomers = queryBuilder.query();
				} catch (SQLException e) {
					e.printStackTrace();
					// An empty list, rather than null, lets onPostExecute show the empty layout
					// without failing.
					mCustomers = new ArrayList<Customer>();
				}

				return null;
			}

			// Runs on the UI thread after the query, unless the screen was destroyed first. The
			// empty or content layout is chosen first, then the list and the new-customer buttons
			// are set up, and the loading dialog is closed last.
			protected void onPostExecute(Void result) {
				showOrHidenEmptyLayout();
				setListView();
				setNewCustomerButton();

				getHelper().dismissSimpleLoadDialog();

			}

		}.execute();
	}

	/**
	 * Also run from onEvent after an insert, so a first added customer replaces the empty layout
	 * with the list.
	 */
	private void showOrHidenEmptyLayout() {
		if (mCustomers.size() == 0) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);

		} else {
			mEmptyLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setListView() {

		// Sorting happens before the adapters are built, so rows and section titles follow the
		// same order and names with the same initial sit next to each other.
		NameComparator nameComparator = new NameComparator();
		Collections.sort(mCustomers, nameComparator);

		// The adapter gets the caller's selection list, so checking rows changes that list
		// directly.
		mCustomerAdapter = new BizRelatedCustomerAdapter(this, mCustomers,
				selectedCustomers, httpProxy);

		NameSectionizer nameSectionizer = new NameSectionizer();
		// Wraps the customer adapter and adds header rows inflated from section_header, whose
		// title text comes from NameSectionizer.
		mSectionAdapter = new SimpleSectionAdapter<Customer>(this,
				mCustomerAdapter, R.layout.section_header, R.id.title,
				nameSectionizer);
		mListView = (ListView) findViewById(android.R.id.list);
		mIndexBar = (SideBar) findViewById(R.id.sideBar);
		mIndexBar.setVisibility(View.VISIBLE);
		// Inflated without a parent and hidden; the side bar is given it below to show the current
		// letter.
		mDialogText = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// A floating letter overlay. It is not touchable and not focusable, so touches and focus
		// stay with the list. It is removed again in onDestroy, which also cancels a load still
		// running, so it is never added after the screen has gone.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(mDialogText, lp);
		mIndexBar.setTextView(mDialogText);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling the checkbox fires the adapter's onCheckedChanged, which adds or
				// removes the row's customer from the selection.
				BizRelatedCustomerAdapter.ViewHolder v = (BizRelatedCustomerAdapter.ViewHolder) view.getTag();
				boolean check = v.cbSelectCustomer.isChecked();
				v.cbSelectCustomer.setChecked(!check);
			}
		});

		mListView.setAdapter(mSectionAdapter);
		mIndexBar.setListView(mListView);
	}

	private void setNewCustomerButton() {
		ImageView imgNewCustomer = (ImageView) findViewById(R.id.imgNewCustomer);
		Button btnNewCustomer = (Button) findViewById(R.id.new_button);

		btnNewCustomer.setText(R.string.text_new);

		imgNewCustomer.setOnClickListener(mNewCustomerListener);
		btnNewCustomer.setOnClickListener(mNewCustomerListener);
	}

	/**
	 * Shared by the image and the button; the dialog is built on the first click and reused after.
	 */
	private View.OnClickListener mNewCustomerListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (mNewCustomerSelectDialog == null) {
				mNewCustomerSelectDialog = createNewCustomerSelectDialog();
			}

			mNewCustomerSelectDialog.show();
		}
	};

	private Dialog createNewCustomerSelectDialog() {
		// The order of these items is the index the callback's switch receives: 0 create, 1 scan a
		// name card, 2 pick from contacts.
		String[] items = { getString(R.string.new_customer_by_create),
				getString(R.string.new_customer_by_scan_namecard),
				getString(R.string.new_customer_by_from_contacts) };

		String title = getString(R.string.select_how_to_new_customer);

		ShowItemSelectDialogCallback showItemSelectDialogCallback = new ShowItemSelectDialogCallback() {

			public void callback(int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent(
							BizRelatedCustomerActivity.this,
							CustomerEditActivity.class);
					// Started without asking for a result, so this screen learns of the new
					// customer only through onEvent.
					startActivity(intent);
					break;
				case 1:
					Intent intent1 = new Intent(
							BizRelatedCustomerActivity.this,
							CustomerEditActivity.class);
					// Boolean extra asking the edit screen to start from a name card.
					intent1.putExtra("extra_process_name_card",
							true);
					startActivity(intent1);
					break;
				case 2:
					Intent intent2 = new Intent(
							BizRelatedCustomerActivity.this,
							ContactsSelectActivity.class);
					startActivity(intent2);
					break;
				}

			}
		};

		Dialog dialog = getHelper().createItemSelectDialog(title, items,
				showItemSelectDialogCallback);
		return dialog;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);
		finishWithSlide();
	}

	@Override
	protected void doRightButtonClick(View v) {
		super.doRightButtonClick(v);
		
		doSelectCustomer();
	}

	private void doSelectCustomer() {
		// This is the adapter's live list, which is the caller's own list object when one was
		// passed in.
		ArrayList<Customer> customers = mCustomerAdapter.getSelectedCustomers();
		Intent intent = new Intent();
		// Uses the same "selectedCustomers" key that onCreate reads, so the caller can send the
		// result back in when opening this screen again.
		intent.putParcelableArrayListExtra("selectedCustomers",customers);
		setResult(Activity.RESULT_OK, intent);
		finishWithSlide();
	}

	/**
	 * 创建成功之后可以通过Otto事件总线的方式，自动刷新列表
	 * 
	 * @param event
	 */
	@Subscribe
	public void onEvent(Object event) {
		// Compares by identity with the event constant and takes the customer from that constant's
		// data field; other bus events are ignored.
		if (event == BusEvent.Customer_Add_Event) {
			Customer customer = (Customer) BusEvent.Customer_Add_Event.data;
			if (customer != null) {
				// Inserted at index 0 without re-sorting, so a new customer appears at the top
				// whatever its name.
				mCustomers.add(0, customer);
				mCustomerAdapter.setCustomers(mCustomers);
				mCustomerAdapter.notifyDataSetChanged();
				showOrHidenEmptyLayout();
			}
		}
	}

	// 联系人姓名排序比较器
	class NameComparator implements Comparator<Customer> {
		@Override
		public int compare(Customer c1, Customer c2) {
			// Joins both name fields, keeps at most the first two characters ("Anna" becomes "An",
			// "A" stays "A"), then compares their upper-cased pinyin. Names equal on those two
			// characters compare equal, and Collections.sort is stable, so they keep the query's
			// order.
			String c1Name = c1.chineseName + c1.englishName;
			String c2Name = c2.chineseName + c2.englishName;

			c1Name = c1Name.substring(0, c1Name.length() > 1 ? 2 : c1Name.length());
			c2Name = c2Name.substring(0, c2Name.length() > 1 ? 2 : c2Name.length());

			// 根据拼音排序
			String pinyin1 = PinyinUtil.getPinyin(c1Name).toUpperCase();
			String pinyin2 = PinyinUtil.getPinyin(c2Name).toUpperCase();

			return pinyin1.compareTo(pinyin2);
		}
	}

	// 联系人姓名分类器，关联到section adapter
	class NameSectionizer implements Sectionizer<Customer> {
		@Override
		public String getSectionTitleForItem(Customer customer) {
			// "#" is used only when both name fields join to an empty string; otherwise the title
			// is the first upper-case letter of the pinyin of the first character.
			String sectionTitle = "#";
			String name = customer.chineseName + customer.englishName;

			if (name.length() > 0) {
				sectionTitle = PinyinUtil.getPinyin(name.charAt(0)).toUpperCase()
						.substring(0, 1);
			}

			return sectionTitle;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With false the running query is not interrupted, but onPostExecute no longer runs after
		// a cancel, so no views or overlay are set up for a destroyed screen.
		mLoadTask.cancel(false);
		getHelper().dismissSimpleLoadDialog();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Null when the load never reached setListView, in which case no overlay was added and
		// none must be removed.
		if (mDialogText != null)
			windowManager.removeView(mDialogText);
		BnoteApplication.bus.unregister(this);

		if (mNewCustomerSelectDialog != null)
			mNewCustomerSelectDialog.dismiss();
	}

}
