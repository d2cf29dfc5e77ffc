package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's location fix (AMap location SDK). It is the fix Android's LocationManager
 * gave; that fix names no city, so getCity is the empty string (AMap's "whole country").
 */
public class AMapLocation extends Location {

	public AMapLocation(Location fix) {
		super(fix);
	}

	public String getCity() {
		return "";
	}
}
