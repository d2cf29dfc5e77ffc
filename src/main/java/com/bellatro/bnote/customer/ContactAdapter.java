/*
 * List adapter over phone contacts that shows each contact's name with either an add button or a
 * layout, depending on isCustomer. Tapping add reads the contact's first email from the contacts
 * provider, converts the contact into a local customer through DBService, posts it to
 * /customer/save, switches the row to its customer state and announces the new customer on the bus
 * through Customer_Add_Event. A successful save response marks the stored customer Synced. The
 * adapter holds an ORMLite DatabaseHelper from construction until release.
 */
package com.bellatro.bnote.customer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bellatro.bnote.Account;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.net.HttpCallbackAdapter;
import com.bellatro.bnote.net.HttpHelper;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.pojo.Contact;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.service.DBService;
import com.bellatro.bnote.util.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ContactAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<Contact> contacts;
	private Customer mCustomer;
	private Account mAccount;
	private DatabaseHelper dbHelper;

	public ContactAdapter(Context context, List<Contact> contacts,
			Account account) {
		this.context = context;
		this.contacts = contacts;
		mAccount = account;
		// ORMLite counts each getHelper call, so every adapter instance needs a matching
		// releaseHelper.
		dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	/** Gives back the helper taken in the constructor; the owning screen calls it in onDestroy. */
	public void release() {
		OpenHelperManager.releaseHelper();
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int pos) {
		return contacts.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as the item id.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_contact, null);
			holder.imgContactAvatar = (ImageView) convertView
					.findViewById(R.id.user_icon);
			holder.tvContactName = (TextView) convertView
					.findViewById(R.id.tv_contact_name);
			holder.btnAddToCustomer = (Button) convertView
					.findViewById(R.id.btnAddToCustomer);
			holder.llContactLayout = (LinearLayout) convertView
					.findViewById(R.id.text_contact_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = contacts.get(pos);
		// The account uid is written into the contact on every bind, so a contact has it before
		// its button can be tapped.
		contact.uid = mAccount.getUid();
		holder.imgContactAvatar.setImageResource(R.drawable.user_photo);
		holder.tvContactName.setText(contact.displayName);
		// The button's tag carries its contact back to onClick, and this adapter is the listener
		// for the button in every row.
		holder.btnAddToCustomer.setTag(contact);
		holder.btnAddToCustomer.setOnClickListener(this);
		// Both branches set both views, so a recycled row does not keep the visibility of the
		// previous contact.
		if (contact.isCustomer) {
			holder.llContactLayout.setVisibility(View.VISIBLE);
			holder.btnAddToCustomer.setVisibility(View.GONE);
		} else {
			holder.llContactLayout.setVisibility(View.GONE);
			holder.btnAddToCustomer.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView imgContactAvatar;
		public TextView tvContactName;
		public Button btnAddToCustomer;
		public LinearLayout llContactLayout;
	}

	@Override
	public void onClick(View v) {
		// Only the add button is given a contact tag and this listener.
		Contact contact = (Contact) v.getTag();
		switch (v.getId()) {
		case R.id.btnAddToCustomer: {
			// The email is filled in before the contact is converted to a customer.
			loadContactDetail(contact);
			// mCustomer must be set before the save request, which sends it and hands it to its
			// callback.
			mCustomer = DBService.addContactToCustomer(dbHelper, contact);
			addCustomerFromContact();
			// Marked in memory only; notifyDataSetChanged then redraws the row with the layout
			// instead of the button.
			contact.isCustomer = true;
			notifyDataSetChanged();

			// The payload is set on the enum singleton before posting;
			// BaseCustomerListFragment.doAddCustomer reads this field.
			BusEvent.Customer_Add_Event.data = mCustomer;
			BnoteApplication.bus.post(BusEvent.Customer_Add_Event);
			break;
		}
		default:
			break;
		}

	}

	private void addCustomerFromContact() {
		JTHttpProxy mProxy = new JTHttpProxy(context);
		JTHttpRequestParams params = new JTHttpRequestParams();
		params.put("token", mAccount.getToken());
		params.putJsonData("data", getParamsData(mCustomer));
		mProxy.post("/customer/save", params, getHttpResponseHandle());
	}

	/**
	 * Flattens the customer into the string map sent as JSON. Values may be null, which HashMap
	 * accepts, and the times are turned into text by string concatenation.
	 */
	private Map<String, String> getParamsData(Customer c) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mAccount.getUid());
		params.put("appid", c.id);
		params.put("chName", c.chineseName);
		params.put("enName", c.englishName);
		params.put("avatarUrl", c.avatar);
		params.put("birthday", c.birthday);
		params.put("email1", c.emailAddress);
		params.put("email2", c.email2nd);
		params.put("email3", c.email3rd);
		params.put("company", c.company);
		params.put("department", c.department);
		params.put("job", c.job);
		params.put("mobilephone", c.mobilePhone);
		params.put("homephone", c.homePhone);
		params.put("officephone", c.officePhone);
		params.put("fax", c.faxPhone);
		params.put("officephone", c.officePhone);
		params.put("otherPhone1st", c.otherPhone1st);
		params.put("otherPhone2nd", c.otherPhone2nd);
		params.put("otherPhone3rd", c.otherPhone3rd);
		params.put("companyAddress", c.companyAddress);
		params.put("companyWebsite", c.companyWebsite);
		params.put("createtime", c.createTime + "");
		params.put("updatetime", c.updateTime + "");
		params.put("nameCardId", c.nameCardId);
		params.put("remark", c.remark);
		return params;
	}

	/**
	 * The callback is created here, so it captures mCustomer as it stands when this request is
	 * built.
	 */
	private IHttpResponseHandle getHttpResponseHandle() {
		HttpHelper.ResponseHandlerBuilder builder = new HttpHelper.ResponseHandlerBuilder();
		builder.setBuildType(HttpHelper.BuildType.BUILD_TYPE_STRING);
		builder.setCallback(new HttpCallback());
		return builder.build();
	}

	private class HttpCallback extends HttpCallbackAdapter {
		// The customer of this request: a later tap sets mCustomer to another one.
		private final Customer customer = mCustomer;

		@Override
		public void onHttpSuccess(int whichRequest, int statusCode,
				Header[] headers, HttpResponseBaseInfo responseContent) {
			// On success the stored customer becomes 'S'; otherwise the record keeps whatever
			// state it already had.
			if (responseContent.isSuccess()) {
				customer.syncState = SyncState.Synced.getRemark();
				try {
					dbHelper.getCustomerDao().update(customer);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// mCustomer is cleared after either outcome; the callback works on its own customer
			// field instead.
			mCustomer = null;
		}

		@Override
		public void onHttpFailtrue(int whichRequest, int statusCode,
				Header[] headers, Throwable error,
				HttpResponseBaseInfo responseContent) {
			LogUtil.d("ContactAdapter", "add Contact fail");
			mCustomer = null;
		}
	}

	/**
	 * Queries the email rows for this contact's id and keeps only the first one; when there are
	 * none, contact.email is left unchanged. The cursor is closed in both cases.
	 */
	private void loadContactDetail(Contact contact) {
		ContentResolver cr = context.getContentResolver();
		Cursor emailCursor = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID
				+ " = ?", new String[] { String.valueOf(contact.id) }, null);
		if (emailCursor.moveToFirst()) {
			contact.email = emailCursor.getString(emailCursor
					.getColumnIndex(Email.DATA));
		}
		emailCursor.close();
	}

}
