/*
 * Shows a name-card image in a PhotoView, with zoom-in, zoom-out and rotate buttons handled by
 * onClick. Zoom moves in steps of 0.5 and stays within 1.0 to 3.0, while rotation adds 90 degrees
 * per tap to a running total. getPhotoView exposes the inner PhotoView to callers.
 */
package com.bellatro.bnote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellatro.bnote.R;

import uk.co.senab.photoview.PhotoView;

/**
 * 名片详情图片显示组件
 */
public class NameCardImageView extends RelativeLayout implements View.OnClickListener{
	
	private PhotoView mPhotoView;
	private ImageView mImgZoomIn,mImgZoomOut,mImgRotate;
	private float currentRotation;

	public NameCardImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NameCardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NameCardImageView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context ctx){
		View.inflate(ctx, R.layout.namecard_image, this);
		mPhotoView = (PhotoView) findViewById(R.id.card_image);
		mImgZoomIn = (ImageView) findViewById(R.id.imgZoomIn);
		mImgZoomOut = (ImageView) findViewById(R.id.imgZoomOut);
		mImgRotate = (ImageView) findViewById(R.id.imgRotate);
		mImgZoomIn.setOnClickListener(this);
		mImgZoomOut.setOnClickListener(this);
		mImgRotate.setOnClickListener(this);
	}
	
	public PhotoView getPhotoView(){
		return mPhotoView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//放大
		case R.id.imgZoomIn:
			// For example, scale 2.8 becomes 3.3 and is clamped to 3.0.
			float zoomIn = mPhotoView.getScale()+0.5f;
			if(zoomIn>3.0f){
				zoomIn = 3.0f;
			}
			mPhotoView.setScale(zoomIn);
			break;
		//缩小
		case R.id.imgZoomOut:
			// For example, 1.2 becomes 0.7, which is raised to 1.0.
			float zoomOut = mPhotoView.getScale()-0.5f;
			if(zoomOut<1.0f){
				zoomOut = 1.0f;
			}
			mPhotoView.setScale(zoomOut);
			break;
		//旋转
		case R.id.imgRotate:
			// The running angle is never reduced, so it grows 90, 180, 270, 360, 450 and so on,
			// and is passed as an absolute rotation.
			currentRotation+=90f;
			mPhotoView.setPhotoViewRotation(currentRotation);
			break;

		default:
			break;
		}
	}
	
}
