/*
 * Lists the logged-in user's push messages newest first, opens a message's web page when it has
 * one, marks unread messages as read, and lets the user delete messages from a long-press menu.
 * loadMessages queries the local database off the main thread and hands the result to
 * MessageCenterAdapter. The same list object is kept in messages, so deleteMessage edits the very
 * list the adapter shows. Opening a message, from a row tap or from the push that started the
 * screen, goes through gotoWebContent and then refreshPushData, which posts a bus event when an
 * unread message becomes read.
 */
package com.bellatro.bnote.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.WebContentActivity;
import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.pojo.PushNotificationInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCenterActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    private TextView mEmptyList;
    private ListView mMessageList;
    private MessageCenterAdapter mMessageCenterAdapter;
    /**
     * Marks this screen's context menu items so onContextItemSelected ignores items from other
     * menus.
     */
    private static final int MC_MENU_GROUP_ID = 112;

    private Dao<PushNotificationInfo, Integer> pushDao = null;
    private List<PushNotificationInfo> messages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_message_center);
        // getExtras is used without a null check, so the starting intent is expected to carry
        // extras.
        Bundle bundle = getIntent().getExtras();

        View rootView = getWindow().getDecorView();
        super.setLeftButton(rootView, R.string.back_button, true);
        super.setTitle(rootView, R.string.more_message_center);

        mEmptyList = (TextView) findViewById(R.id.empty_list);
        mMessageList = (ListView) findViewById(R.id.messages_list);
        mMessageCenterAdapter = new MessageCenterAdapter(this);
        mMessageList.setAdapter(mMessageCenterAdapter);
        mMessageList.setOnItemClickListener(this);

        try {
            pushDao = getDbHelper().getPushDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        loadMessages();
        
        // When started from a push, the message delivered with it is opened at once while the list
        // is still loading in the background.
        String source = bundle.getString("source");
        if ("push".equals(source)) {
            //本消息中心是从推送消息的点击事件中转而来
            PushNotificationInfo info = bundle.getParcelable("result_extra");
            gotoWebContent(info);
        }
    }

    protected void loadMessages() {
        new AsyncTask<Void, Void, List<PushNotificationInfo>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // Runs on the main thread before the query. The spinner is shown only if the
                    // table holds any row, counted across all users, and onPostExecute dismisses
                    // it either way.
                    if (pushDao.countOf() > 0) {
                        getHelper().showSimpleLoadDialog();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(List<PushNotificationInfo> result) {
                super.onPostExecute(result);
                callAfterLoadData(result);
                getHelper().dismissSimpleLoadDialog();
            }

            @Override
            protected List<PushNotificationInfo> doInBackground(Void... params) {
                try {
                     QueryBuilder<PushNotificationInfo, Integer> queryBuilder = pushDao
                             .queryBuilder();
                     queryBuilder.where().eq("uid",
                             mAccount.getUid());
                     //按接收时间倒序排序
                     queryBuilder.orderBy(
                             "receive_time",
                             false);
                    
                     PreparedQuery<PushNotificationInfo> qp = queryBuilder.prepare();
                     messages = pushDao.query(qp);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Returns the field rather than a local, so after a query error it returns
                // whatever the field held before.
                return messages;
            }
        }.execute();
    }

    private void callAfterLoadData(List<PushNotificationInfo> messages) {
        if (messages.size() <= 0) {
            showMessageList(false);
        } else {
            showMessageList(true);
            // The adapter keeps this same list object, which deleteMessage later edits in place.
            mMessageCenterAdapter.setMessages(messages);
        }

        // Registered after each load so that long presses on rows open the delete menu.
        registerForContextMenu(mMessageList);
    }
    
    private void showMessageList(boolean toggle) {
        mEmptyList.setVisibility(toggle ? View.GONE : View.VISIBLE);
        mMessageList.setVisibility(toggle ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void doLeftButtonClick(View v) {
        super.doLeftButtonClick(v);
        finishWithSlide();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        PushNotificationInfo info = (PushNotificationInfo) view
                .getTag(R.id.tag_push_message_data);
        if (info != null) {
            gotoWebContent(info);
        }
    }

    private void gotoWebContent(PushNotificationInfo info) {

        int type = info.getMsgType();
        String url = info.getUrl();
        // web url type
        if (type == 2 && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, WebContentActivity.class);
            intent.putExtra("extra_url", url);
            startSlideActivity(intent);
        }

        // Called for every message type, so opening any message also marks it read.
        refreshPushData(info);
    }

    private void refreshPushData(PushNotificationInfo info) {
        // 已读过的就不在需要修改状态和重新刷新页面
        if (!info.isRead()) {
            info.setViewed(true);
            // 推送消息读取后,通过事件总线通知更新
            Map<String, Object> data = new HashMap<String, Object>();
            // The payload is stored on the shared event constant before posting, so listeners read
            // it from there; status -1 goes with the message that became read.
            data.put("status", -1);
            data.put("info", info);
            BusEvent.Push_Msg_No_Event.data = data;
            BnoteApplication.bus.post(BusEvent.Push_Msg_No_Event);
            // 点击后 从状态栏清除
            JPushInterface.clearNotificationById(this, info.getNoticeId());
            // Redraws the rows so the now-read message turns grey.
            mMessageCenterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(MC_MENU_GROUP_ID, R.id.delete, 0, R.string.delete);
        menu.add(MC_MENU_GROUP_ID, R.id.cancel, 0, R.string.cancel);
        menu.setHeaderTitle(R.string.operation);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MC_MENU_GROUP_ID) {
            // Not recognized menu item--let another fragment handle it.
            return false;
        }
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // menuInfo.id comes from the adapter's getItemId, which returns the row position, so it
        // serves as an index into messages; a long press on the third row gives id 2.
        switch (item.getItemId()) {
        // 删除当前item对应消息
        case R.id.delete:
            deleteMessage(menuInfo.id);
            break;
        case R.id.cancel:
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void deleteMessage(long id) {
        // The entry is removed from the list before the database row is deleted; because the
        // adapter shares this list, the row disappears on the next redraw.
        PushNotificationInfo info = messages.get((int) id);
        try {
            messages.remove(info);
            pushDao.delete(info);
            // Read messages only need a redraw. Unread ones also go through refreshPushData, which
            // posts the read event and clears the status-bar notification before it redraws.
            if (info.isRead()) {
                mMessageCenterAdapter.notifyDataSetChanged();
            } else {
                // 未读消息时点击刷新消息状态和图标的同时也会刷新页面
                refreshPushData(info);
            }
            // Shows the empty-list text once the last message is deleted.
            showMessageList(messages.size() > 0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerForContextMenu made in callAfterLoadData.
        unregisterForContextMenu(mMessageList);
    }
}
