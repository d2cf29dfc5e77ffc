package com.bellatro.bnote.base;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.R;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.util.ActivityHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the app's fragments. mActivity and mAccount are set on attach; a subclass that works
 * before it is attached sets mActivity itself, and getDbHelper then uses it.
 */
public class BaseFragment extends Fragment {

	protected Activity mActivity;
	protected Account mAccount;
	private ActivityHelper mHelper;
	private DatabaseHelper mDbHelper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mAccount = Account.getAccount(activity.getApplicationContext());
	}

	public ActivityHelper getHelper() {
		if (mHelper == null) {
			mHelper = new ActivityHelper(mActivity);
		}
		return mHelper;
	}

	public DatabaseHelper getDbHelper() {
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(mActivity, DatabaseHelper.class);
		}
		return mDbHelper;
	}

	public void startSlideActivity(Intent intent) {
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
