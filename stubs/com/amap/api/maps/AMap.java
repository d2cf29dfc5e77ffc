/*
 * Keeps the map's state in fields and calls listeners directly. setMyLocationEnabled and MapView's
 * resume hand locationLayer to the source, whose fixes recentre the camera while keeping zoom,
 * tilt and bearing. tap turns a touch offset into a marker hit or a LatLng.
 */
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's AMap (AMap map SDK): keeps the markers, the camera and the location source,
 * and calls the listeners set on it; the location layer's look is not drawn. The location layer moves the camera to each fix it is given.
 * Taps are placed by Web Mercator (256 px tiles, in dp) around the camera's target.
 */
public class AMap {
	private static final double MARKER_HIT_DP = 24;

	private final float density;

	private final UiSettings uiSettings = new UiSettings();

	private final List<Marker> markers = new ArrayList<Marker>();

	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);

	private LocationSource locationSource;

	private boolean myLocationEnabled;

	private OnMarkerClickListener markerClickListener;

	private OnMapClickListener mapClickListener;

	private final LocationSource.OnLocationChangedListener locationLayer = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(location.getLatitude(),
					location.getLongitude()), camera.zoom, camera.tilt, camera.bearing)));
		}
	};

	AMap(float density) {
		this.density = density;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (locationSource != null) {
			if (enabled) {
				locationSource.activate(locationLayer);
			} else {
				locationSource.deactivate();
			}
		}
	}

	void resume() {
		if (myLocationEnabled && locationSource != null) {
			locationSource.activate(locationLayer);
		}
	}

	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public void setMyLocationRotateAngle(float angle) {
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Unlike AMap, which gives only the markers in the visible area, this stub returns a copy of
	 * every added marker.
	 */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** A tap dx, dy pixels from the view's centre: the topmost marker there, else the map. */
	void tap(float dx, float dy) {
		double pxPerDegree = 256 * Math.pow(2, camera.zoom) * density / 360;
		for (int i = markers.size() - 1; i >= 0; i--) {
			LatLng p = markers.get(i).getPosition();
			double x = (p.longitude - camera.target.longitude) * pxPerDegree;
			double y = (mercator(camera.target.latitude) - mercator(p.latitude)) * pxPerDegree;
			if (Math.hypot(x - dx, y - dy) <= MARKER_HIT_DP * density && markerClickListener != null
					&& markerClickListener.onMarkerClick(markers.get(i))) {
				return;
			}
		}
		if (mapClickListener != null) {
			double y = mercator(camera.target.latitude) - dy / pxPerDegree;
			double latitude = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
			mapClickListener.onMapClick(new LatLng(latitude, camera.target.longitude + dx / pxPerDegree));
		}
	}

	private static double mercator(double latitude) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}
}
