/*
 * Edits one email address of a name card, with the card image shown for reference and opening a
 * viewer when tapped. The email type passed in is copied into mData at once, and save adds the
 * trimmed email to the same intent only after validate accepts it. This way the caller gets back
 * the type it sent together with the new address. Back closes the screen without a result.
 */
package com.bellatro.bnote.namecard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 名片资料邮箱
 * 
 * 
 */
public class ProfileAddOrEditEmailActivity extends BaseHttpActivity {

	public static final String EXTRA_EDIT_NAME_CARD_PIC = "extra_editNameCardPic";
	public static final String EXTRA_EDIT_NAMECARD_ID = "extra_editNameCardId";
	public static final String EXTRA_EMAIL = "extra_email";
	public static final String EXTRA_EMAIL_TYPE = "extra_emailType";

	public static final String RESULT_EMAIL = "result_email";
	public static final String RESULT_EMAIL_TYPE = "result_emailType";
	protected static final int REQUEST_VIEW_CARD_IMAGE = 101;

	private EditText mEmailInput;
	private boolean mIsEdit;
	private View mRootView;
	/**
	 * The result intent is built in two steps: the type goes in during onCreate and the email goes
	 * in on save.
	 */
	private Intent mData = new Intent();

	private NameCardImageView mCardImage;

	private String mCardPic;
	private String mCardId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.profile_add_or_edit_email);
		super.onCreate(savedInstanceState);
		mRootView = getWindow().getDecorView();
		mEmailInput = (EditText) findViewById(R.id.input_email);
		mCardImage = (NameCardImageView) findViewById(R.id.namecard_image);
		mCardId = getIntent().getStringExtra(EXTRA_EDIT_NAMECARD_ID);
		mCardPic = getIntent().getStringExtra(EXTRA_EDIT_NAME_CARD_PIC);
		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		String emailType = getIntent().getStringExtra(EXTRA_EMAIL_TYPE);
		// The type is echoed back unchanged, even when the caller sent none.
		mData.putExtra(RESULT_EMAIL_TYPE, emailType);
		// Edit mode depends on a non-empty email, so an empty extra opens the screen as adding a
		// new email.
		mIsEdit = StringUtils.isNotEmpty(email);
		if (mIsEdit) {
			mEmailInput.setText(email);
		}

		if (mIsEdit) {
			super.setTitle(mRootView, R.string.text_profile_text_edit_email);
		} else {
			super.setTitle(mRootView, R.string.text_add_new_email);
		}
		super.setLeftButton(mRootView, R.string.back_button);
		super.setRightButton(mRootView, R.string.save_button);
		// The cast requires R.id.input_email in the layout to be an AutoCompleteTextView, or
		// onCreate throws a ClassCastException.
		getHelper().bindEmailSuffixesAutoComplete(
				(AutoCompleteTextView) mEmailInput);

		// 显示名片缓存图像
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		String cardImageSrc;
		// 检测本地缓存是否存在名片
		File imageFile = PhotoPathUtil.getPhotoFullName(mCardPic);
		// A local copy of the card photo is used when it exists; otherwise the server URL from
		// httpProxy is used.
		if (imageFile.exists()) {
			cardImageSrc = "file://" + imageFile.getAbsolutePath();
		} else {
			cardImageSrc = httpProxy.getImageUrl(mCardPic);
		}
		imageLoader.displayImage(cardImageSrc, mCardImage.getPhotoView(),
				options);

		// Captured as final so the click listener sends the same source that was displayed.
		final String photoUrl = cardImageSrc;
		mCardImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(
						ProfileAddOrEditEmailActivity.this,
						HandlerNameCardImageActivity.class).putExtra(
						"extra_nameCardId", mCardId).putExtra(
						"extra_nameCardImageSrc", photoUrl),
						REQUEST_VIEW_CARD_IMAGE);
			}
		});

	}
	
	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);
		finishWithSlide();
	}

	@Override
	protected void doRightButtonClick(View v) {
		super.doRightButtonClick(v);
		String email = mEmailInput.getText().toString().trim();
		// On a failed check the screen stays open with a message, and no result is set.
		if (validate(email)) {
			mData.putExtra(RESULT_EMAIL, email);
			setResult(RESULT_OK, mData);
			this.finish();

		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Returns true only for non-empty text that StringUtils.isEmail accepts; otherwise it shows
	 * the matching message and returns false.
	 */
	private boolean validate(String email) {
		boolean validate = false;
		if (TextUtils.isEmpty(email)) {
			getHelper().showMessage(R.string.text_input_can_not_be_empty);
		} else if (!StringUtils.isEmail(email)) {
			getHelper().showMessage(
					R.string.error_must_enter_the_correct_mailbox);
		} else {
			validate = true;
		}
		return validate;
	}
}
