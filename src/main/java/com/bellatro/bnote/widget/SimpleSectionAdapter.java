/*
 * Wraps a list adapter and puts a header row before each item whose Sectionizer title differs from
 * the one before it, so the ListView sees headers and items as one sequence. findSections records
 * each header's list position and title. The other methods map a list position to the wrapped
 * adapter's index by subtracting the headers at or before it. The SectionIndexer methods let a
 * letter index jump to a section.
 */
package com.bellatro.bnote.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段列表适配器: 包装一个列表适配器, 在标题变化处插入段头.
 * 段的位置随被包装适配器的数据变化而重新计算.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private BaseAdapter mListAdapter;
	private int mSectionHeaderLayoutId;
	private int mSectionTitleTextViewId;
	private Sectionizer<T> mSectionizer;

	/** 段头在列表中的位置, 升序 */
	private List<Integer> mSectionPositions = new ArrayList<Integer>();
	private List<String> mSectionTitles = new ArrayList<String>();

	public SimpleSectionAdapter(Context context, BaseAdapter listAdapter,
			int sectionHeaderLayoutId, int sectionTitleTextViewId, Sectionizer<T> sectionizer) {
		mContext = context;
		mListAdapter = listAdapter;
		mSectionHeaderLayoutId = sectionHeaderLayoutId;
		mSectionTitleTextViewId = sectionTitleTextViewId;
		mSectionizer = sectionizer;
		findSections();
		// 调用者只通知被包装的适配器, 这里跟随它的变化
		mListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// This class's notifyDataSetChanged reruns findSections before notifying, so
				// onChanged needs no separate recount.
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				findSections();
				notifyDataSetInvalidated();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		mSectionPositions.clear();
		mSectionTitles.clear();
		String previous = null;
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			String title = mSectionizer.getSectionTitleForItem((T) mListAdapter.getItem(i));
			if (previous == null || !previous.equals(title)) {
				// Each header already added shifts later rows by one. For items titled A, A, B
				// this gives headers at 0 and 2 + 1 = 3, with the items at positions 1, 2 and 4.
				mSectionPositions.add(i + mSectionPositions.size());
				mSectionTitles.add(title);
			}
			previous = title;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		findSections();
		super.notifyDataSetChanged();
	}

	/** 列表位置对应被包装适配器中的位置; 段头对应其后的第一项 */
	public int getIndexForPosition(int position) {
		int headers = 0;
		for (int p : mSectionPositions) {
			if (p <= position) {
				headers++;
			}
		}
		// With headers at 0 and 3, position 4 counts two headers and maps to index 2.
		return position - headers;
	}

	private boolean isSectionHeader(int position) {
		return mSectionPositions.contains(position);
	}

	@Override
	public int getCount() {
		return mListAdapter.getCount() + mSectionPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return mListAdapter.getItem(getIndexForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return mListAdapter.getItemId(getIndexForPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return mListAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers get one extra view type, just past the wrapped adapter's types, so ListView
		// never hands a header view to the wrapped adapter for reuse.
		return isSectionHeader(position) ? mListAdapter.getViewTypeCount()
				: mListAdapter.getItemViewType(getIndexForPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position) && mListAdapter.isEnabled(getIndexForPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSectionHeader(position)) {
			return mListAdapter.getView(getIndexForPosition(position), convertView, parent);
		}
		if (convertView == null) {
			convertView = View.inflate(mContext, mSectionHeaderLayoutId, null);
		}
		TextView title = (TextView) convertView.findViewById(mSectionTitleTextViewId);
		title.setText(mSectionTitles.get(mSectionPositions.indexOf(position)));
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return mSectionTitles.toArray();
	}

	/**
	 * @param section SideBar传入的字母编码, 如'A'为65
	 * @return 该字母段头的位置, 没有这个段时为-1
	 */
	@Override
	public int getPositionForSection(int section) {
		// The code is turned back into a one-character title, so only one-character titles can
		// match; 66 finds "B".
		int index = mSectionTitles.indexOf(String.valueOf((char) section));
		return index == -1 ? -1 : mSectionPositions.get(index);
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		// Keeps the last header at or before the position. With headers at 0 and 3, positions 3
		// and 4 give section 1 and position 2 gives 0.
		for (int i = 0; i < mSectionPositions.size(); i++) {
			if (mSectionPositions.get(i) <= position) {
				section = i;
			}
		}
		return section;
	}
}
