/*
 * Lets a user set a new password after proving control of a phone number. As the account field
 * changes, the get-code button is enabled only while the text passes `StringUtils.isMobile`. The
 * countdown hooks from the base class disable the button while a countdown runs and restore it
 * when the countdown ends. Submitting runs `validate()`, which fills the `password` and
 * `verifyCode` fields. `reset()` then posts them with `account` and shows a loading dialog.
 * `onHttpSuccess` closes the screen only when the reset request itself succeeds.
 */
package com.bellatro.bnote.sign;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class ResetPasswordActivity extends GetTokenActivity {

    /**
     * Request id passed to `httpPost` by `reset()` and matched in `onHttpSuccess`; a response
     * carrying any other id reaches the default branch and only has its message shown.
     */
    private static final int HTTP_REQUEST_RESET_PASSWORD = 0;
    private Button getTokenBtn;
    private Button resetBtn;
    private TextView backTxt;
    private EditText passwordInput;
    /**
     * `password` and `verifyCode` are set inside `validate()`, so they match the current input
     * only after a validation pass that got that far.
     */
    private String password;
    private String verifyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before `initView()`, because `findViewById` searches this layout
		// and would return null without it.
		setContentView(R.layout.reset_password);
		initView();
		subPhoneNum();
	}

	private void initView() {
		backTxt = (TextView) this.findViewById(R.id.back);
		backTxt.setText("返回上一页");
		resetBtn = (Button) this.findViewById(R.id.reset_pwd);
		getTokenBtn = (Button) this.findViewById(R.id.get_token);
		accountInput = (EditText) this.findViewById(R.id.account_input);
		passwordInput = (EditText) this.findViewById(R.id.password_input);
		tokenInput = (EditText) this.findViewById(R.id.reset_pwd_token_input);
		
		backTxt.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		getTokenBtn.setOnClickListener(this);
		// Only the account field is watched, so the get-code button follows the account text and
		// nothing else.
		accountInput.addTextChangedListener(textWatcher);
	}

    @Override
    public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
        super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);
        // The response message is toasted for every response, success or not; a successful reset
        // is the only case that also leaves the screen.
        if (responseContent.isSuccess()) {
            switch (whichRequest) {
                case HTTP_REQUEST_RESET_PASSWORD:
                    returnLoginActivity();
                    break;
                default:
                    break;
            }
        }
        getHelper().showMessage(responseContent.getMsg());
    }
    
	private void returnLoginActivity() {
		finish();
		// Replaces the default exit animation with a fade, both for the back link and after a
		// successful reset.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            String account = s.toString();
            // The check runs on the whole text after each edit, so a number that is still partly
            // typed keeps the button disabled.
            if (StringUtils.isMobile(account)) {
                getTokenBtn.setEnabled(true);
            } else {
                getTokenBtn.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

	@Override
	protected void handleTimerTick(String second) {
		// Clickable is turned off as well as enabled, so the button cannot start another code
		// request during the countdown; `second` fills the format argument of the string resource.
		getTokenBtn.setEnabled(false);
		getTokenBtn.setClickable(false);
		getTokenBtn.setText(getResources()
				.getString(R.string.sign_reacquire_token, second));
	}

	@Override
	protected void handleTimerFinish() {
		getTokenBtn.setEnabled(true);
		getTokenBtn.setClickable(true);
		getTokenBtn.setText(getResources().getString(
				R.string.sign_acquire_token));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			returnLoginActivity();
			break;
		case R.id.get_token:
			// The apply path goes to the inherited `getToken`, which owns the code request.
			getToken("/outside/v1/findpasswd/apply");
			break;
		case R.id.reset_pwd:
			reset();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 进行找回密码
	 */
	private void reset() {
		// `validate()` must run first, since it is what loads `password` and `verifyCode` from the
		// inputs.
		if (validate()) {
			JTHttpRequestParams params = new JTHttpRequestParams();
			Map<String, String> map = new HashMap<String, String>();
			map.put("account", account);
			map.put("password", password);
			map.put("verifyCode", verifyCode);
			// The three values are sent nested under a single "data" key.
			params.putJsonData("data", map);
			String urlPath = "/outside/v1/findpasswd/confirm";
			httpPost(urlPath, params, HTTP_REQUEST_RESET_PASSWORD);
			helper.showSimpleLoadDialog(R.string.sign_resetting_pwd);
		}
	}
	
    /**
     * 校验用户输入项是否合法
     *
     * @return true表示通过校验，false表示没有通过
     */
    private final boolean validate() {

        if (!validateAccount()) {
            return false;
        }
        
        // Only emptiness is checked here; a code of any length passes.
        verifyCode = tokenInput.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
        	helper.showMessage("4位验证码不能为空");
        	return false;
        }

        password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
        	helper.showMessage("新密码不能为空");
        	return false;
        }
        
        int pwdLen = password.length();
        // Only the length is checked: with 5 characters it fails, with 6 or 16 it passes, and with
        // 17 it fails.
        if (pwdLen >= 6 && pwdLen <= 16) {
        	// 长度符合6到16位.
        } else {
            helper.showMessage("密码必须是6-16英文或数字");
            return false;
        }
        
        return true;
    }

	@Override
	protected void handleSmsCode(String smsContent) {
	}
}
