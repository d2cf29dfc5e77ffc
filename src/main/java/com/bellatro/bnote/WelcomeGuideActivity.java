/*
 * Shows a swipeable row of full-screen guide images with dot indicators, and moves on to
 * HomeActivity when the user flings left on the last page. onCreate builds one ImageView and one
 * dot for each entry of imgIds, so index i in mPageViews and in mIndicatorDots refers to the same
 * image. It then hands the views to a PagerAdapter. The page-change listener keeps the highlighted
 * dot and the mIsLatestGuide flag in step with the selected page. The touch listener feeds pager
 * touches to a GestureDetector that reads that flag.
 */
package com.bellatro.bnote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellatro.bnote.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎引导界面
 */
public final class WelcomeGuideActivity extends BaseActivity {

	private Context applicationContext;
	private ViewPager mGuidePager;
	private final List<View> mPageViews = new ArrayList<View>();
	private final List<View> mIndicatorDots = new ArrayList<View>();
	/**
	 * True only while the last page is selected; setFocusedIndicator sets it and the fling handler
	 * reads it.
	 */
	private boolean mIsLatestGuide = false;
	/**
	 * The order of this array fixes the page order; each entry yields one page and one dot, so
	 * five entries give pages 0 to 4.
	 */
	private int[] imgIds = new int[] { R.drawable.item_guide1,
			R.drawable.item_guide2, R.drawable.item_guide3,
			R.drawable.item_guide4, R.drawable.item_guide5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.guide);

		applicationContext = getApplicationContext();
		mGuidePager = (ViewPager) this.findViewById(R.id.guidePager);
		LinearLayout indicatorContainer = (LinearLayout) this
				.findViewById(R.id.guideIndicatorContainer);

		// Pages and dots are appended in the same loop so that their indices stay aligned.
		mPageViews.clear();
		for (int i = 0, leng = imgIds.length; i < leng; i++) {
			this.addView(i);
			this.addIndicator(indicatorContainer, i);
		}
		// The page-change listener is attached only afterwards, so the dot and flag for the
		// initial page 0 are set here by hand.
		this.setFocusedIndicator(0);
		mGuidePager.setAdapter(guidePagerAdapter);
		mGuidePager.setOnPageChangeListener(guidePageChangeListener);
		mGuidePager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets it consume the event when it handles a
				// fling; otherwise the pager still receives the touch and scrolls normally.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * 添加一页引导图片
	 */
	private void addView(int index) {
		ImageView img = new ImageView(this);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setImageResource(imgIds[index]);
		mPageViews.add(img);
	}

	private void addIndicator(LinearLayout indicatorContainer, int index) {
		View indicatorDot = new View(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// LayoutParams sizes are raw pixels, so each dot is 8x8 with 4 pixels on each side,
		// whatever the screen density.
		params.width = 8; // 点
		params.height = 8;
		params.leftMargin = 4;
		params.rightMargin = 4;
		indicatorDot.setLayoutParams(params);
		mIndicatorDots.add(indicatorDot);
		indicatorContainer.addView(indicatorDot);
	}

	/**
	 * 设置当前光标在第index页
	 * 
	 * @param forusIndex
	 */
	private void setFocusedIndicator(int forusIndex) {
		// With five pages only index 4 sets the flag; indices 0 through 3 clear it.
		mIsLatestGuide = (forusIndex == (mPageViews.size() - 1));
		// Every dot is repainted on each call, so the dot that was focused before returns to the
		// normal background.
		for (int i = 0, size = mIndicatorDots.size(); i < size; i++) {
			View indicatorDot = mIndicatorDots.get(i);
			if (forusIndex != i) {
				indicatorDot
						.setBackgroundResource(R.drawable.indicator_dot_normal);
			} else {
				indicatorDot
						.setBackgroundResource(R.drawable.indicator_dot_pressed);
			}
		}
	}

	/**
	 * manage the pagers
	 */
	private PagerAdapter guidePagerAdapter = new PagerAdapter() {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mPageViews.get(position));
		}

		@Override
		public int getCount() {
			return mPageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Pages are built in advance and reused: the adapter only attaches and detaches the
			// stored view and never creates a new one.
			View page = mPageViews.get(position);
			((ViewPager) container).addView(page);
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// matches the two.
			return view == object;
		}
	};

	private GestureDetector gestureDetector = new GestureDetector(
			applicationContext,
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					// A negative velocityX is a right-to-left fling, that is, an attempt to go
					// past the last page. On earlier pages the flag is false and the pager handles
					// the swipe.
					if (mIsLatestGuide && velocityX < 0) {
						startSlideActivity(new Intent(
								WelcomeGuideActivity.this, HomeActivity.class));
						// Finishing removes the guide from the back stack, so pressing Back on the
						// home screen does not return here.
						WelcomeGuideActivity.this.finish();
						return true;
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
	private ViewPager.OnPageChangeListener guidePageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Keeps the dot highlight and the last-page flag in step with swipes.
			setFocusedIndicator(position);
		}
	};

}
