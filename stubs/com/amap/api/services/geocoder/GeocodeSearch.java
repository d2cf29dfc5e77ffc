package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.GeocoderCall;

import java.util.List;

/**
 * Stand-in for AMap's GeocodeSearch (AMap search SDK): reverse geocoding hands on to Android's
 * Geocoder and answers through the listener on the main thread (code 0, with no address when the
 * Geocoder found none).
 */
public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	private final Context context;

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		GeocoderCall.run(context, query.getPoint(), 1, new GeocoderCall.Answer() {
			@Override
			public void onAnswer(List<Address> addresses, int rCode) {
				RegeocodeAddress address = addresses.isEmpty() ? null : new RegeocodeAddress(GeocoderCall.text(addresses.get(0)));
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(address), rCode);
				}
			}
		});
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
