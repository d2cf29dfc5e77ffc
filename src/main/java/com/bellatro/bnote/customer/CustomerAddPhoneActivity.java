/*
 * Phone-number variant of the contact editor. It prepares six fixed rows (mobile, home, office,
 * fax and two others), shows the mobile row plus each other row whose customer field is non-empty,
 * and lets the user add hidden rows through a type-picker dialog. Each row's mIsAdd flag is the
 * shared state: binding and the dialog set it, the base class delete listener clears it, the add
 * listener reads it to build the choice list, and doSave reads it to decide which fields keep the
 * typed text. Saving returns the customer as a Parcelable result and finishes.
 */
package com.bellatro.bnote.customer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellatro.bnote.R;
import com.bellatro.bnote.util.StringUtils;

import java.util.ArrayList;

/**
 * 添加电话
 */
public class CustomerAddPhoneActivity extends CustomerAddInfoBaseActivity {

    /**
     * 手机 
     */
    private ViewHolder mMobilePhoneViewHolder;

    /**
     * 家庭电话
     */
    private ViewHolder mHomePhoneViewHolder;

    /**
     * 办公电话
     */
    private ViewHolder mOfficePhoneViewHolder;

    /**
     * 传真电话
     */
    private ViewHolder mFaxPhoneViewHolder;

    /**
     * 其他电话1
     */
    private ViewHolder mOther1PhoneViewHolder;

    /**
     * 其他电话2
     */
    private ViewHolder mOther2PhoneViewHolder;

    /** 临时View Holder集合 */
    private final ArrayList<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    
    /** 电话类型 */
    private final ArrayList<String> mPhones = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** 初始化试图 */
    protected void initeExtrasView() {
        // All six rows are built up front, even those kept hidden, so every field has a holder
        // that doSave can read. Display order is set later by the order of addView calls, not
        // here.
        mMobilePhoneViewHolder = this.newViewHolderInstance();
        mMobilePhoneViewHolder.mLabel.setText(R.string.text_profile_label_mobile);

        mHomePhoneViewHolder = this.newViewHolderInstance();
        mHomePhoneViewHolder.mLabel.setText(R.string.text_profile_label_home_phone);
        
        mOfficePhoneViewHolder = this.newViewHolderInstance();
        mOfficePhoneViewHolder.mLabel.setText(R.string.text_profile_label_office_phone);
        
        mFaxPhoneViewHolder = this.newViewHolderInstance();
        mFaxPhoneViewHolder.mLabel.setText(R.string.text_profile_label_fax_phone);
        
        mOther1PhoneViewHolder = this.newViewHolderInstance();
        mOther1PhoneViewHolder.mLabel.setText(R.string.text_profile_label_other_phone1);
        
        mOther2PhoneViewHolder = this.newViewHolderInstance();
        mOther2PhoneViewHolder.mLabel.setText(R.string.text_profile_label_other_phone2);
    }

    /**
     * 绑定及显示试图界面
     */
    @Override
    protected void bindViewsAndDatas() {
        
        // The mobile row is always shown, even with an empty number. Its delete icon is made
        // invisible so it cannot be tapped. As the first row added, it becomes mTopViewHolder.
        mMobilePhoneViewHolder.mInput.setText(mCustomer.mobilePhone);
        mContainerWrapper.addView(mMobilePhoneViewHolder.mContainer);
        mMobilePhoneViewHolder.mIsAdd = true;
        mMobilePhoneViewHolder.mDelete.setVisibility(View.INVISIBLE);
        if(mTopViewHolder == null) {
            mTopViewHolder = mMobilePhoneViewHolder;
        }
        
        // Other rows appear only when the stored value is non-empty, in the order home, office,
        // fax, other 1, other 2. The mobile row is already the top holder, so the null checks in
        // these blocks do not change it during this pass.
        if(StringUtils.isNotEmpty(mCustomer.homePhone)){
            mHomePhoneViewHolder.mInput.setText(mCustomer.homePhone);
            mContainerWrapper.addView(mHomePhoneViewHolder.mContainer);
            mHomePhoneViewHolder.mIsAdd = true;
            if(mTopViewHolder == null) {
                mTopViewHolder = mHomePhoneViewHolder;
            }
        }
        
        if(StringUtils.isNotEmpty(mCustomer.officePhone)){
            mOfficePhoneViewHolder.mInput.setText(mCustomer.officePhone);
            mContainerWrapper.addView(mOfficePhoneViewHolder.mContainer);
            mOfficePhoneViewHolder.mIsAdd = true;
            if(mTopViewHolder == null) {
                mTopViewHolder = mOfficePhoneViewHolder;
            }
        }
        
        if(StringUtils.isNotEmpty(mCustomer.faxPhone)){
            mFaxPhoneViewHolder.mInput.setText(mCustomer.faxPhone);
            mContainerWrapper.addView(mFaxPhoneViewHolder.mContainer);
            mFaxPhoneViewHolder.mIsAdd = true;
            if(mTopViewHolder == null) {
                mTopViewHolder = mFaxPhoneViewHolder;
            }
        }
        
        if(StringUtils.isNotEmpty(mCustomer.otherPhone1st)){
            mOther1PhoneViewHolder.mInput.setText(mCustomer.otherPhone1st);
            mContainerWrapper.addView(mOther1PhoneViewHolder.mContainer);
            mOther1PhoneViewHolder.mIsAdd = true;
            if(mTopViewHolder == null) {
                mTopViewHolder = mOther1PhoneViewHolder;
            }
        }
        
        if(StringUtils.isNotEmpty(mCustomer.otherPhone2nd)){
            mOther2PhoneViewHolder.mInput.setText(mCustomer.otherPhone2nd);
            mContainerWrapper.addView(mOther2PhoneViewHolder.mContainer);
            mOther2PhoneViewHolder.mIsAdd = true;
            if(mTopViewHolder == null) {
                mTopViewHolder = mOther2PhoneViewHolder;
            }
        }
    }
    
    /**
     * Inflates a fresh row from the item layout with no parent; the caller decides whether and
     * when to add it to mContainerWrapper.
     */
    ViewHolder newViewHolderInstance() {
        return new ViewHolder((ViewGroup) mInflater.inflate(R.layout.item_edit_my_profile_input_info, null));
    }

    /**
     * 保存用户信息
     */
    @Override
    protected void doSave() {
        // Rows not currently shown save as an empty string instead of keeping their old value, so
        // deleting a row clears that field. Shown rows save their trimmed text; for example, " 123
        // " becomes "123".
        mCustomer.mobilePhone = mMobilePhoneViewHolder.mIsAdd ? mMobilePhoneViewHolder.mInput.getText().toString().trim() : "";
        mCustomer.homePhone = mHomePhoneViewHolder.mIsAdd ? mHomePhoneViewHolder.mInput.getText().toString().trim() : "";
        mCustomer.officePhone = mOfficePhoneViewHolder.mIsAdd ? mOfficePhoneViewHolder.mInput.getText().toString().trim() : "";
        mCustomer.faxPhone = mFaxPhoneViewHolder.mIsAdd ? mFaxPhoneViewHolder.mInput.getText().toString().trim() : "";
        mCustomer.otherPhone1st = mOther1PhoneViewHolder.mIsAdd ? mOther1PhoneViewHolder.mInput.getText().toString().trim() : "";
        mCustomer.otherPhone2nd = mOther2PhoneViewHolder.mIsAdd ? mOther2PhoneViewHolder.mInput.getText().toString().trim() : "";
        // The edited customer goes back to the caller with RESULT_OK, under the same "customer"
        // key it was read from.
        Intent data = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("customer", mCustomer);
        data.putExtras(b);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void setUpAddButton(Button button) {
        button.setText(R.string.text_add_new_phone_number);
        button.setOnClickListener(mAddPhoneNumberOnClickListener);
    }

    @Override
    protected void setTitle(View actionbar) {
        // Called from the base onCreate before the buttons are set up, to put the phone-info title
        // on the action bar.
        super.setTitle(actionbar, R.string.text_phone_info);
    }

    /** 添加电话点击事件 */
    private final View.OnClickListener mAddPhoneNumberOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Both lists are rebuilt on every tap from the current mIsAdd flags. They are filled
            // in step by the same checks, so a dialog position maps to the matching holder.
            mPhones.clear();
            mHolders.clear();
            if(!mMobilePhoneViewHolder.mIsAdd){
                mPhones.add(getString(R.string.text_profile_mobile));
                mHolders.add(mMobilePhoneViewHolder);
            }
            if(!mHomePhoneViewHolder.mIsAdd){
                mPhones.add(getString(R.string.text_profile_home_phone));
                mHolders.add(mHomePhoneViewHolder);
            }
            if(!mOfficePhoneViewHolder.mIsAdd){
                mPhones.add(getString(R.string.text_profile_office_phone));
                mHolders.add(mOfficePhoneViewHolder);
            }
            if(!mFaxPhoneViewHolder.mIsAdd){
                mPhones.add(getString(R.string.text_profile_fax_phone));
                mHolders.add(mFaxPhoneViewHolder);
            }
            if(!mOther1PhoneViewHolder.mIsAdd){
                mPhones.add(getString(R.string.text_profile_other_phone1));
                mHolders.add(mOther1PhoneViewHolder);
            }
            if(!mOther2PhoneViewHolder.mIsAdd){
                mPhones.add(getString(R.string.text_profile_other_phone2));
                mHolders.add(mOther2PhoneViewHolder);
            }
            String[] phones = mPhones.toArray(new String[0]);
            // With all six rows shown, both lists are empty and no dialog opens.
            if(phones.length > 0) {
                new AlertDialog.Builder(CustomerAddPhoneActivity.this)
                    .setTitle(R.string.text_phone_type)
                    .setItems(phones, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position of the tapped label in mPhones equals the position of
                            // its holder in mHolders, because both lists were filled together.
                            ViewHolder v = mHolders.get(which);
                            // The new row is appended at the end, so it shows its cut line as a
                            // separator, and the top row's line is kept hidden.
                            v.mCutline.setVisibility(View.VISIBLE);
                            mContainerWrapper.addView(v.mContainer);
                            v.mIsAdd = true;
                            if(mTopViewHolder != null) {
                                mTopViewHolder.mCutline.setVisibility(View.GONE);
                            }
                            // mTopViewHolder is null only after the top row was deleted; in that
                            // case the appended row becomes the holder.
                            if(mTopViewHolder == null) {
                                mTopViewHolder = v;
                            }
                            // mPhones still holds the choices offered in this dialog. If there was
                            // only one, the last free type has just been added and the button is
                            // hidden. For example: five rows shown, one type offered, it is
                            // picked, and the add button disappears.
                            if(mPhones.size() == 1){
                                mAddButton.setVisibility(View.GONE);
                            }
                        }
                    })
                    .show();
            }
        }
    };
}
