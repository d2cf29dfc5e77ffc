package com.amap.api.maps;

/** Stand-in for AMap's UiSettings (AMap map SDK): the plain map view draws no controls, so these only take the settings. */
public class UiSettings {

	public void setCompassEnabled(boolean enabled) {
	}

	public void setScaleControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setLogoPosition(int position) {
	}
}
