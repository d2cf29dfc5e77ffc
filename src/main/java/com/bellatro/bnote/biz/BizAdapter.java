/*
 * Renders a list of business records and lets the user toggle each one's importance star. getView
 * fills a recycled row with the name, a state badge looked up in the state table, the star, a
 * reminder icon and the joined customer names. A star tap flips the flag, marks the record for
 * update, posts it to the server and writes it to the local database. When the server reports
 * success, the request's callback marks that record synced. The list and state table are shared
 * references that callers can swap through the setters.
 */
package com.bellatro.bnote.biz;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bellatro.bnote.Account;
import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.net.HttpCallbackAdapter;
import com.bellatro.bnote.net.HttpHelper;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.Customer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * The adapter is the click listener for every row's star. setBizs and setBizStates do not refresh
 * the view, so callers must call notifyDataSetChanged themselves.
 */
public class BizAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<Biz> bizs;
    /**
     * Keyed by a biz's bizState value; each entry supplies the badge text, the number and the
     * stateId used to pick the badge image.
     */
    private SparseArray<BizState> bizStates;
    private DatabaseHelper mDbHelper;
    /**
     * Biz toggled most recently; updateImportantState reads it, and each new HttpCallback copies
     * it when it is built.
     */
    private Biz mImportantBiz;
    private Account mAccount;
    private JTHttpProxy httpProxy;

    public BizAdapter(BizFragment fragment, List<Biz> bizs, SparseArray<BizState> bizStates, Account account) {
        super();
        this.context = fragment.getActivity();
        this.bizs = bizs;
        this.bizStates = bizStates;
        mAccount = account;
        // This helper supplies the biz DAO for both the local toggle write and the later
        // sync-result write.
        mDbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        httpProxy = new JTHttpProxy(context);
    }

    /**
     * 
     * @param bizs
     *            更新业务列表
     */
    public void setBizs(List<Biz> bizs) {
        this.bizs = bizs;
    }

    public void setBizStates(SparseArray<BizState> bizStates) {
        this.bizStates = bizStates;
    }

    @Override
    public int getCount() {
        return bizs.size();
    }

    @Override
    public Object getItem(int pos) {
        return bizs.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position, not the biz id, so ids follow the order of the list.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // The holder saves the findViewById lookups for a recycled row; it is stored in the view's
        // tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_biz, null);
            holder.tvBizName = (TextView) convertView.findViewById(R.id.tvBizName);
            holder.tvBizRelatedCustomers = (TextView) convertView.findViewById(R.id.tvBizRelatedCustomers);
            holder.tvBizStateNumber = (TextView) convertView.findViewById(R.id.tvBizStateNumber);
            holder.tvBizStateText = (TextView) convertView.findViewById(R.id.tvBizStateText);
            holder.imgBizImportant = (ImageView) convertView.findViewById(R.id.imgBizImportant);
            holder.imgBizReminder = (ImageView) convertView.findViewById(R.id.imgBizReminder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every bind because a recycled view keeps its old one; for
        // example, position 3 gets biz_item_bg and position 4 is transparent.
        if (pos % 2 == 0) { // 偶数行
            convertView.setBackgroundResource(R.color.transparent);
        } else {
            convertView.setBackgroundResource(R.drawable.biz_item_bg);
        }

        Biz biz = bizs.get(pos);
        holder.tvBizName.setText(biz.name);

        /************ 业务状态 ***********/
        BizState state = bizStates.get(biz.bizState);
        holder.tvBizStateText.setText(state.text);
        // Enabled states show their number on an image chosen by indexing
        // Constants.bizstateNumberImageIds with stateId; disabled states show empty text on the
        // warning drawable.
        if (state.enable) {
            holder.tvBizStateNumber.setText(state.number + "");
            holder.tvBizStateNumber.setBackgroundResource(Constants.bizstateNumberImageIds[state.stateId]);
        } else {
            holder.tvBizStateNumber.setText("");
            holder.tvBizStateNumber.setBackgroundResource(R.drawable.warning);
        }

        /************ 重要性 **************/
        if (biz.important) {
            holder.imgBizImportant.setImageResource(R.drawable.star_on);
        } else {
            holder.imgBizImportant.setImageResource(R.drawable.star_off);
        }
        // The tag lets onClick know which biz the tapped star belongs to, and the listener is set
        // again on each bind.
        holder.imgBizImportant.setTag(biz);
        holder.imgBizImportant.setOnClickListener(this);

        /************* 是否需要提醒 *************/
        long currentTime = System.currentTimeMillis();
        // The icon shows only for a reminder still in the future, and 0 means no reminder.
        // INVISIBLE keeps its space in the layout, unlike the customer line, which uses GONE.
        if (biz.remindTime != 0 && biz.remindTime > currentTime) {
            holder.imgBizReminder.setVisibility(View.VISIBLE);
        } else {
            holder.imgBizReminder.setVisibility(View.INVISIBLE);
        }

        /************ 涉及客户 ***********/
        if (biz.customers != null && biz.customers.size() > 0) {
            holder.tvBizRelatedCustomers.setText(getReleatedCustomers(biz.customers));
            holder.tvBizRelatedCustomers.setVisibility(View.VISIBLE);
        } else {
            holder.tvBizRelatedCustomers.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 
     * @param customerList
     * @return 返回该业务所涉及的客户
     */
    private String getReleatedCustomers(List<Customer> customerList) {
        // Each name is prefixed with ", " and the first two characters are cut off at the end. For
        // example, customers (X, y) and (Z, w) give ", Xy, Zw", which becomes "Xy, Zw". Each
        // chinese name and english name are joined with no separator.
        String customers = "";
        for (Customer customer : customerList) {
            customers += ", " + customer.chineseName + customer.englishName;
        }
        if (customers.length() > 0) {
            customers = customers.substring(2);
        }
        return customers;
    }

    // 当前有一个可以操作的项目: 设置重要性.
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.imgBizImportant:
            // Each request's callback keeps the biz this field holds when the request is made.
            mImportantBiz = (Biz) v.getTag();
            // The record is marked Update before posting, and it stays that way unless a
            // successful response switches it to Synced.
            mImportantBiz.syncState = SyncState.Update.getRemark();
            mImportantBiz.updateTime = System.currentTimeMillis();
            mImportantBiz.important = !mImportantBiz.important;
            // The request is sent before the local write; if the DAO update throws, the flipped
            // flag stays in memory only, and the request is already out.
            try {
                updateImportantState();
                mDbHelper.getBizDao().update(mImportantBiz);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Redraws the rows so the star shows the new state.
            notifyDataSetChanged();
            break;

        default:
            break;
        }
    }

    private class HttpCallback extends HttpCallbackAdapter {
        private final Biz mBiz = mImportantBiz;

        @Override
        public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers,
                HttpResponseBaseInfo responseContent) {
            // 标记同步结果.
            if (responseContent.isSuccess()) {
                // Only a response whose isSuccess is true changes the record; otherwise it keeps
                // its Update state.
                try {
                    mBiz.syncState = SyncState.Synced.getRemark();
                    mBiz.syncTime = System.currentTimeMillis();
                    mDbHelper.getBizDao().update(mBiz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onHttpFailtrue(int whichRequest, int statusCode, Header[] headers, Throwable error,
                HttpResponseBaseInfo responseContent) {
            // Failure only delegates to the base class, so the record stays marked Update.
            super.onHttpFailtrue(whichRequest, statusCode, headers, error, responseContent);
        }

    }

    /**
     * 业务是否重要
     */
    private void updateImportantState() {

        // Sends the token plus a JSON payload built from the toggled biz; the whichRequest value 0
        // is not read by getHttpResponseHandle.
        final JTHttpRequestParams params = new JTHttpRequestParams();

        params.put("token", mAccount.getToken());
        params.putJsonData("data", getParamsData(mImportantBiz, mAccount.getUid()));

        httpProxy.post("/business/update", params, getHttpResponseHandle(0));
    }

    private IHttpResponseHandle getHttpResponseHandle(int whichRequest) {
        // Builds a string-type response handler with a new HttpCallback, so each request has its
        // own callback holding its own biz.
        final HttpHelper.ResponseHandlerBuilder builder = new HttpHelper.ResponseHandlerBuilder();
        builder.setBuildType(HttpHelper.BuildType.BUILD_TYPE_STRING);
        builder.setCallback(new HttpCallback());
        return builder.build();
    }

    public Map<String, String> getParamsData(Biz biz, String uid) {
        Map<String, String> data = new HashMap<String, String>();

        data.put("uid", uid);
        data.put("appid", biz.id);
        data.put("bizname", biz.name);
        // The server receives importance as "1" or "0".
        data.put("important", biz.important ? "1" : "0");
        data.put("remark", biz.remark);
        data.put("updatetime", biz.updateTime + "");
        data.put("remindtime", biz.remindTime + "");
        // The server's state numbers are one higher than the local index, so local 0 is sent as
        // "1".
        data.put("bizstate", (biz.bizState + 1) + "");
        // Customer ids are joined with commas, and the isEmpty check keeps a comma off the front;
        // ids 5 and 8 give "5,8", and a null or empty list gives "".
        String cids = "";
        if (biz.customers != null) {
            for (Customer customer : biz.customers) {
                if (!TextUtils.isEmpty(cids)) {
                    cids += ",";
                }
                cids += customer.id;
            }
        }
        data.put("cids", cids);
        return data;
    }

    /**
     * Holds a row's child views, found once when the row is inflated.
     */
    class ViewHolder {
        public LinearLayout llBackground;
        public ImageView imgBizImportant;
        public ImageView imgBizReminder;
        public TextView tvBizName;
        public TextView tvBizRelatedCustomers;
        public TextView tvBizStateNumber;
        public TextView tvBizStateText;
    }
}
