package com.amap.api.maps.model;

/** Stand-in for AMap's MyLocationStyle (AMap map SDK): the plain map view draws no location layer, so this only takes the settings. */
public class MyLocationStyle {

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		return this;
	}
}
