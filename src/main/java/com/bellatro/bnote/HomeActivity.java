package com.bellatro.bnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.sign.LoginActivity;
import com.bellatro.bnote.sign.RegisterActivity;

public class HomeActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Both buttons use this code, so either child screen can close Home.
	 */
	private static final int REQUEST_CODE_FINISH = 100;
	private Button toLoginBtn;
	private Button toRegisterBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		toLoginBtn = (Button)findViewById(R.id.to_login_btn);
		toRegisterBtn = (Button)findViewById(R.id.to_register_btn);
		toLoginBtn.setOnClickListener(this);
		toRegisterBtn.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case UniqueCode.RESULT_CODE_FINISH_PAGE:
			if (requestCode == REQUEST_CODE_FINISH) finish();
			break;
			

		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for an unknown view id, in which case nothing is started.
		Class<?> claz = null;
		switch (v.getId()) {
		case R.id.to_login_btn:
			claz = LoginActivity.class;
			break;
		case R.id.to_register_btn:
			claz = RegisterActivity.class;
			break;
		}
		if (claz != null) {
			Intent intent = new Intent(this,claz);
			startActivityForResult(intent, REQUEST_CODE_FINISH);
		}
	}


}
