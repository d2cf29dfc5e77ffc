package com.bellatro.bnote.base;

import android.support.v4.app.FragmentActivity;

import com.bellatro.bnote.R;

/**
 * Base of the screens that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

	public void finishWithSlide() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
