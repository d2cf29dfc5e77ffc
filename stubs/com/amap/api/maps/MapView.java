package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for AMap's MapView (AMap map SDK): a plain view holding its AMap. A tap is handed to
 * the map, measured from the view's centre (where the camera looks).
 */
public class MapView extends View {
	private AMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		if (map == null) {
			map = new AMap(getResources().getDisplayMetrics().density);
		}
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	/** The map shows again: an enabled location layer asks its source for fixes again. */
	public void onResume() {
		if (map != null) {
			map.resume();
		}
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			getMap().tap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
		}
		return true;
	}
}
