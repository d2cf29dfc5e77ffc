/*
 * Handles two JPush broadcasts: a tapped notification and a newly delivered one. Both paths first
 * turn the intent extras into a PushNotificationInfo through parseBundle, which reads the
 * notification id, title, alert text and a JSON extra that carries msgType and url. On a tap, the
 * stored account token and the message type decide which screen starts and what it receives. On
 * delivery, only type 2 messages are stored in the local database under the last uid and announced
 * on the application bus.
 */
package com.bellatro.bnote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.bellatro.bnote.Account;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.PushNotificationInfo;
import com.bellatro.bnote.sign.LoginActivity;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.PackageUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = JPushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            PushNotificationInfo notice = parseBundle(bundle);
            String token = Account.getAccount(context).getToken();
            Intent it = new Intent(context, MainActivity.class);
            // An empty token counts as logged out, whatever the message type. The parsed notice
            // rides along as result_extra with source "push". A logged-in user opens the main
            // screen for a message of any other type than 1 and 2.
            if (TextUtils.isEmpty(token)) {// 用户未登录
                it.setClass(context, LoginActivity.class);

                it.putExtra("source", "push");
                it.putExtra("result_extra", notice);
            } else {
                int type = notice.getMsgType();
                // Type 1 starts nothing when MainActivity is already the running activity;
                // otherwise it opens MainActivity with no extras.
                if (type == 1) {
                    String activity = PackageUtils.getRunningActivityName(context).getClassName();
                    if (MainActivity.class.getName().equals(activity)) {
                        return;
                    }

                    it.setClass(context, MainActivity.class);
                } else if (type == 2) {
                    // Type 2 opens the main screen and hands it the parsed notice, the same extras
                    // the login screen would get.
                    it.setClass(context, MainActivity.class);

                    it.putExtra("source", "push");
                    it.putExtra("result_extra", notice);
                }
            }
            // Starting an activity from a receiver's Context, which is not an Activity, needs
            // FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            Account account = Account.getAccount(context);
            // The notice is tagged with the last uid recorded in the account; no token check
            // happens on this path.
            final String uid = account.getLastUid();
            PushNotificationInfo notice = parseBundle(bundle);
            try {
                // 仅保存类型为2的消息并通知界面
                int msgTpye = notice.getMsgType();
                if (msgTpye == 2) {
                    notice.setUid(uid);
                    insertNotification(context, notice);
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("status", 1);
                    // The map is stored on the shared event constant before posting, so
                    // subscribers read status 1 from the event's data field.
                    BusEvent.Push_Msg_No_Event.data = data;
                    BnoteApplication.bus.post(BusEvent.Push_Msg_No_Event);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a counted reference to the ORMLite helper and inserts one row. The finally block
     * releases the reference even when create throws, keeping acquire and release paired. The
     * SQLException reaches onReceive, which prints it.
     */
    private void insertNotification(Context context, PushNotificationInfo notice) throws SQLException {
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<PushNotificationInfo, Integer> dao = databaseHelper.getPushDao();
            dao.create(notice);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private PushNotificationInfo parseBundle(Bundle bundle) {
        // Bundle.getInt gives 0 when the id extra is absent.
        int noticeId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
        String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        String content = bundle.getString(JPushInterface.EXTRA_ALERT);
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);

        PushNotificationInfo notice = new PushNotificationInfo();
        notice.setNoticeId(noticeId);
        notice.setTitle(title);
        notice.setContent(content);
        // The receive time is stamped when the bundle is parsed, so for an opened notification it
        // is the tap time, not the delivery time.
        notice.setReceiveTime(new Date().getTime());

        // These defaults survive a failed JSON parse. Because the fields are read in order, the
        // extra {"msgType":2} sets msgType to 2, then getString("url") throws, leaving url at its
        // default.
        int msgType = 1;
        String url = "";
        try {
            JSONObject json = new JSONObject(extra);
            msgType = json.getInt("msgType");
            url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notice.setMsgType(msgType);
        notice.setUrl(url);

        LogUtil.d(TAG, notice.toString());
        return notice;
    }
}
