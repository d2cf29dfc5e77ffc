package com.amap.api.services.core;

/** Stand-in for AMap's PoiItem (AMap search SDK): a place found, with its point and address (snippet). */
public class PoiItem {
	private final LatLonPoint point;

	private final String snippet;

	public PoiItem(LatLonPoint point, String snippet) {
		this.point = point;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getSnippet() {
		return snippet;
	}
}
