/*
 * Screen for creating or editing one business item: it loads the user's state choices and any
 * linked customers from the local ORMLite database, lets the user set name, state, importance,
 * memo, reminder time and customers, then stores the item and posts it to the server. onCreate
 * reads the extras, fills the state caches, binds the views and only then calls setData, which
 * needs both the views and mTotalBizStates. Saving writes the Biz row with an Add or Update sync
 * state, rewrites its CustomerBiz link rows, posts a bus event and sends an HTTP request. A
 * success reply marks the row Synced. The comma-joined customer ids in mReleatedCustomerIds are
 * built by setReleatedCustomers and sent by getParamsData.
 */
package com.bellatro.bnote.biz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.DateTimePickerDialog;
import com.bellatro.bnote.widget.MySwitch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 项目编辑
 * 
 */
public class BizEditActivity extends BaseHttpActivity {
	/**
	 * Request code for BizRelatedCustomerActivity; onActivityResult only takes the customer list
	 * back when this code and RESULT_OK match.
	 */
	protected static final int BIZ_RELATED_CUSTOMERS_SELECT_REQUEST_CODE = 100;
	/**
	 * Passed to httpPost as whichRequest and handed back to the HTTP callbacks.
	 */
	private static final int HTTP_REQUEST_BIZ_ADD = 1;
	private static final int HTTP_REQUEST_BIZ_UPDATE = 2;

	/**
	 * Only enabled states, keyed by stateId; these are the choices in the state dialog.
	 */
	private SparseArray<BizState> mBizStates = new SparseArray<BizState>();
	/**
	 * Every state of the user, enabled or not, keyed by stateId, so a biz whose state was later
	 * disabled can still show its text.
	 */
	private SparseArray<BizState> mTotalBizStates = new SparseArray<BizState>();

	private TextView mTvBizState;
	private Biz mBiz;
	private DateTimePickerDialog mRemindDateTimePickerDialog;
	private AlertDialog mBizStateSelectDialog;
	private EditText mEdtBizMemo;
	private MySwitch mSwitch;
	private TextView mTvBizCustomers;
	private TextView mTvBizUpdateTime;
	private EditText mEdtBizName;
	private EditText mTvBizRemindTime;
	/**
	 * Comma-joined ids of the linked customers, rebuilt by setReleatedCustomers and sent as
	 * "cids".
	 */
	private String mReleatedCustomerIds = "";
	private LinearLayout mBizStateItem;
	private LinearLayout mBizCustomersItem;
	private LinearLayout mBizRemindTimeItem;
	private ImageView mImgBizRemindTimeClear;
	/**
	 * Customer handed in by the caller; setData links it to the biz unless it is already linked.
	 */
	private Customer mRelatedCustomer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.biz_edit);
		final View rootView = getWindow().getDecorView();
		
		super.setLeftButton(rootView, R.string.back_button, true);
		super.setRightButton(rootView, R.string.save_button);

		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			mRelatedCustomer = bundle.getParcelable("relatedCustomer");
			mBiz = bundle.getParcelable("biz");
		}
		
		if (mBiz == null) {
			mBiz = new Biz();
		}
		// Set to now before setData, so the screen shows the current time rather than the stored
		// one; saveBiz stamps it again.
		mBiz.updateTime = new Date().getTime();
		
		// An empty id marks a new biz; saveBiz uses the same test to choose create or update.
		if (TextUtils.isEmpty(mBiz.id)) {
			super.setTitle(rootView, R.string.title_new_biz);
		} else {
			super.setTitle(rootView, R.string.title_edit_biz);
		}

		// Must run before setData, which looks up the biz state in mTotalBizStates.
		queryBizStates();

		initViewField();
		
		setData();
	}
	
	private void initViewField() {
		mEdtBizName = (EditText) findViewById(R.id.edtBizName);
		mTvBizCustomers = (TextView) findViewById(R.id.tvBizCustomers);
		mBizCustomersItem = (LinearLayout) findViewById(R.id.llBizCustomersItem);
		mTvBizState = (TextView) findViewById(R.id.tvBizState);
		mBizStateItem = (LinearLayout) findViewById(R.id.llBizStateItem);
		mSwitch = (MySwitch) findViewById(R.id.bizSwitch);
		mEdtBizMemo = (EditText) findViewById(R.id.edtBizMemo);
		mTvBizUpdateTime = (TextView) findViewById(R.id.tvBizUpdateTime);
		mTvBizRemindTime = (EditText) findViewById(R.id.tvBizRemindTime);
		mBizRemindTimeItem = (LinearLayout) findViewById(R.id.llBizRemindTimeItem);
		mImgBizRemindTimeClear = (ImageView) findViewById(R.id.ibtnBizRemindTimeClear);
	}

	/**
	 * Rebuilds both the display text and the id list from mBiz.customers. Example: customers with
	 * ids "a" and "b" give two lines of names and ids "a,b".
	 */
	private void setReleatedCustomers() {
		String customers = "";
		mReleatedCustomerIds = "";
		for (Customer customer : mBiz.customers) {
			customers += "\n" + customer.chineseName + customer.englishName;

			if (!TextUtils.isEmpty(mReleatedCustomerIds)) {
				mReleatedCustomerIds += ",";
			}
			mReleatedCustomerIds += customer.id;
		}

		if (mBiz.customers.size() <= 0) {
			mReleatedCustomerIds = "";
		}

		if (customers.length() > 0) {
			// Drops the leading newline added before the first name.
			customers = customers.substring(1);
		}
		mTvBizCustomers.setText(customers);
	}

	/**
	 * 从数据库中获取已关联的客户信息，放入mBiz的customers内
	 * 通过CustomerBiz与Customer连表选取出相关信息
	 */
	private void getReleatedCustomersFromDb() {
		// The inner query selects customer_id from the link rows for this user and biz, and the
		// outer query loads the customers whose id is in that set. On SQLException mBiz.customers
		// keeps its old value.
		try {
			QueryBuilder<CustomerBiz, String> customerBizQb = getDbHelper().getCustomerBizDao().queryBuilder();
			customerBizQb.selectColumns("customer_id");
			customerBizQb.where().eq("uid", mAccount.getUid()).and().eq("biz_id", mBiz.id);
			LogUtil.d(TAG, "SQL:" + customerBizQb.prepareStatementString());
			
			Dao<Customer, String> customerDao = getDbHelper().getCustomerDao();
			QueryBuilder<Customer, String> customerQb = customerDao.queryBuilder();
			PreparedQuery<Customer> qp = customerQb.where().in("id", customerBizQb).prepare();
			mBiz.customers = customerDao.query(qp);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void setData() {
		if (!TextUtils.isEmpty(mBiz.name)) {
			mEdtBizName.setText(mBiz.name);
		}
		
		// Only an existing biz has links in the database; the passed-in customer is appended to
		// what was loaded unless already linked, or starts the list of a new biz.
		if (mBiz.id != null) {
			getReleatedCustomersFromDb();
		}
		if (mRelatedCustomer != null) {
			if (mBiz.customers == null) {
				mBiz.customers = new ArrayList<Customer>();
			}
			boolean linked = false;
			for (Customer customer : mBiz.customers) {
				// Matching is by id, since the passed-in object and the loaded rows are different
				// instances.
				linked |= customer.id.equals(mRelatedCustomer.id);
			}
			if (!linked) {
				mBiz.customers.add(mRelatedCustomer);
			}
		}
		
		if (mBiz.customers != null) {
			setReleatedCustomers();
		}

		// A negative bizState means no state has been chosen; saveBiz refuses to save in that
		// case.
		if (mBiz.bizState >= 0) {
			LogUtil.d(TAG, "" + mBiz.bizState);
			BizState state = mTotalBizStates.get(mBiz.bizState);
			mTvBizState.setText(state.text);
		}
		
		mSwitch.setChecked(mBiz.important);
		
		if (!TextUtils.isEmpty(mBiz.remark)) {
			mEdtBizMemo.setText(mBiz.remark);
		}
		
		mTvBizUpdateTime.setText(DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_TIME_PATTERN, mBiz.updateTime));
		// Zero means no reminder, so the field stays empty.
		if (mBiz.remindTime != 0) {
			mTvBizRemindTime.setText(DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND, mBiz.remindTime));
		}
		
		// ONE: 单击选择项目状态
		mBizStateItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBizStateSelectDialog == null) {
					createBizStateDialog();
				}
				mBizStateSelectDialog.show();
			}
		});
		
		// TWO: 选择关联的客户
		mBizCustomersItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BizEditActivity.this, BizRelatedCustomerActivity.class);
				intent.putParcelableArrayListExtra("selectedCustomers", (ArrayList<? extends Parcelable>) mBiz.customers);
				startActivityForResult(intent, BIZ_RELATED_CUSTOMERS_SELECT_REQUEST_CODE);
			}
		});
		
		// THREE: 单击选择提醒时间
		mBizRemindTimeItem.setOnClickListener(mRemindTimeListener);

		// 不弹出系统键盘
		mTvBizRemindTime.setInputType(InputType.TYPE_NULL);
		mTvBizRemindTime.setOnClickListener(mRemindTimeListener);
		
		getHelper().bindInputAndClear(mTvBizRemindTime, mImgBizRemindTimeClear);
	}

	/**
	 * Shared by the reminder row and its text field. The picker is built once, then re-initialized
	 * with the current remindTime on every show.
	 */
	private OnClickListener mRemindTimeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRemindDateTimePickerDialog == null) {
				createRemindDateTimePickerDialog();
			}
			
			mRemindDateTimePickerDialog.init(mBiz.remindTime);
			mRemindDateTimePickerDialog.show();
		}
	};
	
	/**
	 * 查询并设置所有的项目状态
	 */
	private void queryBizStates() {
		// Loads from the database only while the cache is empty, so repeated calls reuse the first
		// result.
		int size = mTotalBizStates.size();
		
		try {
			if (size <= 0) {
				Dao<BizState, Integer> bizStateDao = getDbHelper().getBizStateDao();
				QueryBuilder<BizState, Integer> builder = bizStateDao.queryBuilder();
				builder.where().eq("uid", mAccount.getUid());
				LogUtil.d(TAG, "SQL:" + builder.prepareStatementString());
				List<BizState> bizStates = builder.query();
				for (BizState bizState : bizStates) {
					// Every state goes into the full map; only enabled ones also go into the
					// choice map.
					mTotalBizStates.put(bizState.stateId, bizState);
					if (bizState.enable) {
						mBizStates.put(bizState.stateId, bizState);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建一个时间选择器
	 */
	protected void createRemindDateTimePickerDialog() {
		// With no reminder the picker starts at now; saveBiz resets remindTime to 0 if the field
		// is still empty at save time.
		if (mBiz.remindTime == 0) {
			mBiz.remindTime = new Date().getTime();
		}
		
		mRemindDateTimePickerDialog = DateTimePickerDialog
				.createDialog(this)
				.init(mBiz.remindTime)
				.setButtonOkOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar calendar = mRemindDateTimePickerDialog.getCurrentCalendar();
						long remindTime = calendar.getTimeInMillis();
						long currentTime = System.currentTimeMillis();
						// A time at or before now is rejected with a message and the picker stays
						// open; only a future time is stored and shown.
						if (remindTime <= currentTime) {
							getHelper().showMessage("提醒时间不能小于等于当前时间");
						} else {
							mBiz.remindTime = remindTime;
							mTvBizRemindTime.setText(DateUtil.formatToChinaDateTime(
									DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND,
									mBiz.remindTime));
									mRemindDateTimePickerDialog.dismiss();
						}
					}
				});
	}

	private void createBizStateDialog() {
		// Items follow the SparseArray key order, which is ascending stateId. Example: enabled ids
		// 0, 2, 3 with biz state 2 give checkedItem 1; if the current state is not enabled, item 0
		// stays checked.
		int size = mBizStates.size();
		int checkedItem = 0;

		String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			int stateKey = mBizStates.keyAt(i);
			BizState bizState = mBizStates.get(stateKey);
			items[i] = bizState.text;
			if (bizState.stateId == mBiz.bizState) {
				checkedItem = i;
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.biz_state_select_dialog_title);
		builder.setSingleChoiceItems(items, checkedItem,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The clicked position is turned back into a stateId through keyAt, the
						// same order used to build the items.
						int stateKey = mBizStates.keyAt(which);
						BizState bizState = mBizStates.get(stateKey);

						mTvBizState.setText(bizState.text);
						mBiz.bizState = bizState.stateId;

						mBizStateSelectDialog.dismiss();
					}
				});

		mBizStateSelectDialog = builder.create();
	}

	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);
		
		finishWithSlide();
	}

	@Override
	protected void doRightButtonClick(View v) {
		saveBiz();
	}

	/**
	 * 保存项目至本地数据库（异步的向服务器发送项目信息）
	 */
	private void saveBiz() {
		// Name and state are required; either missing shows a hint and nothing is saved.
		String name = mEdtBizName.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			getHelper().showMessage(R.string.biz_name_hint);
			return;
		}
		
		if (mBiz.bizState < 0) {
			getHelper().showMessage(R.string.biz_state_hint);
			return;
		}
		
		LogUtil.d(TAG, "saveBiz() --> mBiz.bizState:" + mBiz.toString());
		mBiz.name = name;
		mBiz.updateTime = new Date().getTime();
		mBiz.important = mSwitch.isChecked();
		mBiz.remark = mEdtBizMemo.getText().toString().trim();
		// An emptied reminder field means the reminder was cleared, so 0 is stored and
		// getParamsData leaves out "remindtime".
		if (TextUtils.isEmpty(mTvBizRemindTime.getText().toString())) {
			mBiz.remindTime = 0;
		}

		try {
			String url = null;
			int whichRequest = 0;
			if (TextUtils.isEmpty(mBiz.id)) {
				// 新建
				mBiz.id = StringUtils.getUUID();
				mBiz.uid = mAccount.getUid();
				mBiz.syncState = SyncState.Add.getRemark();
				mBiz.createTime = mBiz.updateTime;
				
				getDbHelper().getBizDao().create(mBiz);
				// Links are written after the Biz row exists, since each CustomerBiz row refers to
				// it.
				saveReleateCustomers();
				
				// 发送一个Bus事件
				BusEvent.Biz_Add_Event.data = mBiz;
				BnoteApplication.bus.post(BusEvent.Biz_Add_Event);
				
				url = "/business/save";
				whichRequest = HTTP_REQUEST_BIZ_ADD;
			} else {
				// 更新
				mBiz.syncState = SyncState.Update.getRemark();
				getDbHelper().getBizDao().update(mBiz);
				saveReleateCustomers();
				
				// 发送一个Bus事件
				BusEvent.Biz_Edit_Event.data = mBiz;
				BnoteApplication.bus.post(BusEvent.Biz_Edit_Event);
				
				url = "/business/update";
				whichRequest = HTTP_REQUEST_BIZ_UPDATE;
			}

			// 发送待提交的数据
			final JTHttpRequestParams params = new JTHttpRequestParams();
			params.put("token", mAccount.getToken());

			params.putJsonData("data", getParamsData(mBiz, mAccount.getUid()));

			// The request runs without waiting; the screen finishes at once, and the sync state is
			// raised to Synced only in onHttpSuccess.
			super.httpPost(url, params, whichRequest);
			
			finishWithSlide();
		} catch (SQLException e) {
			e.printStackTrace();
			getHelper().showMessage(R.string.fail_to_save);
		}
	}

	private Map<String, String> getParamsData(Biz biz, String uid) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("uid", uid);
		data.put("appid", biz.id);
		data.put("bizname", biz.name);
		data.put("important", biz.important ? "1" : "0");
		data.put("remark", biz.remark);
		data.put("createtime", biz.createTime + "");
		data.put("updatetime", biz.updateTime + "");
		// The key is omitted entirely when there is no reminder.
		if (biz.remindTime != 0) {
			data.put("remindtime", biz.remindTime + "");
		}
		// The server value is the local state plus one, e.g. local state 0 is sent as "1".
		data.put("bizstate", (biz.bizState + 1) + "");
		// Stays "" when setReleatedCustomers never ran because the biz has no customer list.
		data.put("cids", mReleatedCustomerIds);
		return data;
	}

	/**
	 * 向CustomerBiz表添加记录，保存关联对象
	 */
	private void saveReleateCustomers() {
		// Replaces all links: existing rows for this user and biz are deleted, then one new row
		// with its own UUID is created per customer. An empty or null list leaves the biz with no
		// links.
		try {
			DeleteBuilder<CustomerBiz, String> deleteBuilder = getDbHelper().getCustomerBizDao().deleteBuilder();
			deleteBuilder.where().eq("uid", mBiz.uid).and().eq("biz_id", mBiz.id);
			deleteBuilder.delete();
			
			if (mBiz.customers != null && mBiz.customers.size() > 0) {
				for (Customer customer : mBiz.customers) {
					CustomerBiz customerBiz = new CustomerBiz();
					customerBiz.id = StringUtils.getUUID();
					customerBiz.uid = mAccount.getUid();
					customerBiz.biz = mBiz;
					customerBiz.customer = customer;
					
					getDbHelper().getCustomerBizDao().create(customerBiz);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == BIZ_RELATED_CUSTOMERS_SELECT_REQUEST_CODE && resultCode == RESULT_OK) {
			// The whole list is replaced by the selection, then the text and id list are rebuilt.
			ArrayList<Customer> selectedCustomers = data.getParcelableArrayListExtra("selectedCustomers");
			mBiz.customers = selectedCustomers;
			setReleatedCustomers();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialogs keeps their windows from outliving the activity.
		if (mBizStateSelectDialog != null) {
			mBizStateSelectDialog.dismiss();
		}
		if (mRemindDateTimePickerDialog != null) {
			mRemindDateTimePickerDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
		super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);
		
		// Only a reply that reports success marks the row Synced; otherwise it keeps its Add or
		// Update state.
		if (responseContent.isSuccess()) {
			mBiz.syncState = SyncState.Synced.getRemark();
			try {
				getDbHelper().getBizDao().update(mBiz);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onHttpFailtrue(int whichRequest, int statusCode, Header[] headers, Throwable error, 
			HttpResponseBaseInfo responseContent) {
		super.onHttpFailtrue(whichRequest, statusCode, headers, error, responseContent);
	}
	
	@Override
	public void onFinish(int whichRequest) {
		super.onFinish(whichRequest);
		// Drops the biz reference once the request has ended.
		mBiz = null;
	}
}
