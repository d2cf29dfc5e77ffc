/*
 * Shows a per-user summary of business records: a total count, a funnel of counts per business
 * state, and two separate counts for states read outside the funnel, plus buttons for the new
 * customer, new business, check-in and footmark screens. Data loads from the local database once
 * the host activity exists. It loads again when check-in returns or when a local sync-complete
 * broadcast arrives; a broadcast that arrives while the fragment is not added sets lazyLoading,
 * and onResume then reloads. The host must implement ReportCallback and be a MainActivity, which
 * handles funnel and state taps through switchToBizFragment.
 */
package com.bellatro.bnote.report;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseFragmentWithTitleBar;
import com.bellatro.bnote.checkin.CheckinActivity;
import com.bellatro.bnote.checkin.CheckinHistroyActivity;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.widget.FunnelShapedView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.LinkedHashMap;

public class ReportFragment extends BaseFragmentWithTitleBar implements FunnelShapedView.OnFunnelItemClickListener,
        View.OnClickListener {

    /**
     * Implemented by the host activity; onAttach enforces this with a cast.
     */
    public static interface ReportCallback {
        public void newCustomer(ActivityHelper helper);

        public void newBiz(ReportFragment reportFragment);
    }

    /**
     * Unregisters itself after the first sync-complete broadcast, so each attach yields at most
     * one reload from this receiver.
     */
    public class SyncCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.SYNC_DATA_COMPLETE".equals(action)) {
                if (isAdded()) {
                    reloadData();
                } else {
                    // While the fragment is not added its views may not be usable, so the reload
                    // is deferred until onResume sees this flag.
                    lazyLoading = true;
                }
                // 取消receiver
                LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
            }
        }
    }

    private ReportCallback callback;

    /**
     * LinkedHashMap keeps the cursor's row order, so the funnel shows states in query order. Keys
     * are new BizState objects on each load, which is why loadFunnelDatas clears the map first.
     */
    private LinkedHashMap<BizState, Integer> datas = new LinkedHashMap<BizState, Integer>();
    /**
     * Holds two different totals in turn. loadBizCount gives every non-deleted record, and
     * loadFunnelDatas then replaces it with the funnel sum. With 10 records, 2 of them in state 6,
     * the label shows 10 and the funnel gets 8.
     */
    private long bizCount = 0;
    private String uid;
    private boolean lazyLoading = false;
    private SyncCompleteReceiver mReceiver;

    private MainActivity mActivity;

    private Button mNewCustomer;
    private Button mNewBiz;
    private Button mMyFootmark;
    private Button mCheckIn;
    private TextView mTvTotalBizCount;
    private FunnelShapedView mFunnelShapedView;
    private TextView mTvReportCloseStateCount;
    private TextView mTvReportLostStateCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report_fragment, null, false);
        setTitle(v, R.string.main_buttom_bar_report);

        // The uid is read once here and bound into both raw SQL queries, while loadBizCount reads
        // mAccount.getUid() afresh on each call.
        uid = mAccount.getUid();

        mNewCustomer = (Button) v.findViewById(R.id.newCustomer);
        mNewBiz = (Button) v.findViewById(R.id.newBiz);
        mMyFootmark = (Button) v.findViewById(R.id.myFootmark);
        mCheckIn = (Button) v.findViewById(R.id.checkIn);

        mNewCustomer.setOnClickListener(this);
        mNewBiz.setOnClickListener(this);
        mMyFootmark.setOnClickListener(this);
        mCheckIn.setOnClickListener(this);

        mTvTotalBizCount = (TextView) v.findViewById(R.id.tvTotalBizCount);
        mFunnelShapedView = (FunnelShapedView) v.findViewById(R.id.funnelShapedView);

        LinearLayout llClosedState = (LinearLayout) v.findViewById(R.id.llClosedState);
        llClosedState.setOnClickListener(this);

        mTvReportCloseStateCount = (TextView) v.findViewById(R.id.tvReportCloseStateCount);
        LinearLayout llLostState = (LinearLayout) v.findViewById(R.id.llLostState);
        llLostState.setOnClickListener(this);

        mTvReportLostStateCount = (TextView) v.findViewById(R.id.tvReportLostStateCount);

        return v;
    }

    /**
     * Filled from the rows for states 5 and 6. They are not reset before a load, so a row that
     * does not come back leaves the previous value (initially 0).
     */
    private int mClosedStateCount;
    private int mLostStateCount;

    /**
     * Order matters: the label is set from loadBizCount before loadFunnelDatas overwrites
     * bizCount, and setDatas then gets the funnel sum.
     */
    private void loadData() {
        bizCount = loadBizCount();
        mTvTotalBizCount.setText(getString(R.string.report_biz_state_count) + bizCount);
        loadFunnelDatas();
        // 设置关闭状态的商机数量
        loadAndSetCloseAndLostBizCount();

        mTvReportCloseStateCount.setText(mClosedStateCount + "");
        mTvReportLostStateCount.setText(mLostStateCount + "");
        // 记录设置的值
        mFunnelShapedView.setDatas(datas, bizCount);
        // 设置漏斗点击事件
        mFunnelShapedView.setOnFunnelItemClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ReportCallback fails right at attach, not later on a
            // button click.
            callback = (ReportCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement ReportCallback.");
        }
        // The sync receiver is registered on every attach: isAdded() is still false while the
        // fragment attaches, and the receiver itself defers the reload until it is added.
        // 注册同步完成广播
        mReceiver = new SyncCompleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SYNC_DATA_COMPLETE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity is assigned before loadData, and onCreateView has already run, so the views
        // and host are ready when the queries fill them.
        mActivity = (MainActivity) getActivity();
        loadData();
    }

    /**
     * 加载商机总数
     */
    private long loadBizCount() {
        long count = 0;
        try {
            final QueryBuilder<Biz, String> queryBuilder = getDbHelper().getBizDao().queryBuilder();
            // Counts only this user's rows whose syncState differs from the Delete remark, so
            // records marked for deletion are left out.
            queryBuilder.where().ne("syncState", SyncState.Delete.getRemark()).and()
                    .eq("uid", mAccount.getUid());

            count = queryBuilder.countOf();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    private void loadFunnelDatas() {
        // Both are reset so the counts are summed from zero and no stale state keys remain.
        datas.clear();
        bizCount = 0;
        // 不含状态6和7
        String sql = "SELECT a.id, a.stateId, a.text, coalesce(b.cnt, 0) "
                + "FROM bizstate a LEFT JOIN (SELECT state_id, count(1) cnt, uid FROM biz WHERE uid = ?"
                + " AND syncState <> '" + SyncState.Delete.getRemark() + "' GROUP BY state_id) b "
                + "ON a.stateId = b.state_id AND a.uid = b.uid " + "WHERE a.stateId NOT IN (6,7) AND a.enable=1  AND a.uid = ?";

        // The LEFT JOIN from bizstate keeps every enabled state of this user except 6 and 7, and
        // coalesce turns states with no records into a count of 0. The two ? placeholders are both
        // bound to uid.
        LogUtil.d(TAG, "SQL1:" + sql);
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor c = null;
        try {
            // If the query throws, datas and bizCount keep whatever was added before the failure;
            // the finally block still closes the cursor.
            c = db.rawQuery(sql, new String[] { String.valueOf(uid), String.valueOf(uid) });
            while (c.moveToNext()) {
                int id = c.getInt(0);
                int stateId = c.getInt(1);
                String text = c.getString(2);
                int cnt = c.getInt(3);
                BizState bizState = new BizState();
                bizState.id = id;
                bizState.stateId = stateId;
                bizState.text = text;
                datas.put(bizState, cnt);
                // 记录总的商机数量
                bizCount += cnt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 加载关闭状态的商机数量
     */
    private void loadAndSetCloseAndLostBizCount() {
        // 5.已关闭 6.已丢失
        String sql = "SELECT coalesce(b.cnt,0) "
                + "FROM bizstate a " + "LEFT JOIN (SELECT state_id, count(1) cnt, uid FROM biz WHERE uid = ?"
                + " AND syncState <> '" + SyncState.Delete.getRemark() + "'"
                + "GROUP BY state_id) b " + "ON a.stateId = b.state_id AND a.uid = b.uid "
                + "WHERE a.stateId in (5,6)  AND a.uid = ?";

        // This query returns one row per bizstate entry with stateId 5 or 6, with no enable
        // filter. The first row read becomes the closed count and the second the lost count.
        LogUtil.d(TAG, "SQL2:" + sql);
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] { String.valueOf(uid), String.valueOf(uid) });
            // With no rows, both counts keep their earlier values.
            if (c.moveToNext()) {
                mClosedStateCount = c.getInt(0);
            }
            if (c.moveToNext()) {
                mLostStateCount = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onItemClick(View view, BizState bizState) {
        // 转到商机列表页
        mActivity.switchToBizFragment(bizState);
    }

    @Override
    public void onClick(View v) {
        // Only the closed and lost cases use this object, and they set just its stateId.
        BizState bizState = new BizState();
        switch (v.getId()) {
            case R.id.newCustomer:
                // 跳转到新增客户页面
                callback.newCustomer(getHelper());
                break;
            case R.id.newBiz:
                // 跳转到新增商机页面
                callback.newBiz(this);
                break;
            case R.id.checkIn:
                // 跳到签到页面
                Intent checkIntent = new Intent(mActivity, CheckinActivity.class);
                // The request code is matched in onActivityResult to trigger a reload.
                startActivityForResult(checkIntent, UniqueCode.REQUEST_CODE_REFRESH_DATA);
                break;
            case R.id.myFootmark:
                // 跳转到我的足迹页面
                Intent footIntent = new Intent(mActivity, CheckinHistroyActivity.class);
                startSlideActivity(footIntent);
                break;
            case R.id.llClosedState:
                // 挑战到关闭状态的商机列表
                if (mClosedStateCount != 0) {
                    bizState.stateId = Constants.CLOSE_BIZ_STATE;
                    mActivity.switchToBizFragment(bizState);
                }
                break;
            case R.id.llLostState:
                // 跳转到丢失状态的商机列表
                if (mLostStateCount != 0) {
                    bizState.stateId = Constants.LOST_BIZ_STATE;
                    mActivity.switchToBizFragment(bizState);
                }
                break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reload runs for this request code whatever the resultCode, so cancelling check-in
        // also refreshes.
        switch (requestCode) {
            case UniqueCode.REQUEST_CODE_REFRESH_DATA:
                // 从签到页面返回后重新加载商机数据
                reloadData();
                break;
        }
    }
    
    /**
     * Repeats loadData's steps but calls resetData instead of setDatas and keeps the click
     * listener set earlier; it must not run before onCreateView, because it writes to the views.
     */
    private void reloadData() {
        bizCount = loadBizCount();
        mTvTotalBizCount.setText(getString(R.string.report_biz_state_count) + bizCount);
        loadFunnelDatas();
        // 设置关闭状态的商机数量
        loadAndSetCloseAndLostBizCount();

        mTvReportCloseStateCount.setText(mClosedStateCount + "");
        mTvReportLostStateCount.setText(mLostStateCount + "");
        // 重新设置漏斗上的数据
        mFunnelShapedView.resetData(datas, bizCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking: this start pairs with onPageEnd in onPause under the same page
        // name.
        MobclickAgent.onPageStart("page_report");
        if (lazyLoading) {
            reloadData();
            // Cleared after the reload so later resumes do not query again until another deferred
            // broadcast arrives.
            lazyLoading = false;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("page_report");
    }
    
    
}
