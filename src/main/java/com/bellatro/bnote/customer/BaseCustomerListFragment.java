/*
 * Base fragment that shows the parent CustomerMainFragment's customers in a sectioned ListView
 * with a side index bar and an overlay TextView added to the window; subclasses choose the order
 * and the sections through sortData and getSectionizer. onCreate adds the overlay and gets the
 * DAO, onCreateView binds the views, and onActivityCreated sorts the list and builds the adapters,
 * so the code relies on that lifecycle order. A long-press delete marks the customer Delete
 * locally, drops it from the list and posts /customer/delete; a successful response then removes
 * the record from the database. doAddCustomer and doEditCustomer apply payloads carried on the bus
 * event constants.
 */
package com.bellatro.bnote.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpFragment;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.service.DBService;
import com.bellatro.bnote.widget.Sectionizer;
import com.bellatro.bnote.widget.SideBar;
import com.bellatro.bnote.widget.SimpleSectionAdapter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public abstract class BaseCustomerListFragment extends BaseHttpFragment
		implements AdapterView.OnItemClickListener {
	
	private SideBar mIndexBar;
	private ListView mListView;
	private TextView mDialogText;

	private CustomerAdapter mCustomerAdapter;
	private List<Customer> mCustomers;

	private Customer mCustomer;

	private Dao<Customer, String> mCustomerDao;
	private SimpleSectionAdapter<Customer> mSectionAdapter;

	/**
	 * The group id tags this fragment's menu items, so onContextItemSelected can tell them apart
	 * from items added by other fragments.
	 */
	private int CUSTOMER_MENU_GROUP_ID = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDialogText = (TextView) LayoutInflater.from(mActivity).inflate(
				R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		WindowManager windowManager = (WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE);
		// NOT_TOUCHABLE and NOT_FOCUSABLE let touches and keys pass through the overlay to the
		// activity beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// The overlay is attached to the window directly, not to the fragment's views, so
		// onDestroy must remove it.
		windowManager.addView(mDialogText, lp);
		// If the DAO cannot be obtained, only the stack trace is printed and mCustomerDao stays
		// null.
		try {
			mCustomerDao = getDbHelper().getCustomerDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customer_list, null);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mIndexBar = (SideBar) view.findViewById(R.id.sideBar);
		mIndexBar.setVisibility(View.VISIBLE);
		mIndexBar.setTextView(mDialogText);

		return view;
	}

	public void hideIndexBar() {
		mIndexBar.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The parent must be a CustomerMainFragment, or this cast throws ClassCastException.
		CustomerMainFragment parentFragment = (CustomerMainFragment) getParentFragment();
		mCustomers = parentFragment.getCustomers();
		// The subclass sorts the list in place before the adapters are built from it.
		sortData(mCustomers);
		mCustomerAdapter = new CustomerAdapter(mActivity, mCustomers);
		Sectionizer<Customer> selectionizer = getSectionizer();
		mSectionAdapter = new SimpleSectionAdapter<Customer>(mActivity,
				mCustomerAdapter, R.layout.section_header, R.id.title,
				selectionizer);
		mListView.setAdapter(mSectionAdapter);
		mIndexBar.setListView(mListView);
		registerForContextMenu(mListView);

	}

	protected abstract <T> Sectionizer<T> getSectionizer();

	protected abstract void sortData(List<Customer> customers);

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos is a position in the ListView, whose adapter is mSectionAdapter, so the item is
		// looked up there.
		Customer customer = (Customer) mSectionAdapter.getItem(pos);
		Intent intent = new Intent(mActivity, CustomerViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("customer", customer);
		intent.putExtras(bundle);
		startSlideActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(CUSTOMER_MENU_GROUP_ID, R.id.delete, Menu.NONE,
				R.string.delete);
		menu.add(CUSTOMER_MENU_GROUP_ID, R.id.cancel, Menu.NONE,
				R.string.cancel);
		menu.setHeaderTitle(R.string.operation);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// Returning false for items from other groups lets the normal menu handling pass them on
		// to other handlers.
		if (item.getGroupId() != CUSTOMER_MENU_GROUP_ID) {
			result = false;
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			switch (item.getItemId()) {
			case R.id.delete: {
				// info.id is the id that the list's adapter reports for the pressed row;
				// deleteCustomerFromLocal uses it as an index into mCustomers.
				deleteCustomerFromLocal(info.id);
				break;
			}
			case R.id.cancel:
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;
	}

	/**
	 * A soft delete: the row is kept with syncState 'D', removed from memory and from the screen,
	 * and then a server delete is sent. mCustomer remembers the record so that onHttpSuccess knows
	 * which one to remove; a second delete before the response overwrites it.
	 */
	private void deleteCustomerFromLocal(long id) {
		mCustomer = mCustomers.get((int) id);
		try {
			mCustomer.syncState = SyncState.Delete.getRemark();
			mCustomerDao.update(mCustomer);
			mCustomers.remove(mCustomer);
			mSectionAdapter.notifyDataSetChanged();
			deleteCustomerFromServer(mCustomer.id);
			// For example, deleting the only remaining customer leaves a size of 0, and
			// No_Customer_Event is posted.
			if (mCustomers.size() == 0) {
				BnoteApplication.bus.post(BusEvent.No_Customer_Event);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void deleteCustomerFromServer(String id) {
		// The token travels as a plain parameter, while uid and the customer's id (as appid) go as
		// JSON under "data"; the request code is 0.
		JTHttpRequestParams params = new JTHttpRequestParams();
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("uid", mAccount.getUid());
		jsonMap.put("appid", id);
		params.putJsonData("data", jsonMap);
		params.put("token", mAccount.getToken());
		httpPost("/customer/delete", params, 0);
	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode,
			Header[] headers, HttpResponseBaseInfo responseContent) {
		// This class sends only the delete request, so success removes mCustomer from the
		// database; on failure the row stays marked 'D'.
		if (responseContent.isSuccess()) {
			try {
				DBService.deleteCustomer(getDbHelper(), mCustomer);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WindowManager windowManager = (WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(mDialogText);
		// mListView is null if onCreateView never ran, so unregistering is skipped in that case.
		if (mListView != null) {
			unregisterForContextMenu(mListView);
		}
	}

	public void doAddCustomer() {
		// The payload is read from the shared enum field that the poster set before posting; when
		// it is null, nothing changes.
		Customer customer = (Customer) BusEvent.Customer_Add_Event.data;
		if (customer != null) {
			// The insert position does not matter, because sortData reorders the list right after.
			mCustomers.add(0, customer);
			sortData(mCustomers);
			mCustomerAdapter.setCustomers(mCustomers);
			mSectionAdapter.notifyDataSetChanged();
		}
	}

	public void doEditCustomer() {
		// Only the first customer with the same id is replaced and the list is re-sorted; when no
		// id matches, the list is left unchanged.
		Customer customer = (Customer) BusEvent.Customer_Edit_Event.data;
		if (customer != null) {
			for (Customer c : mCustomers) {
				if (customer.id.equals(c.id)) {
					int index = mCustomers.indexOf(c);
					mCustomers.set(index, customer);
					sortData(mCustomers);
					mCustomerAdapter.setCustomers(mCustomers);
					mSectionAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
}
