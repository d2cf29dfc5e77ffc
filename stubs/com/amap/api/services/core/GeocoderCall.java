package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the AMap search stand-in, not of AMap's API: asks Android's Geocoder (the host's) for the
 * addresses at a point off the main thread and answers on the main thread, with AMap's result code
 * 0 for success and 27 (network error) when the Geocoder fails.
 */
public final class GeocoderCall {
	public static final int NETWORK_ERROR = 27;

	public interface Answer {
		void onAnswer(List<Address> addresses, int rCode);
	}

	private static Context geocoderContext;

	private static Geocoder geocoder;

	/** The host's Geocoder that the searches ask, one per application, so a run can set its answers. */
	public static synchronized Geocoder geocoder(Context context) {
		if (geocoderContext != context.getApplicationContext()) {
			geocoderContext = context.getApplicationContext();
			geocoder = new Geocoder(geocoderContext);
		}
		return geocoder;
	}

	public static void run(Context context, final LatLonPoint point, final int max, final Answer answer) {
		final Geocoder geocoder = geocoder(context);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Address> found = new ArrayList<Address>();
				int rCode = 0;
				try {
					List<Address> addresses = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), max);
					if (addresses != null) {
						found = addresses;
					}
				} catch (IOException e) {
					rCode = NETWORK_ERROR;
				}
				final List<Address> result = found;
				final int code = rCode;
				main.post(new Runnable() {
					@Override
					public void run() {
						answer.onAnswer(result, code);
					}
				});
			}
		}).start();
	}

	/** The address as one line of text: its first address line, else its name. */
	public static String text(Address address) {
		return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
	}
}
