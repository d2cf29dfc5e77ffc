/*
 * Shows a searchable list of the name cards the caller passes in, and lets the user open a
 * matching card for editing or view its image. Typing in the input and pressing the search button
 * both filter mNameCardOriginalDatas into mNameCardSearchCacheDatas and refill the adapter from
 * that cache. The list stays empty until the first search. Results from the edit and image screens
 * come back through onActivityResult. There the card is found by id in the original list, and the
 * original list, the cache, the adapter and the local database are updated as needed.
 */
package com.bellatro.bnote.namecard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.util.PhotoPathUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 搜索名片数据
 *
 */
public class NameCardSearchListActivity extends BaseHttpActivity{
	
	/** 请求打开单张名片进行编辑操作 */
	public static final int REQUEST_OPEN_CONTACTS_EDIT = 98;
	/** 查看单张名片大图 */
	public static final int REQUEST_VIEW_CARD_IMAGE = 99;
	
	private View mRootView;
	private EditText mSearchInput;
	private TextView mEmptyView;
	private ListView mListView;
	private Button mSearchButton;

	/**
	 * Holds only the current search results, never the full list, so clearing and refilling it is
	 * how every search redraws the screen.
	 */
	private NameCardAdapter mAdapter;
	private InputMethodManager mInputMethodManager;
	/**
	 * Every card handed over by the caller; onCreate replaces this initial empty list with the
	 * "nameCards" extra, and all searches and id lookups run against it.
	 */
	private ArrayList<NameCard> mNameCardOriginalDatas = new ArrayList<NameCard>();
	/**
	 * Matches of the latest search; rebuilt from scratch on each search and kept in step with
	 * deletions so the adapter can be refilled from it.
	 */
	private ArrayList<NameCard> mNameCardSearchCacheDatas = new ArrayList<NameCard>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.namecards_search);
		super.onCreate(savedInstanceState);
		// The decor view serves as the root that setTitle and setLeftButton search for the title
		// bar views.
		mRootView = getWindow().getDecorView();
		mSearchInput = (EditText) findViewById(R.id.input_search);
		mEmptyView = (TextView) findViewById(R.id.empty_no_data);
		mListView = (ListView) findViewById(R.id.list);
		mSearchButton = (Button) findViewById(R.id.search_button);
		mSearchButton.setOnClickListener(mSearchListener);
		
		Intent intent = getIntent();
		mNameCardOriginalDatas = (ArrayList<NameCard>) intent.getSerializableExtra("nameCards");
		ArrayList<String> customerCardIdList = intent.getStringArrayListExtra("customerCardIdList");
		mAdapter = new NameCardAdapter(this,mListView,customerCardIdList);
		// Lets each row's image open the full image viewer through
		// mViewNameCardImageOnClickListener.
		mAdapter.mViewCardImageOnClickListener = mViewNameCardImageOnClickListener;
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOpenEditScanNameCardOnItemClickListener);
		
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		super.setTitle(mRootView, R.string.text_search_name_cards);
        super.setLeftButton(mRootView, R.string.back_button);
        
        mSearchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done key only hides the keyboard, because filtering already happens as the user
        // types; returning true marks the action as handled.
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	//点击完成键时隐藏输入法
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (mInputMethodManager.isActive()){
				    mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				return true;
			}
		});
        //搜索输入框监听器
        mSearchInput.addTextChangedListener(mTextSearchInputWatcher);
	}

	/** 搜索输入框监听器*/
	final TextWatcher mTextSearchInputWatcher = new TextWatcher() {
		// Refilters on every edit, but only when there are cards to search. For example, typing "
		// Li" becomes the keyword "li", and a card matches when its search word contains "li".
		// Text of only spaces trims to "", which every search word contains, so every card is
		// listed. Clearing the text leaves the list empty.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			//只有原始数据不为空才允许搜索
			if (!mNameCardOriginalDatas.isEmpty()) {
				
				// Cleared before matching so that results from the previous keystroke do not pile
				// up.
				mNameCardSearchCacheDatas.clear();
				if (s.length() > 0) {
					// The keyword is lowercased, but contains() is case sensitive, so a card
					// matches only if its search word holds the lowercase form.
					String keyword = String.valueOf(s).trim().toLowerCase();
					for (int i = 0; i < mNameCardOriginalDatas.size(); i++) {
						NameCard nameCard = mNameCardOriginalDatas.get(i);
						if (nameCard.getSearchGlobalWord().contains(keyword)) {
							//添加搜索结果到缓存
							mNameCardSearchCacheDatas.add(nameCard);
						}
					}
				}

				//刷新 UI 界面
				mAdapter.clear();
				mAdapter.addAll(mNameCardSearchCacheDatas);
				mAdapter.notifyDataSetChanged();
				
				//触发输入的关键字搜索,如果没有搜索结果,最好让用户知道发生了什么
				//如果输入的文字为空,搜索结果正常是全部,所以可以暂不主动提示用户
				if (s.length() > 0) {
					// The empty view appears only when the user typed something and nothing
					// matched; an empty input hides it even though the list is empty.
					mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
				} else {
					mEmptyView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * 查看名片图像
	 */
	private final View.OnClickListener mViewNameCardImageOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The card comes from the view's R.id.tag_bean tag, so the adapter must tag the
			// clicked view with its card.
			NameCard bean = (NameCard) v.getTag(R.id.tag_bean);
			String cardImageSrc;
			//检测本地缓存是否存在名片
			File imageFile = PhotoPathUtil.getPhotoFullName(bean.cardPic);
			// A locally stored photo is used when present; otherwise the image is requested from
			// the server URL built by httpProxy.
			if(imageFile.exists()){
				cardImageSrc = "file://" + imageFile.getAbsolutePath();
			}else{
				cardImageSrc = httpProxy.getImageUrl(bean.cardPic);
			}
			
			startActivityForResult(new Intent(NameCardSearchListActivity.this,HandlerNameCardImageActivity.class)
				.putExtra("extra_nameCardId", bean.id)
				.putExtra("extra_nameCardImageSrc", cardImageSrc),REQUEST_VIEW_CARD_IMAGE);
		}
	};
	/** 打开单张名片进行编辑操作 */
	private AdapterView.OnItemClickListener mOpenEditScanNameCardOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,long id) {
			ListView listView = (ListView) parent;
			NameCard nameCard = (NameCard) listView.getItemAtPosition(which);
			// Cards with localState -1 or without an id are not opened, since the edit result is
			// matched back by id.
			if (nameCard.localState == -1 || TextUtils.isEmpty(nameCard.id)) {
				return;
			}
			
			//正式打开编辑页面
			Intent openEditNameCardIntent = new Intent(NameCardSearchListActivity.this,
					ImproveTheScanCardProfileActivity.class);
			// The card is sent serialized; the edited copy returns as "result_NameCard" and is
			// matched to the in-memory card by id.
			openEditNameCardIntent.putExtra("extra_NameCard",nameCard);
			startActivityForResult(openEditNameCardIntent,REQUEST_OPEN_CONTACTS_EDIT);
		
		}
	};
	
	/**
	 * 搜索名片
	 */
	private final View.OnClickListener mSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//获取编辑框中输入的文本值
			String searchText = mSearchInput.getText().toString().trim();
			// Unlike the text watcher, input of only spaces trims to empty here and shows a prompt
			// instead of listing every card; this path also leaves the empty view as it is.
			if (!TextUtils.isEmpty(searchText)) {
				String keyword = String.valueOf(searchText).trim().toLowerCase();
				mNameCardSearchCacheDatas.clear();
				for (int i = 0; i < mNameCardOriginalDatas.size(); i++) {
					NameCard nameCard = mNameCardOriginalDatas.get(i);
					if (nameCard.getSearchGlobalWord().contains(keyword))
										mNameCardSearchCacheDatas.add(nameCard);
					
				}
				mAdapter.clear();
				mAdapter.addAll(mNameCardSearchCacheDatas);
				mAdapter.notifyDataSetChanged();
			
				mInputMethodManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(),0);
			}else{
				getHelper().showMessage(R.string.please_input_search_text);	
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_OPEN_CONTACTS_EDIT && resultCode == RESULT_OK){
			//删除名片业务操作如下
			boolean mIsDelete = data.getBooleanExtra("result_isDelete", false);
			if (mIsDelete) {
				//从界面上删除
				NameCard rsBean = (NameCard) data.getSerializableExtra("result_NameCard");
				Iterator<NameCard> iterator = mNameCardOriginalDatas.iterator();
				while (iterator.hasNext()) {
					NameCard nameCard = iterator.next();
					if (TextUtils.equals(nameCard.id, rsBean.id)) {
						//删除原始数据
						mNameCardOriginalDatas.remove(nameCard);
						//删除缓存
						mNameCardSearchCacheDatas.remove(nameCard);
						//刷新界面
						mAdapter.clear();
						mAdapter.addAll(mNameCardSearchCacheDatas);
						mAdapter.notifyDataSetChanged();
						//从本地数据库删除
						try {
							// A database failure is only logged; the card is already gone from the
							// screen and from memory.
							getDbHelper().getNameCardDao().delete(nameCard);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			} else {
				//更新名片资料如下
				boolean mIsSave = data.getBooleanExtra("result_saveEdit", false);
				// The refresh flags are set whether or not the edit was saved, so the card image
				// is reloaded in both cases.
				NameCard rsBean = (NameCard) data.getSerializableExtra("result_NameCard");
				Iterator<NameCard> iterator = mNameCardOriginalDatas.iterator();
				while (iterator.hasNext()) {
					NameCard nameCard = iterator.next();
					if (TextUtils.equals(nameCard.id, rsBean.id)) {
						
						if(mIsSave){
							//从内存中更新名片
							nameCard.copyProperty(rsBean);
						}
						
						//发送通知刷新名片图片
						nameCard.mExecuteRefreshCardImage = true;
						nameCard.mExecuteReloadCardImageInCache = true;
						
						//刷新当前显示数据
						mListView.invalidateViews();
						break;
					}
				}
				
				
			}
		}else if (requestCode == REQUEST_VIEW_CARD_IMAGE && resultCode == RESULT_OK) {
			
			// Only a rotated image needs a reload; the card is found by the id the viewer sends
			// back.
			if (data.getBooleanExtra("extra_hasRotated", false)) {
				String cardId = data.getStringExtra("extra_nameCardId");
				if (!TextUtils.isEmpty(cardId)) {
					Iterator<NameCard> iterator = mNameCardOriginalDatas.iterator();
					while (iterator.hasNext()) {
						NameCard nameCard = iterator.next();
						if (cardId.equals(nameCard.id)) {
							//发送通知刷新名片图片
							nameCard.mExecuteReloadCardImageInCache = true;
							nameCard.mExecuteRefreshCardImage = true;
							
							//刷新当前显示数据
							mListView.invalidateViews();
							break;
						}
					}

				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void doLeftButtonClick(View v) {
		super.doLeftButtonClick(v);
		finishWithSlide();
	}
}
