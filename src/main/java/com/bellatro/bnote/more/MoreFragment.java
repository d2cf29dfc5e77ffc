package com.bellatro.bnote.more;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.HomeActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseFragmentWithTitleBar;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.PushNotificationInfo;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.http.Header;

/**
 * Page for account actions and the push message center; the host activity must implement
 * MoreCallback.
 */
public class MoreFragment extends BaseFragmentWithTitleBar {

	private View messageCenter;
	private TextView messageNotice;
	private Bundle mBundle;
	private MoreCallback callback;
	private Button mSignOutBtn;
	private int unreadMessageCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BnoteApplication.bus.register(this);
		// callback is already set here because onAttach runs before onCreate.
		mBundle = callback.getPushData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_fragment, container, false);

		super.setTitle(view, R.string.main_buttom_bar_more);

		View llSetBizState = view.findViewById(R.id.llSetBizState);
		messageCenter = view.findViewById(R.id.ll_message_center);
		messageNotice = (TextView) view.findViewById(R.id.push_notice);
		mSignOutBtn = (Button) view.findViewById(R.id.sign_out);
		mSignOutBtn.setOnClickListener(onclick);

		llSetBizState.setOnClickListener(onclick);
		messageCenter.setOnClickListener(onclick);
		// The starting unread count comes from the host; bus events then adjust it.
		unreadMessageCount = callback.getPushMessageCount();
		showMessageNotice(unreadMessageCount);
		setAppVersion(view);
		getPushData(callback);
		return view;
	}

	/**
	 * Zero or a negative count hides the badge.
	 */
	private void showMessageNotice(int count) {
		messageNotice.setText(String.valueOf(count));
		messageNotice.setVisibility(count > 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * 设置应用版本信息
	 * 
	 * @param view
	 */
	private void setAppVersion(View view) {
		TextView tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);
		String appVersion = mActivity.getString(R.string.more_app_version) + getVersion();
		tvAppVersion.setText(appVersion);
	}

	@Subscribe
	public void onEvent(BusEvent event) {
		if (event == BusEvent.Push_Msg_No_Event) {
			HashMap<String, Object> map = (HashMap<String, Object>) event.data;
			// status must be present as an Integer, because the cast unboxes it.
			int status = (Integer) map.get("status");
			// -1: message viewed, 1: new message
			if (status == -1) {
				PushNotificationInfo info = (PushNotificationInfo) map.get("info");
				--unreadMessageCount;
				updatePushInfo(info);
			} else if (status == 1) {
				++unreadMessageCount;
			}
			showMessageNotice(unreadMessageCount);
		}
	}

	/**
	 * Marks every stored row with this notice_id as viewed. SQL errors are only printed.
	 */
	private void updatePushInfo(PushNotificationInfo info) {
		DatabaseHelper helper = OpenHelperManager.getHelper(mActivity, DatabaseHelper.class);

		try {

			Dao<PushNotificationInfo, Integer> push = helper.getPushDao();
			UpdateBuilder<PushNotificationInfo, Integer> builder = push.updateBuilder();

			builder.where().eq("notice_id", info.getNoticeId());
			builder.updateColumnValue("is_viewed", true);

			PreparedUpdate<PushNotificationInfo> prepare = builder.prepare();
			push.update(prepare);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Host activities must implement MoreCallback, or attaching fails with this message.
			callback = (MoreCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("must implement MoreCallback.");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the register call in onCreate.
		BnoteApplication.bus.unregister(this);
	}

	/**
	 * 处理推送过来的数据
	 */
	private void getPushData(MoreCallback callback) {
		if (mBundle != null) {
			String data = mBundle.getString("source");

			if ("push".equals(data)) {
				messageCenter.callOnClick();
			}
		}
	}

	/**
	 * Returns an empty string if the package lookup fails, so only the label is shown.
	 */
	private String getVersion() {
		String version = "";

		try {
			PackageManager packageManager = mActivity.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					mActivity.getPackageName(), 0);
			version = packInfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The page name must match the one in onPause for the visit to be recorded.
		MobclickAgent.onPageStart("page_more");
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("page_more");
	}

	public interface MoreCallback {

		public int getPushMessageCount();

		public Bundle getPushData();
	}

	private View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
			case R.id.llSetBizState: {

				intent = new Intent(mActivity, BizStateActivity.class);

				startSlideActivity(intent);
				break;
			}
			case R.id.ll_message_center: {
				// The push extras from the host go along with the unread count. The bundle is then
				// dropped, so a later tap sends only the count.
				intent = new Intent(mActivity, MessageCenterActivity.class);

				if (mBundle == null) {
					mBundle = new Bundle();

				}
				mBundle.putInt("unread_no", unreadMessageCount);
				intent.putExtras(mBundle);

				startSlideActivity(intent);
				mBundle = null;
				break;
			}
			case R.id.sign_out:
				logout();
				break;
			}
		}
	};

	/**
	 * Leaves for HomeActivity first, then asks the server to log out.
	 */
	private void logout() {

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setClass(mActivity, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
		mActivity.finish();

		JTHttpRequestParams params = new JTHttpRequestParams();
		params.put("token", mAccount.getToken());
		httpGet("/user/logout", params, 0);
	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
		if (responseContent.isSuccess()) {
			// The local account is cleared only when the server reports success.
			mAccount.logout();
		}
	}
}
