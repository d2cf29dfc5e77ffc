/*
 * Lists the addresses near a check-in spot: each row shows an Address's text and carries its
 * latLonPoint as a view tag under R.id.tag_checkin_address, so a click handler can read the point
 * from the row itself. The adapter keeps the caller's list object, not a copy.
 */
package com.bellatro.bnote.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellatro.bnote.R;

import java.util.List;

/**
 * 签到时周围地址的列表: 每行显示地址文字, 并在行上以tag_checkin_address带着它的经纬度.
 */
public class CheckinAddressAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CheckinActivity.Address> mAddresses;

	public CheckinAddressAdapter(Context context, List<CheckinActivity.Address> addresses) {
		mInflater = LayoutInflater.from(context);
		mAddresses = addresses;
	}

	@Override
	public int getCount() {
		return mAddresses.size();
	}

	@Override
	public Object getItem(int position) {
		return mAddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.item_checkin_address, parent, false);
		}
		CheckinActivity.Address address = mAddresses.get(position);
		((TextView) v.findViewById(R.id.address)).setText(address.address);
		// The tag is set on every call, reused rows included, so a recycled row never keeps the
		// previous address's point.
		v.setTag(R.id.tag_checkin_address, address.latLonPoint);
		return v;
	}
}
