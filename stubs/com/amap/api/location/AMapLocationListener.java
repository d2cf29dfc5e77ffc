package com.amap.api.location;

/** Stand-in for AMap's location listener (AMap location SDK): receives the fixes. */
public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
