package com.bellatro.bnote;

import android.os.Bundle;
import android.view.View;

import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.util.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class ImageViewActivity extends BaseActivity {
	private static final String TAG = "ImageViewActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);
		
		View rootView = getWindow().getDecorView();
		super.setTitle(rootView, R.string.view_image);
		super.setLeftButton(rootView, R.string.back_button, true);

		PhotoView photoView = (PhotoView)findViewById(R.id.image);
		{
			// A null or empty path shows the user_photo placeholder, and so does a failed load.
			String imagePath = getIntent().getStringExtra("imagePath");
			LogUtil.v(TAG, "imagePath:" + imagePath);
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Caching in memory and on disk lets reopening the same path skip a reload.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.user_photo)
			.showImageOnFail(R.drawable.user_photo)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.build();
			imageLoader.displayImage(imagePath, photoView, options);
		}
	}
	
	@Override
	protected void doLeftButtonClick(View v) {
		// Both exit routes, the title back button and the system back key, end with
		// finishWithSlide().
		super.doLeftButtonClick(v);
		finishWithSlide();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishWithSlide();
	}
}
