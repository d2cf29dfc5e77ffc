/*
 * Edits a single address for a name card and shows the card image above it for reference. Tapping
 * the image opens the full image viewer. Save returns the text under RESULT_ADDRESS with
 * RESULT_OK, and Back closes the screen without setting a result.
 */
package com.bellatro.bnote.namecard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 名片资料地址住址 
 * 
 *
 */
public class ProfileAddOrEditAddressActivity extends BaseHttpActivity {

	/** 是否编辑我的资料 */
	public static final String EXTRA_IS_EDIT_MY_PROFILE = "extra_isEditMyProfile";
	/** 正在编辑的名片图片 */
	public static final String EXTRA_EDIT_NAME_CARD_PIC = "extra_editNameCardPic";
	/** 正在编辑的名片ID */
	public static final String EXTRA_EDIT_NAMECARD_ID = "extra_editNameCardId";
	
	
	/**
	 * Any value, even an empty string, puts the screen in edit mode; only a missing extra means
	 * adding a new address.
	 */
	public static final String EXTRA_ADDRESS="extra_address";
	
	public static final String RESULT_ADDRESS="result_address";
	/**
	 * Request code used when the card image is opened in the viewer.
	 */
	protected static final int REQUEST_VIEW_CARD_IMAGE = 101;
	
	private EditText mAddressInput;
	private ImageButton mAddressClear;
	private View mRootView;
	private boolean isEdit;
	private NameCardImageView mCardImage;
	private boolean isEditMyProfile;
	private String mCardPic;
	private String mCardId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.profile_add_or_edit_address);
		super.onCreate(savedInstanceState);
		mRootView = getWindow().getDecorView();
		mAddressInput = (EditText)findViewById(R.id.input_address);
		mAddressClear=(ImageButton)findViewById(R.id.address_clear);
		mCardImage = (NameCardImageView) findViewById(R.id.namecard_image);
		// Null when the caller passes no card id.
		mCardId = getIntent().getStringExtra(EXTRA_EDIT_NAMECARD_ID);
		mCardPic = getIntent().getStringExtra(EXTRA_EDIT_NAME_CARD_PIC);
		String address=getIntent().getStringExtra(EXTRA_ADDRESS);
		// For example, an extra of "" gives the edit title with an empty input, because only null
		// counts as adding.
		isEdit=address!= null ? true:false;
		isEditMyProfile = getIntent().getBooleanExtra(EXTRA_IS_EDIT_MY_PROFILE, false);
	      if (StringUtils.isNotEmpty(address)) {
	    	  mAddressInput.setText(address);
	        }
		getHelper().bindInputAndClear(mAddressInput, mAddressClear);
		if (isEdit){
			super.setTitle(mRootView,R.string.text_profile_edit_address);
		} else{
			super.setTitle(mRootView,R.string.text_add_new_address);
		}
		super.setLeftButton(mRootView, R.string.back_button);
		super.setRightButton(mRootView, R.string.save_button);
		
		//显示名片缓存图像
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Caching in memory and on disk avoids downloading the remote card image again each time
		// one of these screens opens.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		String cardImageSrc;
		//检测本地缓存是否存在名片
		File imageFile = PhotoPathUtil.getPhotoFullName(mCardPic);
		// A photo already stored on the device is preferred; otherwise the server URL from
		// httpProxy is loaded.
		if (imageFile.exists()) {
			cardImageSrc = "file://" + imageFile.getAbsolutePath();
		}
		else {
			cardImageSrc = httpProxy.getImageUrl(mCardPic);
		}
		imageLoader.displayImage(cardImageSrc, mCardImage.getPhotoView(), options);
		
		// A final copy, because the click listener needs the resolved source and cardImageSrc is
		// assigned in two branches.
		final String photoUrl = cardImageSrc;
		mCardImage.setOnClickListener(new View.OnClickListener() {

			@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(ProfileAddOrEditAddressActivity.this,HandlerNameCardImageActivity.class)
				.putExtra("extra_nameCardId", mCardId)
				.putExtra("extra_nameCardImageSrc", photoUrl),REQUEST_VIEW_CARD_IMAGE);		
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
		// The text is returned as typed, neither trimmed nor checked, so an empty address can be
		// saved.
		String address=mAddressInput.getText().toString();
		Intent data = new Intent();
		data.putExtra(RESULT_ADDRESS, address);
		setResult(RESULT_OK, data);
		this.finish();
			
		
	}
	@Override
	public void onClick(View v) {
		
	}

}
