/*
 * Lets the user add a phone number to a name card or edit an existing one, and returns the number
 * and its type key to the caller as an activity result. onCreate picks the mode from whether the
 * edit phone extra is present. In add mode, the caller's allowed type keys become display labels,
 * and the user picks one from a dialog when more than one is offered. In edit mode the type is
 * fixed and the old number is prefilled. Both paths write the type key into the shared mData
 * intent, which the save button completes with the trimmed number before finishing.
 */
package com.bellatro.bnote.namecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileAddOrEditPhoneActivity extends BaseHttpActivity {

    public static final String EXTRA_EDIT_PHONE = "extra_editPhone";
    public static final String EXTRA_EDIT_PHONE_TYPE = "extra_editPhoneType";
    public static final String EXTRA_PHONE_TYPE_LIST = "extra_phoneTypeList";

    public static final String RESULT_PHONE = "result_phone";
    public static final String RESULT_PHONE_TYPE = "result_phoneType";
    public static final String EXTRA_EDIT_NAMECARD_ID = "extra_editNameCardId";
    public static final String EXTRA_EDIT_NAME_CARD_PIC = "extra_editNameCardPic";
    /**
     * Request code passed to startActivityForResult when the card picture is tapped to open the
     * image viewer.
     */
    protected static final int REQUEST_VIEW_CARD_IMAGE = 101;

    private View mRootView;

    private EditText mPhoneInput;
    private Button mSelectTypeButton;
    private ImageView mArrowRight;
    private NameCardImageView mCardImage;

    /**
     * Display labels for the type dialog, built in add mode from mPhoneTypeList in the same order;
     * the dialog's item index is used to read both this list and mPhoneTypeList.
     */
    private final List<String> mPhoneTypes = new ArrayList<String>();
    /**
     * Result intent filled in over the screen's life: the type key is written in onCreate and
     * again on each dialog pick, and the number is added only on save, so a RESULT_OK result
     * carries both extras.
     */
    private final Intent mData = new Intent();

    /**
     * True when the caller passed an existing number; in that case the type cannot be changed.
     */
    private boolean mIsEdit = false;
    /**
     * Raw type keys from the caller in add mode, such as "mobilePhone"; these keys, not the
     * labels, go into the result.
     */
    private List<String> mPhoneTypeList;
    private String mEditPhoneType;

    private String mCardId;
    /**
     * Picture name, resolved by PhotoPathUtil to a local file, or passed to httpProxy.getImageUrl
     * when that file does not exist.
     */
    private String mCardPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when
        // BaseHttpActivity's onCreate runs.
        super.setContentView(R.layout.profile_add_or_edit_phone);
        super.onCreate(savedInstanceState);

        // The decor view is the root handed to the base class's title and button helpers below.
        mRootView = getWindow().getDecorView();
        mPhoneInput = (EditText) findViewById(R.id.input_phone);
        mSelectTypeButton = (Button) findViewById(R.id.select_type);
        mArrowRight = (ImageView) findViewById(R.id.arrow_right);
        mCardImage = (NameCardImageView) findViewById(R.id.namecard_image);

        mIsEdit = getIntent().getStringExtra(EXTRA_EDIT_PHONE) != null;
        // The card id is only forwarded to the image viewer.
        mCardId = getIntent().getStringExtra(EXTRA_EDIT_NAMECARD_ID);
        mCardPic = getIntent().getStringExtra(EXTRA_EDIT_NAME_CARD_PIC);

        if (!mIsEdit) {
            mPhoneTypeList = getIntent().getStringArrayListExtra(EXTRA_PHONE_TYPE_LIST);
            mPhoneTypes.clear();
            // Each known key adds its label and any other key adds nothing. For example,
            // ["mobilePhone","faxPhone"] yields the mobile label and then the fax label.
            for (String phoneType : mPhoneTypeList) {
                if (phoneType.equals("mobilePhone")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_mobile));
                } else if (phoneType.equals("homePhone")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_home_phone));
                } else if (phoneType.equals("officePhone")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_office_phone));
                } else if (phoneType.equals("faxPhone")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_fax_phone));
                } else if (phoneType.equals("otherPhone1st")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_other_phone1));
                } else if (phoneType.equals("otherPhone2nd")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_other_phone2));
                } else if (phoneType.equals("otherPhone3rd")) {
                    mPhoneTypes.add(getString(R.string.text_profile_label_other_phone3));
                }
            }
            // The first label is preselected, so the caller's list must be non-empty or get(0)
            // throws.
            mSelectTypeButton.setText(mPhoneTypes.get(0));
            // Only with more than one choice does the button open a picker; with a single choice
            // the arrow is hidden because there is nothing to choose.
            if (mPhoneTypes.size() > 1) {
                mSelectTypeButton.setClickable(true);
                mSelectTypeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ProfileAddOrEditPhoneActivity.this).setItems(mPhoneTypes.toArray(new String[0]),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes both lists: in the example above, tapping
                                        // the second item shows the fax label and stores
                                        // "faxPhone".
                                        mSelectTypeButton.setText(mPhoneTypes.get(which));
                                        mData.putExtra(RESULT_PHONE_TYPE, mPhoneTypeList.get(which));
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            } else {
                mArrowRight.setVisibility(View.GONE);
            }
            // Stores the default key before any pick, so saving without opening the dialog still
            // returns the first type.
            mData.putExtra(RESULT_PHONE_TYPE, mPhoneTypeList.get(0));
        } else {
            final String phone = getIntent().getStringExtra(EXTRA_EDIT_PHONE);
            mEditPhoneType = getIntent().getStringExtra(EXTRA_EDIT_PHONE_TYPE);
            // The type is fixed when editing, so the arrow that hints at a picker is hidden.
            mArrowRight.setVisibility(View.GONE);

            // mEditPhoneType must be non-null here; a key that matches no branch leaves the
            // button's text unchanged.
            if (mEditPhoneType.equals("mobilePhone")) {
                mSelectTypeButton.setText(R.string.text_profile_label_mobile);
            } else if (mEditPhoneType.equals("homePhone")) {
                mSelectTypeButton.setText(R.string.text_profile_label_home_phone);
            } else if (mEditPhoneType.equals("officePhone")) {
                mSelectTypeButton.setText(R.string.text_profile_label_office_phone);
            } else if (mEditPhoneType.equals("faxPhone")) {
                mSelectTypeButton.setText(R.string.text_profile_label_fax_phone);
            } else if (mEditPhoneType.equals("otherPhone1st")) {
                mSelectTypeButton.setText(R.string.text_profile_label_other_phone1);
            } else if (mEditPhoneType.equals("otherPhone2nd")) {
                mSelectTypeButton.setText(R.string.text_profile_label_other_phone2);
            } else if (mEditPhoneType.equals("otherPhone3rd")) {
                mSelectTypeButton.setText(R.string.text_profile_label_other_phone3);
            }

            // The unchanged key is returned, so the caller can tell which phone slot was edited.
            mData.putExtra(RESULT_PHONE_TYPE, mEditPhoneType);
            mSelectTypeButton.setClickable(false);
            // Prefilling lets the user change the old number instead of retyping it.
            mPhoneInput.setText(phone);
        }

        if (mIsEdit) {
            super.setTitle(mRootView, R.string.text_profile_text_edit_phone);
        } else {
            super.setTitle(mRootView, R.string.text_add_new_phone);
        }
        super.setLeftButton(mRootView, R.string.back_button);
        super.setRightButton(mRootView, R.string.save_button);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Caching in memory and on disk avoids reloading the card picture each time the screen
        // opens.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        File photo = PhotoPathUtil.getPhotoFullName(mCardPic);
        final String photoUrl;
        if (photo.exists()) {
            photoUrl = "file://" + photo.getAbsolutePath();
        } else {
            photoUrl = httpProxy.getImageUrl(mCardPic);
        }
        imageLoader.displayImage(photoUrl, mCardImage.getPhotoView(), options);
        // photoUrl is final and captured here, so the viewer receives the same source that was
        // displayed.
        mCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProfileAddOrEditPhoneActivity.this, HandlerNameCardImageActivity.class).putExtra(
                        "extra_nameCardId", mCardId).putExtra("extra_nameCardImageSrc",
                        photoUrl), REQUEST_VIEW_CARD_IMAGE);
            }
        });

    }

    /**
     * Clicks are handled by the per-view listeners and the left and right button hooks, so this
     * does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void doLeftButtonClick(View v) {
        super.doLeftButtonClick(v);
        // Leaves without calling setResult, so the caller receives the default canceled result and
        // nothing is saved.
        finishWithSlide();
    }

    @Override
    protected void doRightButtonClick(View v) {
        super.doRightButtonClick(v);
        // Trimming makes input that is only spaces count as empty.
        final String phone = mPhoneInput.getText().toString().trim();
        // On empty input the screen stays open with a toast, and no result is set.
        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.text_input_can_not_be_empty, Toast.LENGTH_SHORT).show();
        } else {
            mData.putExtra(RESULT_PHONE, phone);
            // mData already holds the type key from onCreate or the dialog, and now also holds the
            // number.
            setResult(Activity.RESULT_OK, mData);
            finish();
        }
    }
}
