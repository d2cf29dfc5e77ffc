/*
 * Bridges Android LocationManager listeners to AMap listeners. Each AMap listener maps to one
 * Android listener so that removeUpdates and destroy can unregister it. The posted last known fix
 * is delivered only while that same mapping still stands.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AMap's LocationManagerProxy (AMap location SDK). The fixes come from Android's
 * LocationManager, from every enabled provider (AMap's network location mixes them), on the
 * calling thread's looper; the last known fix is handed on first (posted there), as AMap answers at once.
 */
public class LocationManagerProxy {
	public static final String NETWORK_PROVIDER = "network";

	private final LocationManager manager;

	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		final LocationListener fixes = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		removeUpdates(listener);
		listeners.put(listener, fixes);
		Location last = null;
		for (String name : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
				try {
					manager.requestLocationUpdates(name, minTime, minDistance, fixes);
					Location known = manager.getLastKnownLocation(name);
					if (known != null && (last == null || known.getTime() > last.getTime())) {
						last = known;
					}
				} catch (SecurityException e) {
					// 没有定位权限: 如AMap一样不给出定位
				}
			}
		}
		if (last != null) {
			final Location known = last;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (listeners.get(listener) == fixes) {
						fixes.onLocationChanged(known);
					}
				}
			});
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener fixes = listeners.remove(listener);
		if (fixes != null) {
			manager.removeUpdates(fixes);
		}
	}

	public void destroy() {
		for (LocationListener fixes : listeners.values()) {
			manager.removeUpdates(fixes);
		}
		listeners.clear();
	}
}
