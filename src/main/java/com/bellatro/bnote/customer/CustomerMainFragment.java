/*
 * Runs the customer screen. The title bar holds a name-card button and a new-customer button,
 * three sort buttons sit above a container, and the child list fragment in that container is
 * swapped to match the chosen sort. Customers whose syncState is not the delete marker and whose
 * uid matches the current account are queried once in the background. When the query finishes, a
 * name-sorted child is installed and either the list layout or the empty layout is shown. The
 * fragment is on the application bus from onCreate to onDestroy; add, edit and empty events toggle
 * the two layouts and forward to the current child. A chosen new customer can be followed by an
 * offer to open a business entry for them.
 */
package com.bellatro.bnote.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseFragmentWithTitleBar;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.namecard.NameCardListActivity;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.ShowDialogCallback;
import com.bellatro.bnote.util.ShowItemSelectDialogCallback;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户管理主页面,有两部分，一个TOP面板，选择如何排序，一个列表LIST，具体报错排序的客户列表信息
 * 
 * 
 */
public class CustomerMainFragment extends BaseFragmentWithTitleBar implements View.OnClickListener {

    public final static int NEW_CUSTOMER_REQUEST_CODE = 101;

    /**
     * A result under this code with RESULT_OK is handed to readContacts, which expects a contact
     * URI in the returned data; with no data a failure message is shown instead.
     */
    protected static final int REQUEST_CONTACT = 102;

    /**
     * Both dialog entries that open CustomerEditActivity start it under this code, and the
     * matching branch of onActivityResult then reads a "customer" extra from the returned data.
     */
    protected static final int REQUEST_NEW_CUSTOMER = 202;

    /**
     * The list layout and the empty layout are always toggled as a pair, so exactly one of them is
     * visible after any load or bus event here.
     */
    private View mContentLayout;

    private View mEmptyLayout;

    /**
     * Filled by loadData on a background thread, restored in onCreate and saved in
     * onSaveInstanceState under the same "customers" key. Empty until loaded or restored.
     */
    private ArrayList<Customer> mCustomers = new ArrayList<Customer>();

    /**
     * Set only in onPostExecute and not written to the saved bundle. When it is true,
     * onActivityCreated reuses mCustomers instead of querying again, for example when the view is
     * rebuilt while this instance survives.
     */
    private boolean mDataLoaded;

    /**
     * Built lazily on the first new-customer tap and then reused, and dismissed in onDestroy so it
     * does not outlive the screen.
     */
    private Dialog mNewCustomerSelectDialog;

    /**
     * TOP排序
     */
    private Button mBtnSortByName;

    /**
     * The selected sort button carries the top_nav_button_sel background and the other two
     * top_nav_button_nor; name starts out selected.
     */
    private Button mBtnSortByCompany;

    private Button mBtnSortByTime;

    /**
     * The child shown in R.id.list_content. It is replaced by callAfterDataLoaded and by each sort
     * tap, and bus events are forwarded to it.
     */
    private BaseCustomerListFragment mCurrentChildFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach this fragment for its
        // whole lifetime, including while its view is gone.
        BnoteApplication.bus.register(this);
        if (savedInstanceState != null) {
            // Restores the list written by onSaveInstanceState. mDataLoaded is not restored, so
            // onActivityCreated still queries the database and replaces this list.
            mCustomers = savedInstanceState.getParcelableArrayList("customers");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container passed in is not used.
        View v = inflater.inflate(R.layout.customer_fragment, null, false);
        super.setTitle(v, R.string.main_buttom_bar_customer);
        super.setLeftButton(v, R.string.customer_card_holder, false);
        super.setRightButton(v, R.string.customer_new);
        mContentLayout = v.findViewById(R.id.content_layout);
        mEmptyLayout = v.findViewById(R.id.empty_layout);
        setupTopNavBar(v);
        // The image opens the same new-customer dialog as the title-bar right button, through
        // doRightButtonClick.
        setNewCustomerButton(v);
        return v;
    }

    public List<Customer> getCustomers() {
        return mCustomers;
    }

    private void setupTopNavBar(View v) {
        mBtnSortByName = (Button) v.findViewById(R.id.btnSortByName);
        mBtnSortByCompany = (Button) v.findViewById(R.id.btnSortByCompany);
        mBtnSortByTime = (Button) v.findViewById(R.id.btnSortByTime);

        mBtnSortByName.setOnClickListener(this);
        mBtnSortByCompany.setOnClickListener(this);
        mBtnSortByTime.setOnClickListener(this);

        // Name is the default sort, matching the CustomerOrderByNameListFragment that
        // callAfterDataLoaded installs.
        mBtnSortByName.setBackgroundResource(R.drawable.top_nav_button_sel);
    }

    /**
     * 重新定义下右上 新建客户的按钮方法
     */
    private void setNewCustomerButton(View v) {
        View imgNewCustomer = v.findViewById(R.id.imgNewCustomer);
        imgNewCustomer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doRightButtonClick(v);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first call queries the database. A later call on the same instance, after the view
        // was recreated, reuses mCustomers and only reinstalls the child and the layouts.
        if (!mDataLoaded) {
            loadData();
        } else {
            callAfterDataLoaded(mCustomers.size());
        }
    }

    private void loadData() {
        new AsyncTask<Void, Void, Integer>() {
            // Built on the main thread in onPreExecute and run in doInBackground. It stays null if
            // building it threw.
            QueryBuilder<Customer, String> queryBuilder = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    Dao<Customer, String> customerDao = getDbHelper().getCustomerDao();
                    queryBuilder = customerDao.queryBuilder();
                    // Keeps only rows whose syncState differs from the delete marker and whose uid
                    // equals the account's, so deleted rows and other accounts' rows are left out.
                    queryBuilder.where()
                            .ne("syncState", SyncState.Delete.getRemark()).and()
                            .eq("uid", mAccount.getUid());
                    // countOf counts every row in the table without the where clause above, so the
                    // dialog appears whenever any customer row exists, including rows of another
                    // account.
                    if (customerDao.countOf() > 0) {
                        getHelper().showSimpleLoadDialog();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // When onPreExecute failed there is no query, and the list stays as it was.
                    if (queryBuilder != null) {
                        mCustomers = (ArrayList<Customer>) queryBuilder.query();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The count covers the whole list. After a failed query, that list is whatever
                // mCustomers already held, such as a restored one.
                return mCustomers.size();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Set even when the query failed, so a later onActivityCreated does not retry it.
                mDataLoaded = true;
                // A fragment that left its screen meanwhile (detached, or destroyed as the screen
                // rotated or closed) has no views: onActivityCreated shows the list once they are
                // made again.
                if (isAdded()) {
                    CustomerMainFragment.this.callAfterDataLoaded(result);
                }
                // Runs whether or not the dialog was shown in onPreExecute; a destroyed screen took
                // its dialog along.
                if (getActivity() != null) {
                    getHelper().dismissSimpleLoadDialog();
                }
            }
        }.execute();

    }

    /**
     * Always installs a fresh name-sorted child, whichever sort was chosen before, and
     * commitAllowingStateLoss lets the replace go through after state has been saved. A count of 0
     * shows the empty layout and hides the list; any other count does the reverse.
     */
    private void callAfterDataLoaded(int count) {
        mCurrentChildFragment = new CustomerOrderByNameListFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.list_content, mCurrentChildFragment).commitAllowingStateLoss();
        if (count == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                getHelper().showMessage(R.string.failed_to_add_contants);
            } else {
                readContacts(data);
            }
        } else if (requestCode == REQUEST_NEW_CUSTOMER && resultCode == Activity.RESULT_OK) {
            // Expects the edit screen to return the saved customer under "customer", whose full
            // name fills the prompt text.
            final Customer customer = (Customer) data.getParcelableExtra("customer");
            String title = getString(R.string.save_success_title);

            String message = getString(R.string.add_biz_after_added_customer_tip, customer.getFullName());
            String positiveButtonName = getString(R.string.add_biz_button_text);
            String negativeButtonName = getString(R.string.cancel);

            getHelper().showDialog(title, message, positiveButtonName, negativeButtonName, new ShowDialogCallback() {

                @Override
                public void callback(boolean state) {
                    // Confirming opens BizEditActivity with the customer as "relatedCustomer",
                    // then casts the host to MainActivity and switches it to the business tab.
                    // Cancelling does nothing.
                    if (state) {
                        Intent intent = new Intent(getActivity(), BizEditActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("relatedCustomer", customer);
                        intent.putExtras(bundle);

                        startActivity(intent);

                        // 直接刷新商机列表
                        ((MainActivity) getActivity()).switchToBizFragment(null);
                    }
                }
            });
        }
    }

    /**
     * Fills a new Customer with the picked contact's display name, first phone number and first
     * email, then opens CustomerEditActivity prefilled with it. The contact id is the last path
     * segment of the returned URI. Each lookup reads only the first matching row, and a field with
     * no row stays unset.
     */
    private void readContacts(Intent data) {
        Uri result = data.getData();

        ContentResolver cr = getActivity().getContentResolver();
        String contactId = result.getLastPathSegment();

        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "_id = ?", new String[] { contactId },
                null);

        Customer customer = new Customer();
        if (cursor.moveToNext()) {
            customer.chineseName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        cursor.close();

        Cursor phone = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
        if (phone.moveToNext()) {
            customer.mobilePhone = phone
                    .getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        phone.close();

        Cursor email = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
        if (email.moveToNext()) {
            customer.emailAddress = email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        email.close();

        // Started without a request code, so saving this customer does not come back through the
        // REQUEST_NEW_CUSTOMER branch above.
        Intent intent = new Intent(mActivity, CustomerEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("customer", customer);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void doLeftButtonClick(View v) {
        // The title-bar left button opens the name-card list.
        Intent intent = new Intent(mActivity, NameCardListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void doRightButtonClick(View v) {
        newCustomerDialogShow(mActivity, getHelper());
    }

    /**
     * 新建客户时，选择弹出dialog时的方法，展示列表
     */
    public void newCustomerDialogShow(Activity activity, ActivityHelper helper) {

        // The first call's activity and helper build the dialog; later calls reuse that dialog
        // even if they pass different ones.
        if (mNewCustomerSelectDialog == null) {
            mNewCustomerSelectDialog = createNewCustomerSelectDialog(activity, helper);
        }
        mNewCustomerSelectDialog.show();
    }

    private Dialog createNewCustomerSelectDialog(final Activity activity, ActivityHelper helper) {
        String[] items = new String[] { activity.getString(R.string.new_customer_by_create),
                activity.getString(R.string.new_customer_by_scan_namecard),
                activity.getString(R.string.new_customer_by_from_contacts) };
        String title = activity.getString(R.string.select_how_to_new_customer);
        Dialog dialog = helper.createItemSelectDialog(title, items, new ShowItemSelectDialogCallback() {

            @Override
            public void callback(int which) {
                // which is the index into items: 0 creates a customer, 1 creates one with
                // extra_process_name_card set, and 2 opens the contacts screen.
                switch (which) {
                    case 0: // 新建客户
                        Intent intent = new Intent(activity, CustomerEditActivity.class);
                        // Started on the activity rather than the fragment, so the result is
                        // delivered to the activity's onActivityResult.
                        activity.startActivityForResult(intent, REQUEST_NEW_CUSTOMER);
                        break;
                    case 1: // 扫描名片
                        intent = new Intent(activity, CustomerEditActivity.class);
                        intent.putExtra("extra_process_name_card", true);
                        activity.startActivityForResult(intent, REQUEST_NEW_CUSTOMER);
                        break;
                    case 2: // 从通讯录获取
                        intent = new Intent(activity, ContactsSelectActivity.class);
                        // Started without a result, unlike the two edit entries.
                        activity.startActivity(intent);
                        break;
                    default:

                        break;
                }
            }
        });
        return dialog;
    }

    /**
     * 操作两个事件：
     * 第一个添加客户事件，如果客户列表现在为空的，那么显示的时候展示list视图
     * 第二个编辑客户事件，交给当前列表处理
     * 
     */
    @Subscribe
    public void onEvent(Object event) {
        // Events are matched by identity against the BusEvent constants. An add reveals the list
        // in case the empty layout was showing, then lets the current child handle the new
        // customer.
        if (event == BusEvent.Customer_Add_Event) {
            mEmptyLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
            mCurrentChildFragment.doAddCustomer();
        } else if (event == BusEvent.Customer_Edit_Event) {
            mCurrentChildFragment.doEditCustomer();
        }
    }

    /**
     * 客户数据都是空数据，
     * 那么展示没有数据的标签
     * 
     */
    @Subscribe
    public void onCustomerIsEmptyEvent(Object event) {
        // A No_Customer_Event hides the list and shows the empty layout.
        if (event == BusEvent.No_Customer_Event) {
            mContentLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else if (event == BusEvent.No_Customer_Event) {
            mContentLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped sort button highlights itself, resets the other two and creates a child of
        // the matching order. The replace below runs for every click.
        switch (v.getId()) {
            case R.id.btnSortByName:
                mBtnSortByName.setBackgroundResource(R.drawable.top_nav_button_sel);
                mBtnSortByCompany.setBackgroundResource(R.drawable.top_nav_button_nor);
                mBtnSortByTime.setBackgroundResource(R.drawable.top_nav_button_nor);
                mCurrentChildFragment = new CustomerOrderByNameListFragment();
                break;
            case R.id.btnSortByCompany:
                mBtnSortByCompany.setBackgroundResource(R.drawable.top_nav_button_sel);
                mBtnSortByName.setBackgroundResource(R.drawable.top_nav_button_nor);
                mBtnSortByTime.setBackgroundResource(R.drawable.top_nav_button_nor);
                mCurrentChildFragment = new CustomerOrderByCompanyListFragment();
                break;
            case R.id.btnSortByTime:
                mBtnSortByTime.setBackgroundResource(R.drawable.top_nav_button_sel);
                mBtnSortByName.setBackgroundResource(R.drawable.top_nav_button_nor);
                mBtnSortByCompany.setBackgroundResource(R.drawable.top_nav_button_nor);
                mCurrentChildFragment = new CustomerOrderByTimeListFragment();
                break;
            default:

                break;
        }
        // Each tap puts a new child instance in place of the previous one rather than reordering
        // the old child.
        getChildFragmentManager().beginTransaction().replace(R.id.list_content, mCurrentChildFragment).commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty when nothing was loaded or restored yet.
        outState.putParcelableArrayList("customers", mCustomers);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so this fragment stops receiving events once it
        // is destroyed.
        BnoteApplication.bus.unregister(this);
        if (mNewCustomerSelectDialog != null) {
            mNewCustomerSelectDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start here is paired with the page end in onPause under the same page name.
        MobclickAgent.onPageStart("page_customer"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("page_customer"); // 统计页面
    }
}
