package com.amap.api.maps.model;

/** Stand-in for AMap's BitmapDescriptor (AMap map SDK): an icon, which the plain map view does not draw. */
public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
