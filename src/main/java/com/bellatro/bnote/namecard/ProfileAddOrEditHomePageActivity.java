/*
 * Edits the home page of a name card and shows the card image, which opens a viewer when tapped.
 * Save trims the input, refuses empty text with a toast, and otherwise returns it under
 * RESULT_HOMEPAGE with RESULT_OK. Back closes the screen without a result.
 */
package com.bellatro.bnote.namecard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;
import com.bellatro.bnote.widget.NameCardImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 名片资料首页
 * 
 *
 */
public class ProfileAddOrEditHomePageActivity extends BaseHttpActivity {
	
	public static final String EXTRA_EDIT_NAME_CARD_PIC = "extra_editNameCardPic";
	public static final String EXTRA_EDIT_NAMECARD_ID = "extra_editNameCardId";
	
	public static final String EXTRA_HOMEPAGE = "extra_homePage";
	
	public static final String RESULT_HOMEPAGE = "result_homePage";
	protected static final int REQUEST_VIEW_CARD_IMAGE = 101;
	
	private EditText mHomePageInput;
	/**
	 * Stays false unless a non-empty home page is passed in, and it only chooses the title.
	 */
	private boolean isEdit;
	private View mRootView;
	
	private NameCardImageView mCardImage;
	
	private String mCardPic;
	private String mCardId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.profile_add_or_edit_home_page);
		super.onCreate(savedInstanceState);
		mRootView = getWindow().getDecorView();
		mHomePageInput = (EditText)findViewById(R.id.input_homepage);
		mCardImage = (NameCardImageView) findViewById(R.id.namecard_image);
		mCardId = getIntent().getStringExtra(EXTRA_EDIT_NAMECARD_ID);
		mCardPic = getIntent().getStringExtra(EXTRA_EDIT_NAME_CARD_PIC);
		String homepage=getIntent().getStringExtra(EXTRA_HOMEPAGE);
		
		// A null or empty extra leaves the input blank and the screen titled as adding a new home
		// page.
		if (StringUtils.isNotEmpty(homepage)){
			isEdit=true;
			mHomePageInput.setText(homepage);
		}
		
		if (isEdit){
			super.setTitle(mRootView,R.string.text_profile_edit_home_page);
		}else{		
			super.setTitle(mRootView,R.string.text_profile_add_new_home_page);
		}
		
		
		super.setLeftButton(mRootView, R.string.back_button);
		super.setRightButton(mRootView, R.string.save_button);
		
		//显示名片缓存图像
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		String cardImageSrc;
		//检测本地缓存是否存在名片
		File imageFile = PhotoPathUtil.getPhotoFullName(mCardPic);
		// A stored local photo is preferred over downloading the image from the server URL that
		// httpProxy builds.
		if (imageFile.exists()) {
			cardImageSrc = "file://" + imageFile.getAbsolutePath();
		}
		else {
			cardImageSrc = httpProxy.getImageUrl(mCardPic);
		}
		imageLoader.displayImage(cardImageSrc, mCardImage.getPhotoView(), options);
		
		// The resolved source is kept in a final variable so the click listener opens the same
		// image that is shown.
		final String photoUrl = cardImageSrc;
		mCardImage.setOnClickListener(new View.OnClickListener() {

			@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(ProfileAddOrEditHomePageActivity.this,HandlerNameCardImageActivity.class)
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
		
		// Trimming first means input of only spaces counts as empty and is refused.
		String homePage = mHomePageInput.getText().toString().trim();
		//检查输入框是否为空
		if (StringUtils.isEmpty(homePage)){
			//prompt user correct homePage
			Toast.makeText(this,R.string.text_input_can_not_be_empty,Toast.LENGTH_SHORT).show();
		}else{
			//点击保存按钮
			setResult(RESULT_OK,
					new Intent().putExtra(RESULT_HOMEPAGE,homePage));
			// The result carries only the home page; unlike the email screen, nothing the caller
			// sent is echoed back.
			this.finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	

}
