/*
 * Shows the welcome layout for a moment, then opens the guide, home or main screen and closes
 * itself.
 */
package com.bellatro.bnote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.LogUtil;

/**
 * 欢迎画面页面
 */
public class WelcomeActivity extends BaseActivity implements Runnable {
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		handler = new Handler();
		// run() is called on the main thread after 1.25 s, unless the screen is destroyed first.
		handler.postDelayed(this, 1250);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending run stops a screen closed before the delay from still opening the
		// next one.
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// The first run goes to the guide and clears SHOULD_SHOW_GUIDE, so the guide shows once;
		// later runs go to MainActivity with a saved token and to HomeActivity without one.
		Class<?> claz;
		ActivityHelper helper = getHelper();
		boolean shouldShowGuide = helper.getConfig("SHOULD_SHOW_GUIDE",
				true);
		if (shouldShowGuide) {
			claz = WelcomeGuideActivity.class;
			helper.saveConfig("SHOULD_SHOW_GUIDE", false);
		} else {
			String loginToken = mAccount.getToken();
			if (TextUtils.isEmpty(loginToken)) {
				claz = HomeActivity.class;
			} else {
				claz = MainActivity.class;
			}
		}
		LogUtil.d("WelcomeActivity", claz.getName());
		Intent intent = new Intent(this, claz);
		startFadeActivity(intent);
		finish();
	}
}
