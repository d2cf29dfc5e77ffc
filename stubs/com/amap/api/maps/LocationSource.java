package com.amap.api.maps;

import android.location.Location;

/** Stand-in for AMap's LocationSource (AMap map SDK): the app feeds the map its fixes. */
public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
