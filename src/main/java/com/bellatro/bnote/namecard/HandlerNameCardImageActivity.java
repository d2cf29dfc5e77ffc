package com.bellatro.bnote.namecard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

/**
 * 查看名片图片/编辑名片图片
 */
public final class HandlerNameCardImageActivity extends BaseHttpActivity {

	public static final String EXTRA_NAME_CARD_IMAGE_SRC = "extra_nameCardImageSrc";
	public static final String EXTRA_NAME_CARD_ID = "extra_nameCardId";
	/**
	 * The same key is used for input and result, so the caller reads the id back under the key it
	 * sent.
	 */
	public static final String RESULT_NAME_CARD_ID = EXTRA_NAME_CARD_ID;
	public static final String RESULT_HAS_ROTATED = "extra_hasRotated";

	private PhotoView mCardImage;
	private ImageView mRotateLeftButton,mRotateRightButton;

	private float mCurrentCardImageDegrees = 0.0f, mRotateDegrees;
	private String mFilePath, mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.handler_namecard_image);

		mCardImage = (PhotoView) findViewById(R.id.card_image);
		mRotateLeftButton = (ImageView) findViewById(R.id.rotate_left);
		mRotateRightButton = (ImageView) findViewById(R.id.rotate_right);

		mFilePath = getIntent().getStringExtra(EXTRA_NAME_CARD_IMAGE_SRC);
		mId = getIntent().getStringExtra(EXTRA_NAME_CARD_ID);
		// A null path or an empty id ends the activity.
		if (mFilePath == null || TextUtils.isEmpty(mId)) {
			finish();
		}

		final View rootView = getWindow().getDecorView();

		super.setTitle(rootView, R.string.title_view_namecard);
		super.setLeftButton(rootView, R.string.back_button, true);
		super.setRightButton(rootView, R.string.share_button);

		mRotateLeftButton.setOnClickListener(mRotateOnClickListener);
		mRotateRightButton.setOnClickListener(mRotateOnClickListener);

		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		imageLoader.displayImage(mFilePath, mCardImage, options);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);

		onBackPressed();
	}
	
	@Override
	protected void doRightButtonClick(View v) {
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra("subject", ""); // 主题
		sendIntent.putExtra("body", ""); // 正文
		// mFilePath is the image's URI ("file://..." for the local copy), so the shared stream is that image.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mFilePath));
		sendIntent.setType("application/octet-stream"); // 格式

		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(HandlerNameCardImageActivity.this, R.string.text_can_not_open_email, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onBackPressed() {
		// 回传mId和是否旋转了名片
		setResult(RESULT_OK,
				new Intent().putExtra(RESULT_HAS_ROTATED, mCurrentCardImageDegrees != 0.0f).putExtra(RESULT_NAME_CARD_ID, mId));
		super.onBackPressed();
		finish();
	}

	private final void calCurrentDegrees() {
		if (mCurrentCardImageDegrees == -90) {
			mCurrentCardImageDegrees = 270;
		} else if (mCurrentCardImageDegrees == 360) {
			mCurrentCardImageDegrees = 0;
		}

	}

	private final View.OnClickListener mRotateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Left adds 90 degrees and right subtracts 90, kept within 0 to 270. Two left taps give 180.
			final boolean mIsLeft = v.getId() == R.id.rotate_left ? true : false;
			mCurrentCardImageDegrees += mIsLeft ? 90 : -90;
			calCurrentDegrees();
			mCardImage.setPhotoViewRotation(mCurrentCardImageDegrees);
		}
	};
}
