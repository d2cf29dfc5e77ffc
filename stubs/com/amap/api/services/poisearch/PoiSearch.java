package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.GeocoderCall;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's PoiSearch (AMap search SDK): the nearby places are the addresses Android's
 * Geocoder gives for the bound's centre (at most a page of them; keyword, types, city and radius
 * are not understood by it), answered through the listener on the main thread. An address without
 * coordinates stands at the centre.
 */
public class PoiSearch {
	private final Context context;

	private final Query query;

	private SearchBound bound;

	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final LatLonPoint center = bound.center;
		GeocoderCall.run(context, center, query.pageSize, new GeocoderCall.Answer() {
			@Override
			public void onAnswer(List<Address> addresses, int rCode) {
				ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
				for (Address a : addresses) {
					LatLonPoint point = a.hasLatitude() && a.hasLongitude() ? new LatLonPoint(a.getLatitude(), a.getLongitude()) : center;
					pois.add(new PoiItem(point, GeocoderCall.text(a)));
				}
				if (listener != null) {
					listener.onPoiSearched(new PoiResult(query, pois), rCode);
				}
			}
		});
	}

	public static class Query {
		private int pageSize = 20;

		public Query(String query, String category, String city) {
		}

		public void setPageSize(int size) {
			pageSize = size;
		}

		public void setLimitDiscount(boolean limit) {
		}

		public void setLimitGroupbuy(boolean limit) {
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
