/*
 * Phone-and-password login screen. login validates the inputs and posts them as request 0. On
 * success the returned uid and token are saved, and the device's push registration id is sent as
 * request 10. Local data is then corrected on first login or initialised otherwise, and
 * MainActivity opens with this screen's incoming extras before this screen finishes. A failed
 * login reply shows the server message, and the loading dialog is dismissed when any request ends.
 */
package com.bellatro.bnote.sign;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.db.DataCorrectTask;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.HttpResponseStringInfo;
import com.bellatro.bnote.sign.bl.SignBL;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.MobileInfoUtil;
import com.bellatro.bnote.util.SharedPreferencesUtil;
import com.bellatro.bnote.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class LoginActivity extends BaseHttpActivity {

	private static final String SUBPHONE = "+86";

	private EditText accountInput;
	private EditText passwordInput;
	private TextView forgotPassword;
	private TextView backTxt;

	private Button loginBtn;

	private ActivityHelper helper;
	private Intent mIntent;

	private String mAccountNum; // 手机号
	private String mPassword; // 密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		helper = getHelper();
		mIntent = getIntent();

		initView();

		try {
			// Prefills the account box from the device's number. A failed lookup is only printed
			// and leaves the box empty.
			subPhoneNum();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {

		accountInput = (EditText) findViewById(R.id.account_input);
		passwordInput = (EditText) findViewById(R.id.password_input);
		forgotPassword = (TextView) findViewById(R.id.forgotten_password);
		backTxt = (TextView) findViewById(R.id.back);
		loginBtn = (Button) findViewById(R.id.login_btn);

		forgotPassword.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		backTxt.setOnClickListener(this);
	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
		super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);

		HttpResponseStringInfo respone = (HttpResponseStringInfo) responseContent;

		// Only request 0 is acted on; the push registration reply (10) passes through unhandled.
		switch (whichRequest) {
		case 0:
			if (respone.isSuccess()) { // 请求成功

				// The reply's data is a JSON string with uid and token fields.
				String data = respone.getData();
				JsonObject jsonObj = parser.parse(data).getAsJsonObject();

				String uid = jsonObj.get("uid").getAsString();
				String token = jsonObj.get("token").getAsString();

				mAccount.setAndSaveAccount(uid, mAccountNum, token);

				registerPush(uid, token);// 注册推送服务信息

				// 检查数据表
				boolean flag = SharedPreferencesUtil.getInstance().getBool(this, "is_first_login", true);
				// The flag defaults to true when unset, so a device with no stored value takes the
				// DataCorrectTask path.
				if (flag) {
					DataCorrectTask task = new DataCorrectTask(this, flag);
					task.execute(uid);
				} else {
					SignBL signBl = new SignBL();
					signBl.initBizStateData(this, uid);
				}

				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				// Forwards the extras that started this screen to MainActivity.
				intent.putExtras(mIntent);

				setResult(UniqueCode.RESULT_CODE_FINISH_PAGE);
				startSlideActivity(intent);

				finish();

			} else {
				helper.showMessage(respone.getMsg());
			}
			break;
		}
	}

	@Override
	public void onFinish(int whichRequest) {
		super.onFinish(whichRequest);

		helper.dismissSimpleLoadDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn: // 登录
			login();
			break;
		case R.id.forgotten_password:
			startFadeActivity(new Intent(this, ResetPasswordActivity.class));
			break;
		case R.id.back:
			finishWithSlide();
			break;
		}
	}

	private void login() {
		if (validate()) {

			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("account", mAccountNum);
			jsonMap.put("password", mPassword);
			JTHttpRequestParams params = new JTHttpRequestParams();
			params.putJsonData("data", jsonMap);

			// Request id 0 routes the reply to the login case in onHttpSuccess.
			httpPost("/outside/v1/login/common", params, 0);

			helper.showSimpleLoadDialog(R.string.sign_loading);
		}
	}

	/**
	 * 注册极光推送信息
	 * */
	private void registerPush(String uid, String token) {
		// Sends the push registration id with the platform tagged "android". The token goes as a
		// plain parameter beside the JSON data.
		String registrationId = JPushInterface.getRegistrationID(this);

		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("uid", uid);
		jsonMap.put("registrationId", registrationId);
		jsonMap.put("platform", "android");

		JTHttpRequestParams params = new JTHttpRequestParams();
		params.put("token", token);
		params.putJsonData("data", jsonMap);

		httpPost("/user/registerMessage", params, 10);
	}

	/**
	 * Checks in this order and stops at the first problem, showing one message: empty account,
	 * invalid mobile, empty password, then a length outside 6 to 16 characters. For example, a
	 * 5-character password is rejected and a 16-character one passes.
	 */
	private boolean validate() {
		boolean result = false;

		mAccountNum = accountInput.getText().toString();
		if (TextUtils.isEmpty(mAccountNum)) {
			helper.showMessage("登录手机号不能为空");
		} else if (!StringUtils.isMobile(mAccountNum)) {
			helper.showMessage("请输入正确的手机号");
		} else {
			mPassword = passwordInput.getText().toString();
			if (TextUtils.isEmpty(mPassword)) {
				helper.showMessage("请输入正确的密码");
			} else {
				int length = mPassword.length();
				if (length >= 6 && length <= 16) {
					result = true;
				} else {
					helper.showMessage("密码必须是6-16英文或数字");
				}
			}
		}
		return result;
	}

	/**
	 * 删除手机号前面的+86
	 * */
	private void subPhoneNum() throws Exception {
		String phoneNumber = MobileInfoUtil.getPhoneNumber(this);
		/**
		 * 删除前面的+86
		 * */
		if (phoneNumber != null) {
			// Strips a leading "+86"; for example, "+86" followed by 11 digits leaves the 11
			// digits. A null number leaves the box unchanged.
			if (phoneNumber.startsWith(SUBPHONE)) {
				phoneNumber = phoneNumber.substring(SUBPHONE.length(), phoneNumber.length());
			}
			accountInput.setText(phoneNumber);
		}
	}

}
