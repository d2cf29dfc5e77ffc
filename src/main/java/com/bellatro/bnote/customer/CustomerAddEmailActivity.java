/*
 * Edits up to three customer email addresses as input rows in the container from
 * CustomerAddInfoBaseActivity. initeExtrasView must run before bindViewsAndDatas, because the
 * latter adds the rows it creates. Binding adds a row for each stored non-empty email, or only the
 * first row when none is stored. The add button appends the first row not yet shown and hides
 * itself when it adds the third. doSave copies each row's trimmed text back, requires the first
 * address to pass StringUtils.isEmail, and returns the customer under the key "customer".
 */
package com.bellatro.bnote.customer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellatro.bnote.R;
import com.bellatro.bnote.util.ListenerUtils;
import com.bellatro.bnote.util.StringUtils;

/**
 * 添加邮箱
 */
public class CustomerAddEmailActivity extends CustomerAddInfoBaseActivity {

	 /**
	  * Each holder's mIsAdd records whether its row is in the container; the add button and doSave
	  * both rely on it.
	  */
	 private ViewHolder mEmail1ViewHolder, mEmail2ViewHolder,
	 mEmail3ViewHolder;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	 }
	
	 /**
	  * 添加按钮
	  */
	 final View.OnClickListener mAddButtonOnClickListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 // Rows are filled in the fixed order 1, 2, 3; the separator is shown only when the
			 // container already has a child, so a row added to an empty container has none.
			 if (!mEmail1ViewHolder.mIsAdd) {
				 if (mContainerWrapper.getChildCount() > 0) {
					 mEmail1ViewHolder.mCutline.setVisibility(View.VISIBLE);
				 } else {
					 mEmail1ViewHolder.mCutline.setVisibility(View.GONE);
				 }
				 mContainerWrapper.addView(mEmail1ViewHolder.mContainer);
				 mEmail1ViewHolder.mIsAdd = true;
			 }
			 else if (!mEmail2ViewHolder.mIsAdd) {
				 if (mContainerWrapper.getChildCount() > 0) {
					 mEmail2ViewHolder.mCutline.setVisibility(View.VISIBLE);
				 } else {
					 mEmail2ViewHolder.mCutline.setVisibility(View.GONE);
				 }
				 mContainerWrapper.addView(mEmail2ViewHolder.mContainer);
				 mEmail2ViewHolder.mIsAdd = true;
			 }
			 else if (!mEmail3ViewHolder.mIsAdd) {
				 if (mContainerWrapper.getChildCount() > 0) {
					 mEmail3ViewHolder.mCutline.setVisibility(View.VISIBLE);
				 } else {
					 mEmail3ViewHolder.mCutline.setVisibility(View.GONE);
				 }
				 mContainerWrapper.addView(mEmail3ViewHolder.mContainer);
				 mEmail3ViewHolder.mIsAdd = true;
				 mAddButton.setVisibility(View.GONE);
			 }
		 }
	};
	
	 @Override
	 protected void setUpAddButton(Button addButton) {
		 addButton.setText(R.string.text_add_new_email);
		 addButton.setOnClickListener(mAddButtonOnClickListener);
	 }
	
	 @Override
	 protected void initeExtrasView() {
		 // All three rows are built alike: the same email label and an email-address text input
		 // type.
		 mEmail1ViewHolder = newViewHolderInstance();
		 mEmail1ViewHolder.mLabel.setText(R.string.text_profile_email);
		 mEmail1ViewHolder.mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	
		 mEmail2ViewHolder = newViewHolderInstance();
		 mEmail2ViewHolder.mLabel.setText(R.string.text_profile_email);
		 mEmail2ViewHolder.mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	
		 mEmail3ViewHolder = newViewHolderInstance();
		 mEmail3ViewHolder.mLabel.setText(R.string.text_profile_email);
		 mEmail3ViewHolder.mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	 }
	
	 @Override
	 protected void bindViewsAndDatas() {
		 if (StringUtils.isNotEmpty(mCustomer.emailAddress)) {
			 mContainerWrapper.addView(mEmail1ViewHolder.mContainer);
			 mEmail1ViewHolder.mInput.setText(mCustomer.emailAddress);
			 mEmail1ViewHolder.mIsAdd = true;
			 // mTopViewHolder records the first row added and is only set while still null, so a
			 // value set earlier is kept.
			 if (mTopViewHolder == null) {
				 mTopViewHolder = mEmail1ViewHolder;
			 }
		 }
	
		 if (StringUtils.isNotEmpty(mCustomer.email2nd)) {
			 mContainerWrapper.addView(mEmail2ViewHolder.mContainer);
			 mEmail2ViewHolder.mInput.setText(mCustomer.email2nd);
			 mEmail2ViewHolder.mIsAdd = true;
			 if (mTopViewHolder == null) {
				 mTopViewHolder = mEmail2ViewHolder;
			 }
		 }
	
		 if (StringUtils.isNotEmpty(mCustomer.email3rd)) {
			 mContainerWrapper.addView(mEmail3ViewHolder.mContainer);
			 mEmail3ViewHolder.mInput.setText(mCustomer.email3rd);
			 mEmail3ViewHolder.mIsAdd = true;
			 if (mTopViewHolder == null) {
				 mTopViewHolder = mEmail3ViewHolder;
			 }
		 }
	
		 // With no stored email, row 1 is still added, empty, so the screen always shows at least
		 // one input.
		 if (!mEmail1ViewHolder.mIsAdd && !mEmail2ViewHolder.mIsAdd
		 && !mEmail3ViewHolder.mIsAdd) {
			 mContainerWrapper.addView(mEmail1ViewHolder.mContainer);
			 mEmail1ViewHolder.mInput.setText(mCustomer.emailAddress);
			 mEmail1ViewHolder.mIsAdd = true;
			 if (mTopViewHolder == null) {
				mTopViewHolder = mEmail1ViewHolder;
			 }
		 }
	
		// Row 1's delete control is hidden while keeping its space, so the first row cannot be
		// removed from this screen.
		mEmail1ViewHolder.mDelete.setVisibility(View.INVISIBLE);
	 }
	
	 @Override
	 protected void doSave() {
		 // A row not added saves an empty string, clearing that stored address.
		 mCustomer.emailAddress = mEmail1ViewHolder.mIsAdd ? mEmail1ViewHolder.mInput.getText().toString().trim() : "";
		 mCustomer.email2nd = mEmail2ViewHolder.mIsAdd ? mEmail2ViewHolder.mInput.getText().toString().trim() : "";
		 mCustomer.email3rd = mEmail3ViewHolder.mIsAdd ? mEmail3ViewHolder.mInput.getText().toString().trim() : "";
	
		 // Only the first address is validated; the second and third are saved as typed. On
		 // failure an alert is shown and the screen stays open.
		 if (!StringUtils.isEmail(mCustomer.emailAddress)) {
			new AlertDialog.Builder(CustomerAddEmailActivity.this)
				.setMessage(R.string.error_must_enter_the_correct_mailbox)
				.setPositiveButton(R.string.text_ok, ListenerUtils.ALERT_DIALOG_OK_CLICK).show();
		 } else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The edited customer goes back as a parcelable under "customer" with RESULT_OK, and
			// the activity closes with a slide.
			bundle.putParcelable("customer", mCustomer);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finishWithSlide();
		 }
	 }
	
	 @Override
	 protected void setTitle(View rootView) {
		 super.setTitle(rootView, R.string.text_email_info);
	 }
	
	 ViewHolder newViewHolderInstance() {
		 return new ViewHolder((ViewGroup) mInflater.inflate(
		 R.layout.item_edit_my_profile_input_email_info, null));
	 }
}
