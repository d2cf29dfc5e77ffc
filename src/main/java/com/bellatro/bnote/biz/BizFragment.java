/*
 * Shows the signed-in account's business records in a list that can be filtered by state, and lets
 * the user create, edit, pick or delete records. loadBizs reads the records and their linked
 * customers from the local database off the UI thread, and callAfterLoadBizs then filters them
 * into the adapter. mAllBizs holds every loaded record and mFilterBizs the subset shown, so each
 * filter change, bus event and deletion must update both lists and then notify the adapter. A
 * deletion first marks the row locally, then asks the server, and removes the row only after the
 * server reports success.
 */
package com.bellatro.bnote.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.Account;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseFragmentWithTitleBar;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class BizFragment extends BaseFragmentWithTitleBar implements AdapterView.OnItemClickListener {

    /**
     * Group id for this fragment's context menu items, checked in onContextItemSelected so items
     * from other menus are left alone.
     */
    private static final int BIZ_MENU_GROUP_ID = 102;
    /**
     * Every record of the current account that is not marked for deletion, newest update first;
     * replaced by a new list on each load.
     */
    private List<Biz> mAllBizs = new ArrayList<Biz>();
    /**
     * The records shown in the list; the adapter is given this same instance, so it is cleared and
     * refilled rather than reassigned.
     */
    private List<Biz> mFilterBizs = new ArrayList<Biz>();
    private BizAdapter mBizAdapter;
    private View mEmptyLayout;
    private ListView mListView;
    private View mContentLayout;
    private IBizFragmentCallBack mCallback;
    private Dialog mBizStateSelectDialog;
    /**
     * State the list is filtered by; null means every state is shown.
     */
    private BizState mCurrentBizState;
    /**
     * Record whose deletion was sent to the server, kept so onHttpSuccess can remove its row.
     */
    private Biz mBiz;
    /**
     * Set after a load finishes so onActivityCreated can reuse the cached lists instead of
     * querying again.
     */
    private boolean mDataLoaded;
    /**
     * All states of the account keyed by stateId, given to the adapter; mBizStates keeps only the
     * enabled ones offered in the filter dialog.
     */
    private SparseArray<BizState> mTotalBizStates = new SparseArray<BizState>();
    private SparseArray<BizState> mBizStates = new SparseArray<BizState>();
    private View mTvNoRelatedBizFound;
    /**
     * Value of the "source" argument; "checkin" makes an item click hand the record to the host
     * activity instead of opening the editor.
     */
    private String mFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register otto
        BnoteApplication.bus.register(this);
        // The adapter is built once, over mFilterBizs and mTotalBizStates, before any view exists.
        mBizAdapter = new BizAdapter(this, mFilterBizs, mTotalBizStates, mAccount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.biz_fragment, null, false);

        super.setTitle(v, R.string.main_buttom_bar_biz);
        super.setLeftButton(v, R.string.biz_filter, false);
        super.setRightButton(v, R.string.biz_new);

        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        mEmptyLayout = v.findViewById(R.id.empty_layout);
        mContentLayout = v.findViewById(R.id.content_layout);

        mTvNoRelatedBizFound = v.findViewById(R.id.tvNoRelatedBizFound);

        setNewBizButton(v);//新增商机按钮
        return v;
    }

    protected void loadBizs() {
        new AsyncTask<Void, Void, Void>() {

            // Shows the loading dialog only when the table already has records; this count runs on
            // the UI thread.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    if (getDbHelper().getBizDao().countOf() > 0) {
                        getHelper().showSimpleLoadDialog();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                callAfterLoadBizs();
                // Marked loaded only after the views are filled, so a later onActivityCreated
                // takes the cached path.
                mDataLoaded = true;
                getHelper().dismissSimpleLoadDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // States are loaded first, so callAfterLoadBizs can hand the adapter a filled
                    // state map.
                    queryBizStates();

                    QueryBuilder<Biz, String> queryBuilder = getDbHelper().getBizDao().queryBuilder();
                    // Skips rows marked for deletion and rows of other accounts.
                    queryBuilder.where().ne("syncState", SyncState.Delete.getRemark()).and().eq("uid", mAccount.getUid());
                    queryBuilder.orderBy("updateTime", false);
                    PreparedQuery<Biz> qp = queryBuilder.prepare();
                    mAllBizs.clear();
                    mAllBizs = getDbHelper().getBizDao().query(qp);

                    //补齐业务所关联的客户信息
                    for (Biz biz : mAllBizs) {
                        try {
                            //CustomerBiz
                            QueryBuilder<CustomerBiz, String> customerBizQb = getDbHelper().getCustomerBizDao()
                                    .queryBuilder();
                            customerBizQb.selectColumns("customer_id");
                            customerBizQb.where().eq("biz_id", biz.id);

                            // customer
                            QueryBuilder<Customer, String> customerQb = getDbHelper().getCustomerDao()
                                    .queryBuilder();
                            PreparedQuery<Customer> qpBizCustomers = customerQb
                                    .where().in("id", customerBizQb)
                                    .prepare();
                            biz.customers = getDbHelper().getCustomerDao().query(qpBizCustomers);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    private void queryBizStates() {
        // States are cached once per map; onBizStateChangedEvent clears the cache by replacing
        // both maps.
        if (mTotalBizStates.size() > 0) {
            return;
        }
        try {
            Dao<BizState, Integer> bizStateDao = getDbHelper().getBizStateDao();
            QueryBuilder<BizState, Integer> builder = bizStateDao.queryBuilder();
            builder.where().eq("uid", mAccount.getUid());
            List<BizState> bizStates = builder.query();
            for (BizState bizState : bizStates) {
                mTotalBizStates.put(bizState.stateId, bizState);
                // Disabled states stay in the full map so records that still carry them can be
                // labelled.
                if (bizState.enable) {
                    mBizStates.put(bizState.stateId, bizState);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filtering runs before the adapter is refreshed; the adapter and context menu are attached
     * again on each call, including the cached path.
     */
    private void callAfterLoadBizs() {
        // Depends on mAllBizs, so the empty layout appears only when the account has no records at
        // all; a filter with no match is handled by the dialog instead.
        showOrHideEmptyLayout();

        filterBizs();

        mBizAdapter.setBizs(mFilterBizs);
        mBizAdapter.setBizStates(mTotalBizStates);
        mBizAdapter.notifyDataSetChanged();

        mListView.setAdapter(mBizAdapter);
        registerForContextMenu(mListView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Optional arguments: "source" sets the click mode and "bizState" a starting filter.
        final Bundle args = getArguments();
        if (args != null) {
            mFrom = args.getString("source");
            mCurrentBizState = args.getParcelable("bizState");
        }

        if (!mDataLoaded) {
            loadBizs();
        } else {
            callAfterLoadBizs();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // mCallback stays null when the activity does not implement the interface.
            if (activity instanceof IBizFragmentCallBack) {
                mCallback = (IBizFragmentCallBack) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement must implement IBizFragmentCallBack. ");
        }
    }

    private void showOrHideEmptyLayout() {
        if (mAllBizs.size() == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setNewBizButton(View v) {
        View imgNewBiz = v.findViewById(R.id.imgNewBiz);
        imgNewBiz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The image button behaves the same as the title bar's new button.
                doRightButtonClick(null);
            }
        });
    }

    @Override
    protected void doLeftButtonClick(View v) {
        createBizStateDialog();
        mBizStateSelectDialog.show();
    }

    private void createBizStateDialog() {
        // A fresh dialog is built on every open, so state texts and the checked row match the
        // current filter.
        if (mBizStateSelectDialog != null) {
            mBizStateSelectDialog.dismiss();
        }

        queryBizStates();

        // Row 0 is "all" and row i+1 is the i-th enabled state in SparseArray key order, which is
        // ascending stateId; with enabled ids 3 and 7 the rows are all, 3, 7 and row 2 maps back
        // to keyAt(1) = 7.
        int checkedItem = 0;
        int size = mBizStates.size();
        String[] items = new String[size + 1];
        items[0] = getString(R.string.biz_state_all);
        for (int i = 0; i < size; i++) {
            int stateKey = mBizStates.keyAt(i);
            BizState bizState = mBizStates.get(stateKey);
            items[i + 1] = bizState.text;
            // Matched with BizState.equals; if nothing matches, row 0 stays checked.
            if (bizState.equals(mCurrentBizState)) {
                checkedItem = i + 1;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.biz_state_select_dialog_title);
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mCurrentBizState = null;
                } else {
                    int stateKey = mBizStates.keyAt(which - 1);
                    mCurrentBizState = mBizStates.get(stateKey);
                }
                mBizStateSelectDialog.dismiss();

                filterBizs();
                // When no record matches, the adapter is not updated and only the no-match text is
                // shown in place of the list.
                if (mFilterBizs.size() == 0) {
                    mTvNoRelatedBizFound.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    mTvNoRelatedBizFound.setVisibility(View.GONE);

                    mBizAdapter.setBizs(mFilterBizs);
                    mBizAdapter.setBizStates(mTotalBizStates);
                    mBizAdapter.notifyDataSetChanged();
                }
            }
        });
        mBizStateSelectDialog = builder.create();
    }

    /**
     * Compares each record's bizState with the filter's stateId; with no filter every record is
     * copied.
     */
    private void filterBizs() {
        mFilterBizs.clear();
        if (mCurrentBizState == null) {
            mFilterBizs.addAll(mAllBizs);
        } else {
            for (Biz biz : mAllBizs) {
                if (biz.bizState == mCurrentBizState.stateId) {
                    mFilterBizs.add(biz);
                }
            }
        }
    }

    @Override
    protected void doRightButtonClick(View v) {
        // An empty bundle carries no "biz" extra, unlike onItemClick, which opens the editor on an
        // existing record.
        Intent intent = new Intent(getActivity(), BizEditActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startSlideActivity(intent);
    }

    /**
     * 供外部页面跳转到商机新建页面
     */
    public void startBizEditActivity(Fragment f) {
        // Takes the activity and account from the given fragment, so this works on an instance
        // that was never attached; the result goes to that fragment's onActivityResult.
        mActivity = f.getActivity();
        mAccount = Account.getAccount(mActivity);

        queryBizStates();

        Intent intent = new Intent(mActivity, BizEditActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        // The request code comes back to the given fragment's onActivityResult.
        f.startActivityForResult(intent, UniqueCode.REQUEST_CODE_REFRESH_DATA);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Read from the adapter, so the position refers to the filtered list.
        Biz biz = (Biz) mBizAdapter.getItem(pos);
        //FROM 签到
        if ("checkin".equals(mFrom)) {//签到成功后关联商机
            mCallback.relatedBiz(biz);
        } else {//商机编辑
            Intent intent = new Intent(getActivity(), BizEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("biz", biz);
            intent.putExtras(bundle);

            startSlideActivity(intent);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.add(BIZ_MENU_GROUP_ID, R.id.delete, 0, R.string.delete);
        menu.add(BIZ_MENU_GROUP_ID, R.id.cancel, 0, R.string.cancel);

        menu.setHeaderTitle(R.string.operation);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // Items of other groups leave result false; within this group, unknown ids fall back to
        // the superclass.
        if (item.getGroupId() == BIZ_MENU_GROUP_ID) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            switch (item.getItemId()) {
                case R.id.delete: {
                    // The menu info's id is used as an index into mFilterBizs by
                    // deleteBizFromLocal.
                    deleteBizFromLocal(info.id);
                    result = true;
                    break;
                }
                case R.id.cancel: {
                    result = true;
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                }
            }
        }

        return result;
    }

    /**
     * 删除本地商机
     */
    private void deleteBizFromLocal(long id) {
        mBiz = mFilterBizs.get((int) id);

        try {
            // Soft delete: the row is kept but marked, so loadBizs no longer returns it until the
            // server confirms and onHttpSuccess deletes it.
            mBiz.syncState = SyncState.Delete.getRemark();
            getDbHelper().getBizDao().update(mBiz);

            mAllBizs.remove(mBiz);
            mFilterBizs.remove(mBiz);
            mBizAdapter.setBizs(mFilterBizs);
            mBizAdapter.notifyDataSetChanged();
            //删除服务器端数据(缺失请求失败...)
            deleteBizFromServer(mBiz);
            //重置空状态界面...
            showOrHideEmptyLayout();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void deleteBizFromServer(Biz biz) {
        // The body puts uid and the record id, as "appid", in a JSON "data" field, with the token
        // as a separate parameter; request id 0.
        JTHttpRequestParams params = new JTHttpRequestParams();
        Map<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("uid", mAccount.getUid());
        jsonMap.put("appid", biz.id);
        params.putJsonData("data", jsonMap);
        params.put("token", mAccount.getToken());
        httpPost("/business/delete", params, 0);
    }

    @Override
    public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
        // whichRequest is not checked; any successful response deletes the row held in mBiz.
        if (responseContent.isSuccess()) {
            // 删除已标注[删除]的商机
            try {
                getDbHelper().getBizDao().delete(mBiz);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
	public void onEvent(Object event) {
        // Events are matched by identity with BusEvent constants, and the record is read from the
        // constant's data field.
        if (event == BusEvent.Biz_Add_Event) {
            Biz biz = (Biz) BusEvent.Biz_Add_Event.data;
            if (biz != null) {
                // A new record clears the filter, so it is always visible: filterBizs copies all
                // records, then the new one goes on top of both lists.
                mCurrentBizState = null;
                filterBizs();
                mAllBizs.add(0, biz);
                mFilterBizs.add(0, biz);

                mBizAdapter.setBizs(mFilterBizs);
                mBizAdapter.notifyDataSetChanged();

                mListView.setVisibility(View.VISIBLE);
                mTvNoRelatedBizFound.setVisibility(View.GONE);
            }
            showOrHideEmptyLayout();
        } else if (event == BusEvent.Biz_Edit_Event) {
            Biz biz = (Biz) BusEvent.Biz_Edit_Event.data;
            if (biz != null) {
                // An edited record found via indexOf, which relies on Biz.equals, moves to the top
                // of each list that holds it; records in neither list are not added.
                int pos = mAllBizs.indexOf(biz);
                if (pos != -1) {
                    mAllBizs.remove(pos);
                    mAllBizs.add(0, biz);
                }
                int fpos = mFilterBizs.indexOf(biz);
                if (fpos != -1) {
                    mFilterBizs.remove(fpos);
                    mFilterBizs.add(0, biz);
                }

                mBizAdapter.setBizs(mFilterBizs);
                mBizAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 商机状态修改后标记列表数据需要重新加载
     */
    @Subscribe
    public void onBizStateChangedEvent(Object event) {
        if (event == BusEvent.BIZ_STATE_CHANGED) {
            // This only flags the data; the reload, states included, happens on the next
            // onActivityCreated.
            mDataLoaded = false;
            // New maps make queryBizStates query again; the adapter keeps the old map until
            // callAfterLoadBizs passes it the new one.
            mTotalBizStates = new SparseArray<BizState>();
            mBizStates = new SparseArray<BizState>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidating makes the list redraw all rows on return, such as after the editor closes.
        mBizAdapter.notifyDataSetInvalidated();
        // Page timing for analytics starts here and ends in onPause.
        MobclickAgent.onPageStart("page_biz");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("page_biz");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister otto
        BnoteApplication.bus.unregister(this);
        if (mBizStateSelectDialog != null) {
            mBizStateSelectDialog.dismiss();
        }
        unregisterForContextMenu(mListView);
    }


    /**
     * Implemented by a host activity that takes the record the user picks when the list was opened
     * with source "checkin".
     */
    public interface IBizFragmentCallBack {
        void relatedBiz(Biz biz);
    }
}
