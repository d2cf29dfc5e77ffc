/*
 * Backs the bottom detail list that shows the check-ins recorded at one map point. The set passed
 * in is copied into an array once, in the set's own iteration order, which is ascending check-in
 * time when the set uses the comparator the history screen builds. Later changes to the set don't
 * reach the list. Each row splits the check-in time into a date part and a time part and shows
 * them next to the detail text.
 */
package com.bellatro.bnote.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.util.DateUtil;

import java.util.TreeSet;

/**
 * present detail checkin both same address
 */
public class CheckinDetailAdapter  extends BaseAdapter {
	private LayoutInflater mInflater;
	private Object[] mCheckinArray;
	
	private static final int ITEM_TYPE_NORMAL = 1;
	private static final int ITEM_TYPE_WITH_DATE = 2;
	
	public CheckinDetailAdapter(Context context, TreeSet<CheckinInfo> checkinSet) {
		mInflater = LayoutInflater.from(context);
		mCheckinArray = checkinSet.toArray();
	}
	
	@Override
	public int getCount() {
		return mCheckinArray.length;
	}
	
	@Override
	public Object getItem(int position) {
		return mCheckinArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are for reading only: returning false for every position makes none of them
		// clickable or selectable.
		return false;//禁用所有列表项
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.item_checkin_history_detail, null);
			holder.date = (TextView) v.findViewById(R.id.checkin_detail_date);
			holder.time = (TextView) v.findViewById(R.id.checkin_detail_time);
			holder.detail = (TextView) v.findViewById(R.id.checkin_detail_content);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		CheckinInfo checkin = (CheckinInfo) mCheckinArray[position];
		// checkinTime must hold a date and a time separated by a space. Index 0 goes to the date
		// view and index 1 to the time view, and a value without a space has no index 1.
		String[] dateTime = checkin.checkinTime.split(" ");
		holder.date.setText(DateUtil.formatToSimpleDate(dateTime[0]));
		holder.time.setText(DateUtil.swipeTimeSeconds(dateTime[1]));
		holder.detail.setText(checkin.detail);
		
		return v;
	}
	
	private class ViewHolder {
		TextView date;
		TextView time;
		TextView detail;
	}

	@Override
	public int getViewTypeCount() {
		// There is a single view type, matching getItemViewType, so any recycled convertView
		// carries a ViewHolder tag from this adapter.
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return ITEM_TYPE_NORMAL;
	}
}
