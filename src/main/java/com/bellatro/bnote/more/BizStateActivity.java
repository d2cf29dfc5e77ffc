/*
 * Shows the logged-in user's business states as rows with a number badge, a text and an on/off
 * toggle, lets the user edit and toggle them, then on save checks, renumbers and writes each state
 * to the local database and posts the full list to the server. onCreate builds the rows from a
 * uid-filtered query, and setUpItemView wires each row, tags it with its BizState and keeps it in
 * itemViews. saveBizState later reads text and state back from those views. The tags are the same
 * objects held in mBizStates, so what saveBizState changes is exactly what updateBizStateToCloud
 * sends.
 */
package com.bellatro.bnote.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.BizState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Update biz state
 */
public class BizStateActivity extends BaseHttpActivity {
    private LinearLayout mMainContent;
    private LinearLayout mOtherContent1;
    private LinearLayout mOtherContent2;

    /**
     * All states stored for the logged-in user. updateBizStateToCloud sends every one of them,
     * changed or not.
     */
    private List<BizState> mBizStates;
    /**
     * Row views in display order, each carrying its BizState as its plain tag; saveBizState walks
     * this list once to check text and again to assign numbers and write.
     */
    private List<View> itemViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_biz_state);
        View rootView = getWindow().getDecorView();
        super.setLeftButton(rootView, R.string.back_button, true);
        super.setRightButton(rootView, R.string.save_button);
        super.setTitle(rootView, R.string.title_biz_state);

        // initViewField must run first because setData adds rows into the containers it looks up.
        initViewField();
        setData();
    }
    
    @Override
    public void onClick(View v) {}

    private void initViewField() {
        mMainContent = (LinearLayout) findViewById(R.id.llMainContent);
        mOtherContent1 = (LinearLayout) findViewById(R.id.llOtherContent1);
        mOtherContent2 = (LinearLayout) findViewById(R.id.llOtherContent2);
    }

    /**
     * Set view data
     */
    private void setData() {
        try {
            Dao<BizState, Integer> dao = getDbHelper().getBizStateDao();
            QueryBuilder<BizState, Integer> queryBuilder = dao.queryBuilder();
            // 使用当前登陆的用户进行过滤
            queryBuilder.where().eq("uid",
                    mAccount.getUid());
            mBizStates = queryBuilder.query();

            // The first six states go into the main block with a divider only between neighbours,
            // so five cut lines in all. Indices 0 to 5 are read without a size check, so the query
            // is expected to return at least six rows.
            for (int i = 0; i < 6; i++) {
                View itemView = View.inflate(this,
                        R.layout.item_biz_state, null);
                setUpItemView(i, mBizStates.get(i), itemView);
                mMainContent.addView(itemView);

                View cutLine = View.inflate(this, R.layout.cut_line, null);
                if (i != 5) {
                    mMainContent.addView(cutLine);
                }
            }

            // States 6 and 7 go into their own blocks only when there are at least eight rows; a
            // list of exactly seven shows just the first six.
            if (mBizStates.size() > 7) {
                View otherItemView1 = View.inflate(this,
                        R.layout.item_biz_state, null);
                mOtherContent1.addView(otherItemView1);
                // Here the container itself is passed as the row: its findViewById lookups reach
                // the views of the child just inflated into it, and the container becomes the
                // tagged itemViews entry.
                setUpItemView(6,
                        mBizStates.get(6),
                        mOtherContent1);

                View otherItemView2 = View.inflate(this,
                        R.layout.item_biz_state, null);
                mOtherContent2.addView(otherItemView2);
                setUpItemView(7,
                        mBizStates
                                .get(7),
                        mOtherContent2);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set item view data
     * 
     * @param i The index of Biz State list
     */
    private void setUpItemView(int i, final BizState bizState,
            final View itemView) {
        final TextView tvBizStateNumber = (TextView) itemView
                .findViewById(R.id.tvBizStateNumber);
        final TextView tvBizStateText = (TextView) itemView
                .findViewById(R.id.tvBizStateText);
        final ImageView imgBizStateEnable = (ImageView) itemView
                .findViewById(R.id.imgBizStateEnable);

        tvBizStateNumber.setText(bizState.number + "");
        // i picks the badge background by position, so it must stay within
        // Constants.bizstateNumberImageIds.
        tvBizStateNumber
                .setBackgroundResource(Constants.bizstateNumberImageIds[i]);
        tvBizStateText.setText(bizState.text);
        // Enabled rows show the badge, active text and a checked box. Disabled rows hide the badge
        // with INVISIBLE, which keeps its space so the layout does not shift.
        if (bizState.enable) {
            tvBizStateText.setEnabled(true);
            tvBizStateNumber.setVisibility(View.VISIBLE);
            imgBizStateEnable.setBackgroundResource(R.drawable.cb_mono_on);
        } else {
            tvBizStateText.setEnabled(false);
            tvBizStateNumber.setVisibility(View.INVISIBLE);
            imgBizStateEnable.setBackgroundResource(R.drawable.cb_mono_off);
        }
        // Non-editable rows also disable the toggle image; a disabled view does not pass taps to
        // its click listener, so the user cannot switch these rows on or off.
        if (!bizState.editable) {
            tvBizStateText.setEnabled(false);
            imgBizStateEnable.setEnabled(false);
        }
        // The tag is how saveBizState finds the state behind each row.
        itemView.setTag(bizState);

        // A tap only changes the on-screen row and the in-memory flag; nothing reaches the
        // database until the save button runs saveBizState.
        imgBizStateEnable
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 改变启用状态
                        if (bizState.enable) {                            
                            tvBizStateNumber.setVisibility(View.INVISIBLE);
                            tvBizStateText.setEnabled(false);
                            imgBizStateEnable
                                    .setBackgroundResource(R.drawable.cb_mono_off);
                        } else {
                            tvBizStateNumber.setVisibility(View.VISIBLE);
                            tvBizStateText.setEnabled(true);
                            imgBizStateEnable
                                    .setBackgroundResource(R.drawable.cb_mono_on);
                        }
                        
                        // Flipped after the visuals so the branch above acts on the value from
                        // before the tap.
                        bizState.enable = !bizState.enable;
                    }
                });

        itemViews.add(itemView);
    }

    @Override
    protected void doLeftButtonClick(View v) {
        super.doLeftButtonClick(v);
        finishWithSlide();
    }

    @Override
    protected void doRightButtonClick(View v) {
        super.doRightButtonClick(v);
        // The server update and closing happen only when every row passed the check and was
        // written locally; otherwise the screen stays open with the error already shown.
        boolean saveSuccess = saveBizState();
        if (saveSuccess) {
            // 向服务器持久化这次修改的业务状态列表
            updateBizStateToCloud();
            // The success message and finish follow right after the request is started, without
            // waiting for the server's reply.
            getHelper().showMessage(R.string.success_to_save);
            finishWithSlide();
        }
    }

    /**
     * Save biz state to the local DB
     * 
     * @return Save state, true if success to save, or failure.
     */
    private boolean saveBizState() {
        // Running count of enabled rows, used to number them by display order.
        int activeNumber = 0;
        // Only enabled states need text. Every row is checked before any is changed or written.
        for (View itemView : itemViews) {
            TextView tvBizStateText = (TextView) itemView
                    .findViewById(R.id.tvBizStateText);
            BizState bizState = (BizState) itemView.getTag();
            if (bizState.enable && "".equals(tvBizStateText.getText().toString().trim())) {
                String textCantbeEmpty = getString(R.string.biz_state_text_cant_be_empty,
                        bizState.number);
                getHelper().showMessage(textCantbeEmpty);
                return false;
            }
        }
        // Second pass: enabled rows get consecutive numbers by position while disabled rows keep
        // their stored number. With rows toggled on, off, on, the first becomes 1, the second is
        // unchanged and the third becomes 2. Every row's trimmed text is saved.
        for (int i = 0; i < itemViews.size(); i++) {
            View itemView = itemViews.get(i);
            TextView tvBizStateText = (TextView) itemView
                    .findViewById(R.id.tvBizStateText);
            String newText = tvBizStateText.getText().toString().trim();
            BizState bizState = (BizState) itemView.getTag();

            if (bizState.enable) {
                activeNumber += 1;
                bizState.number = activeNumber;
            }
            bizState.text = newText;

            try {
                // Each row is written and announced on the bus separately, so a failure partway
                // leaves the earlier rows already updated and returns false.
                getDbHelper().getBizStateDao().update(bizState);
                BnoteApplication.bus.post(BusEvent.BIZ_STATE_CHANGED);
            } catch (SQLException e) {
                e.printStackTrace();
                getHelper().showMessage(R.string.fail_to_save);
                return false;
            }
        }
        return true;
    }

    /**
     * Update biz state to cloud
     */
    private void updateBizStateToCloud() {
        // One map per state: code is stateId plus one, so stateId 0 is sent as "1", and the two
        // flags are sent as "1" or "0".
        List<Map<String, String>> info = new ArrayList<Map<String, String>>();
        for (BizState state : mBizStates) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("uid", mAccount.getUid());
            map.put("code", (state.stateId + 1) + "");
            map.put("name", state.text);
            map.put("isopen", state.enable ? "1" : "0");
            map.put("editable", state.editable ? "1" : "0");
            info.add(map);
        }

        Map<String, Object> data = new HashMap<String, Object>();
        // count equals the number of maps placed in info.
        data.put("count", info.size());
        data.put("info", info);

        JTHttpRequestParams params = new JTHttpRequestParams();
        params.putJsonData("data", data);
        params.put("token", mAccount.getToken());
        // Request id 0 is what onHttpSuccess later receives as whichRequest.
        httpPost("/bizstate/update", params,
                0);
    }

    @Override
    public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers,
            HttpResponseBaseInfo responseContent) {
        // No handling of the reply beyond what the base class does.
        super.onHttpSuccess(whichRequest, statusCode, headers,
                responseContent);
    }
}
