/*
 * Two-step registration built on the verification-code base. The first step shows the account
 * form. There, the register or resend button checks the number, password and agreement box and
 * requests a code. A successful reply swaps in the code form, which shows where the code was sent.
 * Confirming, by hand or automatically when an SMS code arrives, posts the account, password and
 * 4-digit code. Success saves the uid and token, registers for push, prepares local data and opens
 * MainActivity flagged as first run. Any unsuccessful reply shows its server message.
 */
package com.bellatro.bnote.sign;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.WebContentActivity;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.db.DataCorrectTask;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.HttpResponseStringInfo;
import com.bellatro.bnote.sign.bl.SignBL;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class RegisterActivity extends GetTokenActivity {

	/**
	 * Distinct from REQUEST_GET_TOKEN (1) so onHttpSuccess can tell the two replies apart.
	 */
	private static final int REQUEST_REGISTER = 2;

	private TextView backBtn;

	private EditText passwordInput;
	private TextView serviceAgreement;

	private CheckBox agreement; // 同意协议
	private TextView toLogin;

	private Button registerBtn;

	private String mCode;
	private String mPassword;

	private ActivityHelper helper;

	private LinearLayout accountFormContainer;
	private LinearLayout tokenContainer;

	private TextView beenSent;
	private Button confirmToken;
	private TextView resentToken;

	private Resources resource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		resource = getResources();

		helper = getHelper();

		initView();

		// Runs after initView because it writes into accountInput. The number comes from the
		// lookup in the base onCreate.
		subPhoneNum();
	}

	private void initView() {

		accountFormContainer = (LinearLayout) findViewById(R.id.account_form_container);
		tokenContainer = (LinearLayout) findViewById(R.id.token_container);

		accountInput = (EditText) findViewById(R.id.register_account_input);
		passwordInput = (EditText) findViewById(R.id.register_password_input);

		tokenInput = (EditText) findViewById(R.id.token_input);

		agreement = (CheckBox) findViewById(R.id.agreement);
		serviceAgreement = (TextView) findViewById(R.id.service_agreement);
		beenSent = (TextView) findViewById(R.id.been_sent);
		toLogin = (TextView) findViewById(R.id.to_login);
		backBtn = (TextView) findViewById(R.id.back);
		backBtn.setText("返回上一页");
		registerBtn = (Button) findViewById(R.id.register_btn);

		confirmToken = (Button) findViewById(R.id.confirm_token);
		resentToken = (TextView) findViewById(R.id.resent_token);

		backBtn.setOnClickListener(this);
		serviceAgreement.setOnClickListener(this);
		toLogin.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		confirmToken.setOnClickListener(this);
		resentToken.setOnClickListener(this);
	}

	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
		// The base class handles the code reply first and registers the SMS observer on the first
		// success.
		super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);

		if (responseContent.isSuccess()) { // 请求成功

			switch (whichRequest) {
			case REQUEST_GET_TOKEN:
				// Formats the confirmation text with the account last validated.
				String formatedAccount = resource.getString(R.string.been_sent, account);
				beenSent.setText(formatedAccount);

				showTokenContainer(true);

				break;
			case REQUEST_REGISTER:
				onRegisterSuccess(responseContent);
				break;
			}
		} else {
			// This also covers the push registration reply (request 10), so a failure there also
			// shows its message.
			helper.showMessage(responseContent.getMsg());
		}
	}

	/**
	 * true shows the code step and hides the account form; false does the reverse.
	 */
	private void showTokenContainer(boolean flag) {
		tokenContainer.setVisibility(flag ? View.VISIBLE : View.GONE);
		accountFormContainer.setVisibility(flag ? View.GONE : View.VISIBLE);
	}

	private void onRegisterSuccess(HttpResponseBaseInfo responeInfo) {
		HttpResponseStringInfo respone = (HttpResponseStringInfo) responeInfo;

		String data = respone.getData();
		JsonObject jsonObj = parser.parse(data).getAsJsonObject();
		String uid = jsonObj.get("uid").getAsString();
		String token = jsonObj.get("token").getAsString();

		mAccount.setAndSaveAccount(uid, account, token);
		registerPush(uid, token);// 注册推送服务信息

		// 检查数据表
		boolean flag = SharedPreferencesUtil.getInstance().getBool(this, "is_first_login", true);
		if (flag) {
			DataCorrectTask task = new DataCorrectTask(this, flag);
			task.execute(uid);
		} else {
			SignBL signBl = new SignBL();
			signBl.initBizStateData(this, uid);
		}

		// Unlike login, the incoming extras are not forwarded; only isFirst=true is passed.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isFirst", true);
		setResult(UniqueCode.RESULT_CODE_FINISH_PAGE);
		startSlideActivity(intent);

		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// No break here: the register button falls through to the resend case, so both buttons
		// request a code.
		case R.id.register_btn: // 注册

		case R.id.resent_token:
			getToken();
			break;
		case R.id.back:

			// Back returns from the code step to the account form instead of closing the screen.
			showTokenContainer(false);
			break;
		case R.id.service_agreement:

			Intent intent = new Intent(this, WebContentActivity.class);
			intent.putExtra("extra_url", "http://app.vendor.example/bnote-phone/protocol.jsp");

			startSlideActivity(intent);

			break;
		case R.id.confirm_token:
			register();
			break;
		case R.id.to_login:
			startActivity(LoginActivity.class);
			break;
		}
	}

	/**
	 * Opens the given screen with a slide-from-left animation and closes this one.
	 */
	private void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		finish();
	}

	
	private void getToken() {
		// Both inputs are validated before the agreement box is checked, so input errors are
		// reported first.
		if (validateAccount() && validatePassword()) {
			if (agreement.isChecked()) {
				getToken("/outside/v1/register/apply");

			} else {
				helper.showMessage(R.string.sign_must_agree_with_agreement);
			}
		}
	}

	private boolean validatePassword() {
		boolean result = false;

		mPassword = passwordInput.getText().toString();
		if (TextUtils.isEmpty(mPassword)) {
			helper.showMessage(R.string.sign_register_password_cant_empty);
		} else {
			int length = mPassword.length();
			// Accepts 6 to 16 characters of any kind; for example, 6 passes and 17 fails.
			if (length >= 6 && length <= 16) {
				result = true;
			} else {
				helper.showMessage(R.string.sign_password_must_6_16_english_or_number);
			}
		}

		return result;
	}

	private void register() {
		if (validate()) {
			JTHttpRequestParams params = new JTHttpRequestParams();
			Map<String, String> data = new HashMap<String, String>();
			// account and mPassword were set by validateAccount and validatePassword when the code
			// was requested; only the code is read now.
			data.put("account", account);
			data.put("password", mPassword);
			data.put("verifyCode", mCode);
			params.putJsonData("data", data);

			httpPost("/outside/v1/register/confirm", params, REQUEST_REGISTER);

			helper.showSimpleLoadDialog(R.string.sign_registering);
		}
	}

	private final boolean validate() {
		boolean result = false;

		mCode = tokenInput.getText().toString();

		if (TextUtils.isEmpty(mCode)) {
			helper.showMessage(R.string.sign_verify_code_cant_empty);
		} else if (mCode.length() != 4) {
			helper.showMessage(R.string.sign_must_be_4_number_code);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 注册极光推送信息
	 * */
	private void registerPush(String uid, String token) {

		// Same payload as the login screen's push registration, also sent as request 10.
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("uid", uid);
		jsonMap.put("registrationId", JPushInterface.getRegistrationID(this));
		jsonMap.put("platform", "android");

		JTHttpRequestParams params = new JTHttpRequestParams();
		params.put("token", token);
		params.putJsonData("data", jsonMap);

		httpPost("/user/registerMessage", params, 10);
	}

	@Override
	protected void handleSmsCode(String code) {
		if (!TextUtils.isEmpty(code)) {
			// Simulates tapping confirm, so an SMS-filled code goes through the same validation
			// and register request as a manual entry.
			confirmToken.callOnClick();
		}
	}

	@Override
	protected void handleTimerTick(String sec) {
		// Keeps resend disabled through the countdown and shows the seconds left.
		resentToken.setEnabled(false);
		resentToken.setClickable(false);

		resentToken.setText(getResources().getString(R.string.sign_reacquire_token, sec));
	}

	@Override
	protected void handleTimerFinish() {
		// Re-enables resend when the countdown ends.
		resentToken.setEnabled(true);
		resentToken.setClickable(true);

		resentToken.setText(getResources().getString(R.string.sign_resent_token));
	}

}
