/*
 * Binds the loaded check-ins to the list-mode rows, each showing the business name and the
 * address. The list is held by reference, not copied. Each row view also carries its CheckinInfo
 * under tag_checkin_data, which the history screen's row click reads to find the location.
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

import java.util.List;

/**
 * list mode show checkin of left showing
 */
public class CheckinListModeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CheckinInfo> mCheckinInfos;
	
	public CheckinListModeAdapter(Context context, List<CheckinInfo> checkinInfos) {
		mInflater = LayoutInflater.from(context);
		mCheckinInfos = checkinInfos;
	};
	
	@Override
	public int getCount() {
		return mCheckinInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mCheckinInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.item_checkin_list_mode, null);
			holder.title = (TextView) v.findViewById(R.id.checin_list_mode_title);
			holder.address = (TextView) v.findViewById(R.id.checin_list_mode_address);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		CheckinInfo checkinInfo = (CheckinInfo) getItem(position);
		// The tag is set on every bind, not only on inflate, so a recycled row always carries the
		// item it currently shows.
		v.setTag(R.id.tag_checkin_data, checkinInfo);
		holder.title.setText(checkinInfo.bizName);
		holder.address.setText(checkinInfo.address);
		
		return v;
	}
	
	private class ViewHolder {
		TextView title;
		TextView address;
	}
}
