package com.amap.api.maps.model;

/** Stand-in for AMap's BitmapDescriptorFactory (AMap map SDK). */
public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
