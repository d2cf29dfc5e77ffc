/*
 * Gives each screen the signed-in account once onCreate has run, and builds its ActivityHelper and
 * DatabaseHelper only on first use, then reuses them. The three click listeners read a string from
 * a tag on the clicked view, so that tag must be set before the view is tapped. Title bar buttons
 * set up here pass their clicks to doLeftButtonClick and doRightButtonClick, which do nothing
 * unless a subclass overrides them.
 */
package com.bellatro.bnote.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.R;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.util.ActivityHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the app's screens: the signed-in account, one ActivityHelper per screen, the database
 * helper, slide/fade transitions and the title bar (include_titlebar) helpers.
 * Subclasses may call setContentView before super.onCreate.
 */
public class BaseActivity extends Activity {

	/**
	 * Null until onCreate runs, so field initialisers and code before super.onCreate can't read
	 * it.
	 */
	protected Account mAccount;
	private ActivityHelper mHelper;
	private DatabaseHelper mDbHelper;

	/** Dials the number kept under the clicked view's R.id.tag_tel tag. */
	protected View.OnClickListener mOpenDialOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getHelper().callPhone((String) v.getTag(R.id.tag_tel));
		}
	};

	/** Mails the address kept under the clicked view's R.id.tag_email tag. */
	protected View.OnClickListener mOpenEmailOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getHelper().sendEmail((String) v.getTag(R.id.tag_email));
		}
	};

	/** Opens the page kept under the clicked view's R.id.tag_link tag. */
	protected View.OnClickListener mOpenSiteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String link = (String) v.getTag(R.id.tag_link);
			if (!link.contains("://")) {
				link = "http://" + link;
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = Account.getAccount(getApplicationContext());
	}

	public ActivityHelper getHelper() {
		// Built on the first call and kept, so every later call in this screen returns the same
		// helper.
		if (mHelper == null) {
			mHelper = new ActivityHelper(this);
		}
		return mHelper;
	}

	public DatabaseHelper getDbHelper() {
		if (mDbHelper == null) {
			// Fetched through OpenHelperManager on the first call only, then reused by this
			// screen.
			mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDbHelper;
	}

	public void startSlideActivity(Intent intent) {
		startActivity(intent);
		// overridePendingTransition applies to the transition just started, so it has to follow
		// startActivity.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void startFadeActivity(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void finishWithSlide() {
		finish();
		// Slides the other way from startSlideActivity, so the screen seems to go back; it must
		// follow finish.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	public void setTitle(View v, int titleId) {
		((TextView) v.findViewById(R.id.tvTitle)).setText(titleId);
	}

	public void setTitle(View v, String title) {
		((TextView) v.findViewById(R.id.tvTitle)).setText(title);
	}

	public void setLeftButton(View v, int buttonTextId) {
		setLeftButton(v, buttonTextId, true);
	}

	/**
	 * With isBack true, the layout's own background is kept.
	 */
	public void setLeftButton(View v, int buttonTextId, boolean isBack) {
		// v is the view that holds the title bar, and the button is looked up under it.
		Button leftButton = (Button) v.findViewById(R.id.left_button);
		if (!isBack) {
			leftButton.setBackgroundResource(R.drawable.normal_title_button_bg);
		}
		leftButton.setText(buttonTextId);
		// The button is shown only here, so a screen that never calls this keeps the layout's
		// visibility.
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLeftButtonClick(v);
			}
		});
	}

	public void setRightButton(View v, int buttonTextId) {
		Button rightButton = (Button) v.findViewById(R.id.right_button);
		rightButton.setText(buttonTextId);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doRightButtonClick(v);
			}
		});
	}

	/**
	 * Empty by default: a subclass overrides it to act on the left title button.
	 */
	protected void doLeftButtonClick(View v) {

	}

	protected void doRightButtonClick(View v) {

	}
}
