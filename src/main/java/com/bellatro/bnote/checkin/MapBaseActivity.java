/*
 * Base for AMap screens: a subclass assigns mAmapView in onCreate and then calls initMap, which
 * fetches the map once and registers this activity as its location source. When the map calls
 * activate, the map's listener is stored and network location updates start, arriving in the
 * subclass's onLocationChanged. deactivate, which onPause also runs, stops and destroys the
 * location manager. The activity's lifecycle calls are forwarded to the map view.
 */
package com.bellatro.bnote.checkin;

import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.bellatro.bnote.base.BaseHttpActivity;

/**
 * 地图界面的基类: 子类在onCreate中设置mAmapView后调用initMap, 定位结果由onLocationChanged(AMapLocation)接收.
 */
public abstract class MapBaseActivity extends BaseHttpActivity implements LocationSource, AMapLocationListener {
	protected MapView mAmapView;
	protected AMap mAmap;
	protected OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * 初始化AMap对象
	 */
	protected void initMap() {
		// The null check makes repeated calls harmless, so setUpMap runs only on the first call.
		if (mAmap == null) {
			mAmap = mAmapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置定位源并开启定位层, 子类可追加自己的设置
	 */
	protected void setUpMap() {
		mAmap.setLocationSource(this);
		mAmap.setMyLocationEnabled(true);
	}

	@Override
	public abstract void onLocationChanged(AMapLocation aLocation);

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 每2秒或移动10米以上更新一次位置
			mAMapLocationManager.requestLocationData(LocationManagerProxy.NETWORK_PROVIDER, 2000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		// Clearing the field lets the next activate create a fresh manager.
		mAMapLocationManager = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAmapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAmapView.onPause();
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mAmapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAmapView.onDestroy();
	}
}
