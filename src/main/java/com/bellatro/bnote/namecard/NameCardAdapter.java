package com.bellatro.bnote.namecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.net.request.BaseProxy;
import com.bellatro.bnote.net.request.JTHttpProxy;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.widget.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Rows have three view types: 0 is a tip image, 1 is a name card, 2 is a first-letter separator.
 * getViewTypeCount must cover every mViewType in the data.
 */
public class NameCardAdapter extends BaseAdapter {

	private HashMap<String, Integer> mFastWordPositionFinder = new HashMap<String, Integer>();

	private Context mContext;
	private LayoutInflater mInflater;
	private List<NameCard> datas = new ArrayList<NameCard>();
	private List<String> mCustomerIds;
	public View.OnClickListener mViewCardImageOnClickListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private AnimateFirstDisplayListener animateFirstListener;
	private BaseProxy proxy;

	public static final Comparator<NameCard> COMPARATOR_SORT_TIME = new Comparator<NameCard>() {
		@Override
		public int compare(NameCard lhs, NameCard rhs) {
			// Newest first. Comparing instead of subtracting keeps the long difference from
			// overflowing an int.
			return rhs.updateTime > lhs.updateTime ? 1 : rhs.updateTime < lhs.updateTime ? -1 : 0;
		}
	};

	public static final Comparator<NameCard> COMPARATOR_SORT_COMPANY = new Comparator<NameCard>() {
		@Override
		public int compare(NameCard lhs, NameCard rhs) {
			// Both company pinyin values must be non-null.
			return lhs.getCompanyPinyin().compareTo(rhs.getCompanyPinyin());
		}
	};

	public static final Comparator<NameCard> COMPARATOR_SORT_NAME = new Comparator<NameCard>() {
		@Override
		public int compare(NameCard lhs, NameCard rhs) {
			return lhs.getUNamePinyin().compareTo(rhs.getUNamePinyin());
		}
	};

	/**
	 * 按{@link NameCard#getUNamePinyin()}进行拼音字符串排序，并且在排序结果中混入表示每个拼音字符串开头第一个字符的实例对象{@link NameCard}
	 * @param collections 待排序的集合
	 * @return 混入了表示集合中每个实例对象的拼音的第一个字符的集合
	 */
	public static final Collection<? extends NameCard> mixUNameSplitFirstWord(
			Collection<? extends NameCard> collections) {
		ArrayList<NameCard> mGDatas = new ArrayList<NameCard>();

		for (NameCard i : collections) {
			if (i != null && i.mViewType == NameCard.TYPE_VIEW_ITEM) {
				mGDatas.add(i);
			}
		}

		Collections.sort(mGDatas, COMPARATOR_SORT_NAME);

		ArrayList<NameCard> mDatas = new ArrayList<NameCard>();
		String mLastWord = null;
		for (NameCard item : mGDatas) {
			String word = item.getUNamePinyinFirstWord();
			if (word != null) {
				if (!word.equals(mLastWord)) {
					NameCard splitTextbean = new NameCard(word);
					mDatas.add(splitTextbean);
				}
				mLastWord = word;
			}
			mDatas.add(item);
		}
		return mDatas;
	}

	public NameCardAdapter(Context ctx, ListView v, List<String> customerIds) {
		this.mContext = ctx;
		this.mCustomerIds = customerIds;
		this.mInflater = LayoutInflater.from(mContext);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.namecard).showImageOnFail(R.drawable.namecard)
				.showStubImage(R.drawable.namecard).build();
		animateFirstListener = new AnimateFirstDisplayListener();

		proxy = new JTHttpProxy(ctx);
	}

	/**
	 * Counts only the rows whose mViewType equals type.
	 */
	public int getCount(int type) {
		int i = 0;

		for (NameCard b : datas) {
			if (b.mViewType == type) {
				++i;
			}
		}

		return i;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public NameCard getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			switch (getItemViewType(position)) {
			// A view type outside 0 to 2 leaves convertView null and fails at setTag.
			case NameCard.TYPE_EMPTY_IMAGE_TIPS: // tip image
				convertView = mInflater.inflate(R.layout.image_tip, null);
				holder.mImageTips = (ImageView) convertView;
				break;
			case NameCard.TYPE_VIEW_ITEM: // name card
				convertView = mInflater.inflate(R.layout.item_card, null);
				holder.mCardIcon = (ImageView) convertView.findViewById(R.id.card_icon);
				holder.mTextName = (TextView) convertView.findViewById(R.id.text_name);
				holder.mTextCompany = (TextView) convertView.findViewById(R.id.text_company);
				holder.mTextJob = (TextView) convertView.findViewById(R.id.text_job);
				holder.mTextState = (TextView) convertView.findViewById(R.id.text_state);
				holder.mTextContactContainer = (ViewGroup) convertView.findViewById(R.id.text_contact_layout);
				holder.mTextContact = (TextView) convertView.findViewById(R.id.text_contact);
				holder.mArrowRight = (ImageView) convertView.findViewById(R.id.arrow_right);

				break;
			case NameCard.TYPE_VIEW_SPLIT_TEXT: // initial letter separator
				convertView = mInflater.inflate(R.layout.text_word, null);
				holder.mSplitText = (TextView) convertView.findViewById(R.id.text);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.bindData(position);

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return NameCard.TOTAL_VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).mViewType;
	}

	@Override
	public boolean isEnabled(int position) {

		int type = getItemViewType(position);
		// Separators are not clickable.
		return type == NameCard.TYPE_VIEW_ITEM || type == NameCard.TYPE_EMPTY_IMAGE_TIPS;
	}

	/**
	 * word must be a key in the map, because a missing key unboxes null and throws.
	 */
	public int findPosition(String word) {
		return mFastWordPositionFinder.get(word);
	}
	
	/**
	 * Must be rerun after the data changes, because findPosition reads only this cached map. Row 0
	 * stands for both "no separator" and the first row.
	 */
	public void calcFastPositionFinder() {
		mFastWordPositionFinder.clear();
		
		for (int i = 0; i <PinyinSideBar.WORDS.length; i++) {
			mFastWordPositionFinder.put(PinyinSideBar.WORDS[i],0);
		}
		
		for (int i = 0; i < getCount(); i++) {
			final NameCard bean = getItem(i);
			// Separator texts that are not in PinyinSideBar.WORDS are added as extra keys.
			if (bean.mViewType == NameCard.TYPE_VIEW_SPLIT_TEXT) {
				mFastWordPositionFinder.put(bean.mSplitText, i);
			}
		}

		// letters without entries take the position of the nearest preceding letter
		for (int i = 0; i <PinyinSideBar.WORDS.length; i++) {
			int position = mFastWordPositionFinder.get(PinyinSideBar.WORDS[i]);
			if (position == 0 && i > 0) {
				// Walks back to the nearest earlier letter with a nonzero position. For example,
				// if the second letter is at row 4 and the third has no entries, the third also
				// maps to 4. Letters with no such predecessor stay at 0.
				for (int j = i - 1; true; j--) {
					position = mFastWordPositionFinder.get(PinyinSideBar.WORDS[j]);
					mFastWordPositionFinder.put(PinyinSideBar.WORDS[i], position);
					if (position > 0) {
						break;
					}
					if (j == 0) {
						break;
					}
				}
			}
		}
	}
	
	class ViewHolder {
		ImageView mImageTips;
		ImageView mArrowRight;
		ImageView mCardIcon;
		TextView mTextName;
		TextView mSplitText;
		TextView mTextJob;
		TextView mTextCompany;
		TextView mTextState;
		ViewGroup mTextContactContainer;
		TextView mTextContact;

		void bindData(int position) {
			NameCard bean = getItem(position);

			switch (getItemViewType(position)) {
			case NameCard.TYPE_VIEW_ITEM:
				String cardPic = bean.cardPic;
				if (cardPic != null) {
					File photo = PhotoPathUtil.getPhotoFullName(cardPic);
					String photoUriPath;
					// A local copy of the photo is used before the server URL.
					if (photo.exists()) {
						photoUriPath = "file://" + photo.getAbsolutePath();
					} else {
						photoUriPath = proxy.getImageUrl(cardPic);
					}
					imageLoader.displayImage(photoUriPath, mCardIcon, options, animateFirstListener);
				} else {
					mCardIcon.setImageResource(R.drawable.namecard);
				}
				if (mViewCardImageOnClickListener != null) {
					// The click listener reads the bound card from this tag.
					mCardIcon.setTag(R.id.tag_bean, bean);
					mCardIcon.setOnClickListener(mViewCardImageOnClickListener);
				}

				mTextName.setText(bean.getFullName());
				mTextCompany.setText(bean.company);
				mTextJob.setText(bean.job);
				

				// Both 0 and -2 show the scanning text.
				if (bean.localState == 0) {
					mTextState.setText(R.string.text_scaning);
					mTextState.setVisibility(View.VISIBLE);
				} else if (bean.localState == 1) {
					// Once a card is a customer, the edit hint is hidden.
					if (bean.isCustomer) {
						mTextState.setVisibility(View.GONE);
					} else {
						mTextState.setText(R.string.text_ocr_complete_click_on_edit);
						mTextState.setVisibility(View.VISIBLE);
					}
				} else if (bean.localState == -1) {
					mTextState.setText(R.string.text_scan_failure);
					mTextState.setVisibility(View.VISIBLE);
				} else if (bean.localState == -2) {
					mTextState.setText(R.string.text_scaning);
					mTextState.setVisibility(View.VISIBLE);
				}

				// 已成为联系人
				if (mCustomerIds.contains(bean.id)) {
					mTextContactContainer.setVisibility(View.VISIBLE);
					mTextContact.setText(R.string.text_has_been_added_to_my_friend);
				} else {
					mTextContactContainer.setVisibility(View.GONE);
				}
				break;
			case NameCard.TYPE_VIEW_SPLIT_TEXT:
				mSplitText.setText(bean.mSplitText);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Data changes here do not refresh the list. Callers must notify the adapter themselves.
	 */
	public void clear() {
		datas.clear();
	}

	public void addAll(ArrayList<NameCard> nameCards) {
		// Replaces the data, rather than adding to it.
		datas.clear();
		datas.addAll(nameCards);
	}

	public void delete(NameCard card) {
		// Removes the first element equal to card.
		datas.remove(card);
	}

}
