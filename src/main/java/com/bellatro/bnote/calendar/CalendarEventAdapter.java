/*
 * List adapter that draws a mixed list of calendar entries into the item_event row layout: Biz
 * events, calendar-event maps holding title/dtstart/dtend strings, and BirthDayInfo birthdays.
 * getView recycles rows through a ViewHolder kept as the view tag. It then picks a branch by the
 * item's runtime type and fills a small number badge and a one-line description. Biz rows look up
 * their state in the caller's SparseArray, keyed by the event's bizState value.
 */
package com.bellatro.bnote.calendar;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.pojo.BirthDayInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarEventAdapter extends BaseAdapter {
	
	private Context context;
	private List<Object> objects;
	/**
	 * Keyed by Biz.bizState; getView expects an entry for every Biz in the list, since it
	 * dereferences the lookup result without a null check.
	 */
	private SparseArray<BizState> mBizStates;
	private long now;
	
	public CalendarEventAdapter(Context context, List<Object> objects, SparseArray<BizState> bizStates) {
		this.context = context;
		this.objects = objects;
		this.mBizStates = bizStates;
		now = new Date().getTime();
	}
	
	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int pos) {
		return objects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// Inflates only when no recycled view is given; recycled rows reuse the holder saved in
		// the tag and skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_event, null);
			//小数字背景
			holder.tvBizStateNumber = (TextView)convertView.findViewById(R.id.tvBizStateNumber);
			//办公事项内容
			holder.tvBizName = (TextView)convertView.findViewById(R.id.tvBizName);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Object obj = objects.get(pos);
		if (obj instanceof Biz) {
			Biz event = (Biz)obj;
			BizState bizState = mBizStates.get(event.bizState);
			// Each branch sets both the badge text and the background, because a recycled row
			// still shows whatever the previous item set.
			if (bizState.enable) {//有效
				holder.tvBizStateNumber.setText(new StringBuilder().append(bizState.number).toString());
				// stateId indexes the drawable array directly, so it must lie within the bounds of
				// Constants.bizstateNumberImageIds.
				holder.tvBizStateNumber.setBackgroundResource(Constants.bizstateNumberImageIds[bizState.stateId]);
			} else {//无效
				holder.tvBizStateNumber.setText("");
				holder.tvBizStateNumber.setBackgroundResource(R.drawable.warning);
			}
			StringBuilder sb = new StringBuilder()
					.append(event.name).append(" ")
					.append(DateUtil.toNormalTimeStyle(event.remindTime));
			holder.tvBizName.setText(sb.toString());
		} else if (obj instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>)obj;
			holder.tvBizStateNumber.setText("");
			holder.tvBizStateNumber.setBackgroundResource(R.drawable.ril_hyicon);
			// Map values are epoch millis stored as strings; a missing or non-numeric value makes
			// parseLong throw.
			long dtStart = Long.parseLong(map.get("dtstart"));
			long dtEnd = Long.parseLong(map.get("dtend"));
			StringBuilder sb = new StringBuilder()
					.append(map.get("title")).append(" ")
					.append(DateUtil.toNormalTimeStyle(dtStart)).append(" - ")
					.append(DateUtil.toNormalTimeStyle(dtEnd));
			holder.tvBizName.setText(sb.toString());
		} else if (obj instanceof BirthDayInfo) {
			BirthDayInfo info = (BirthDayInfo) obj;
			String eventName = context.getString(R.string.text_event_birthday, info.displayName);
			holder.tvBizName.setText(eventName);
			holder.tvBizStateNumber.setText("");
			holder.tvBizStateNumber.setBackgroundResource(R.drawable.ril_hyicon);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		/** 业务类型数字文本框 */
		public TextView tvBizStateNumber;
		/** 业务名称 */
		public TextView tvBizName;
	}
}
