package com.amap.api.maps.model;

/** Stand-in for AMap's Marker (AMap map SDK): a marker on the map, made from its options. */
public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}
}
