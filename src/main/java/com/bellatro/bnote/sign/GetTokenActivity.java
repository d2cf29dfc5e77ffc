/*
 * Shared base for screens that request an SMS verification code for a phone number. getToken
 * validates the number, starts a 60-second countdown, posts the request and shows a loading
 * dialog. The first successful reply registers an SMS observer, and its handler delivers the
 * received code back through handleMessage. Subclasses supply the input views and react to the
 * code, each timer tick and the timer's finish through the three abstract hooks.
 */
package com.bellatro.bnote.sign;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.db.SmsContentObserver;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.MobileInfoUtil;
import com.bellatro.bnote.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public abstract class GetTokenActivity extends BaseHttpActivity {

	protected static final int REQUEST_GET_TOKEN = 1;
	private static final String SUBPHONE = "+86";

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed screen alive. Once the
	 * activity has been collected, messages are dropped.
	 */
	private static class GetTokenHandler extends Handler {
		private WeakReference<Activity> mActivity;

		GetTokenHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final Activity activity = mActivity.get();
			if (activity instanceof GetTokenActivity) {
				GetTokenActivity gt = (GetTokenActivity) activity;
				gt.handleMessage(msg);
			}
		}
	}
	
	private GetTokenHandler mHandler;
	private SmsContentObserver mSmsObserver;
	protected ActivityHelper helper;
	protected String account;
	
	protected EditText accountInput;
	protected EditText tokenInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = getHelper();

		// The handler is created before the phone lookup, so it exists even if the lookup throws.
		// account is later replaced by whatever validateAccount reads.
		try {
			mHandler = new GetTokenHandler(this);
			account = MobileInfoUtil.getPhoneNumber(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void getToken(String url) {
		if (validateAccount()) { // 验证账号
			// The countdown starts before the request is sent, so it runs even if the request
			// fails.
			mCountDownTimer.start();

			JTHttpRequestParams params = new JTHttpRequestParams();
			Map<String, String> data = new HashMap<String, String>();
			data.put("account", account);
			
			// Only the registration screen adds its channel number to the payload.
			if (this instanceof RegisterActivity) {
				String channel = getResources().getString(R.string.umeng_channel);
				data.put("channelNo", channel);				
			}
			
			params.putJsonData("data", data);
			httpPost(url, params, REQUEST_GET_TOKEN);

			helper.showSimpleLoadDialog(R.string.sign_getting_verify_code);
		}
	}
	
	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
		super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);

		switch (whichRequest) {
		case REQUEST_GET_TOKEN:
			if (responseContent.isSuccess() && mSmsObserver == null) {
				// The SMS observer is registered once, after the server first reports that the code
				// was sent, and unregistered in onDestroy.
				mSmsObserver = new SmsContentObserver(mHandler, this);
				getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mSmsObserver);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSmsObserver != null) {
			getContentResolver().unregisterContentObserver(mSmsObserver);
		}
	}

	@Override
	public void onFinish(int whichRequest) {
		super.onFinish(whichRequest);

		helper.dismissSimpleLoadDialog();
	}

	/**
	 * The code is written into tokenInput, so a subclass must assign that field before any message
	 * can arrive.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Only SIGN_MESSAGE_GET_TOKEN is acted on; other messages are ignored.
		case UniqueCode.SIGN_MESSAGE_GET_TOKEN: // 短信验证码
			String code = msg.getData().getString("sms_code");
			tokenInput.setText(code);

			handleSmsCode(code);
			break;
		}
	}

	protected abstract void handleSmsCode(String code);
	protected abstract void handleTimerTick(String sec);
	protected abstract void handleTimerFinish();

	/**
	 * Created as a field initializer, so it exists before onCreate runs. Each tick passes the
	 * whole seconds left; for example, 42600 ms gives "42".
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			String sec = millisUntilFinished / 1000 + "";
			handleTimerTick(sec);
		}

		@Override
		public void onFinish() {
			handleTimerFinish();
		}
	};

	/**
	 * Copies the input into account and accepts it only when it is non-empty and a valid mobile
	 * number per StringUtils.isMobile.
	 */
	protected boolean validateAccount() {
		boolean result = false;

		account = accountInput.getText().toString();

		accountInput.requestFocus();
		if (TextUtils.isEmpty(account)) {
			helper.showMessage("注册手机不能为空");
		} else if (!StringUtils.isMobile(account)) {
			helper.showMessage("请输入正确的手机号");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Strips a leading "+86" from the stored account and shows the rest. accountInput must be set
	 * before this is called.
	 */
	protected void subPhoneNum() {
		if (account != null) {
			if (account.startsWith(SUBPHONE)) {
				account = account.substring(SUBPHONE.length(), account.length());
			}
			accountInput.setText(account);
		}
	}
}
