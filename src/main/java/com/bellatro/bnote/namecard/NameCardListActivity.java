/*
 * Lists the signed-in user's business cards from the local ORMLite database, re-sorts them by
 * time, name or company, and adds cards by photographing or picking a card image and uploading it
 * for recognition. loadData reads the cards and customer card ids for mUid, and simpleSortWay
 * orders mNameCardOriginalDatas, building a list with letter header rows for name or company
 * order. mAdapterUiRunnable then fills the adapter and updates the title and empty view. Editor,
 * viewer, search, camera and gallery results arrive in onActivityResult, and onHttpSuccess tells
 * server saves from deletes by their request id.
 */
package com.bellatro.bnote.namecard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.R;
import com.bellatro.bnote.base.BaseHttpActivity;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.namecard.bl.BizCardBL;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.JTHttpResponseHandler;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.service.DBService;
import com.bellatro.bnote.service.RestService;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.LogUtils;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * Title: 名片列表
 * </p>
 */
public class NameCardListActivity extends BaseHttpActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and
	 * REQUEST_OPEN_SEARCH_VIEW shares the image-viewer branch.
	 */
	public static final int REQUEST_VIEW_CARD_IMAGE = 99;
    public static final int REQUEST_OPEN_CONTACTS_EDIT = 98;
    public static final int REQUEST_OPEN_SEARCH_VIEW = 101;

    /**
     * Values of mSortWay; each one selects a comparator in simpleSortWay and a list and
     * highlighted button in mAdapterUiRunnable.
     */
    private static final int SORT_TIME = 1;
    private static final int SORT_NAME = 2;
    private static final int SORT_COMPANY = 3;

    protected static final int REQUEST_TAKE_PICTURE_BY_CAMERA = 100;
    protected static final int REQUEST_TAKE_PICTURE_BY_GALLERY = 204;

    /**
     * Passed to setWhichRequest or httpPost so onHttpSuccess can tell a card save from a card
     * delete.
     */
    private static final int HTTP_REQUEST_BIZ_CARD_ADD = 768;
    private static final int HTTP_REQUEST_BIZ_CARD_DELETE = 769;

    /**
    * 是否使用拍照
    */
    public final static String EXTRA_BOOLEAN_TAKE_PHOTO = "extra_takePhoto";

    /**
    * 默认展开的存储名片列表的缓存文件名
    */
    public static final String EXPAND_NAMECARD_LIST_CACHE_FILE_NAME = ".nameCards";

    private static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Static, so the capture target file and its Uri are shared by every instance of this
	 * activity; switchCamera or the gallery branch sets them before processScanNameCard reads the
	 * Uri.
	 */
	private static File mTakeUserPhotoFile;
	private static Uri mTakeUserPhotoUri;
    /**
     * Static count of TYPE_VIEW_ITEM rows in the adapter, recomputed on each refreshUI.
     */
    private static int mContactCount;
    /**
     * Id given to the next scanned card and used as its photo file name; set in onCreate and
     * regenerated each time a source is picked in the photo dialog.
     */
    private String bizcardTempId = "";
    /**
     * The id of the customer made from a newly scanned card, regenerated with bizcardTempId.
     */
    private String customerTempId = "";
    /**
     * True when the launching intent asked to open the camera at once; a cancelled capture then
     * closes the activity.
     */
    private boolean mIsTakePhoto;
    private boolean mIsRefresh;
    /**
     * Set only while a sort button handler runs, so a second sort request during that time is
     * ignored.
     */
    private boolean mIsSorting;
    private int mSortWay;
    private String mUid;
    private Dialog mCardPhotoSelectDialog;
    private View mRootView;
    private View mContentLayout;
    private View mEmptyLayout;
    private View mOrderTimeSort;
    private View mOrderNameSort;
    private View mOrderCompanySort;
    private PinyinSideBar mSideBar;
    private ListView mListView;
    private ViewGroup mSearchContainer;
    private NameCardAdapter mAdapter;
    private ActivityHelper mActivityHelper;
    /**
     * Card being added by the current upload; the upload callbacks and the
     * HTTP_REQUEST_BIZ_CARD_ADD success handler all write to it.
     */
    private NameCard mNameCard;
    /**
     * Card chosen in the long-click dialog; it stays set until the server delete succeeds, when
     * onHttpSuccess removes its row.
     */
    private NameCard mDeleteNameCard;
    private BizCardBL mBizcardBL;
    /**
     * Passed by reference to the adapter, so loadData clears and refills this same list instead of
     * replacing it.
     */
    private ArrayList<String> mCustomerCardIdList = new ArrayList<String>();
    private ArrayList<NameCard> mNameCardOriginalDatas = new ArrayList<NameCard>(); // 原始数据集合
    /**
     * Sorted cards with a header row inserted before each new first letter; filled only for name
     * or company order.
     */
    private ArrayList<NameCard> mTempNameCardAddSplitWordCacheDatas = new ArrayList<NameCard>(); // 存在分组后的临时缓存的数据集合

    private AdapterView.OnItemLongClickListener mCardItemOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows are NameCard objects too, so the type check below keeps them from being
            // offered for deletion.
            mDeleteNameCard = (NameCard) parent.getItemAtPosition(position);
            // Only TYPE_VIEW_ITEM rows with a non-empty id offer deletion. Other rows get no
            // dialog.
            if (mDeleteNameCard.mViewType == NameCard.TYPE_VIEW_ITEM && !TextUtils.isEmpty(mDeleteNameCard.id)) {
                new AlertDialog.Builder(NameCardListActivity.this).setTitle(R.string.operation).setItems(new String[] { getString(R.string.text_delete), getString(R.string.text_cancel) },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    deleteBizCard();
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }

            return true;
        }
    };

    private AdapterView.OnItemClickListener mOpenEditScanNameCardOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only card rows with an id open the editor; header rows and cards without an id
            // ignore the tap.
            NameCard bean = (NameCard) parent.getItemAtPosition(position);
            switch (bean.mViewType) {
            case NameCard.TYPE_VIEW_ITEM: {
                if (!TextUtils.isEmpty(bean.id)) {
                    final Intent itent = new Intent(NameCardListActivity.this, ImproveTheScanCardProfileActivity.class);
                    itent.putExtra("extra_NameCard", bean);
                    startActivityForResult(itent, REQUEST_OPEN_CONTACTS_EDIT);
                }
                break;
            }
            }
        }
    };

    final View.OnClickListener mViewNameCardImageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter puts the card on the tapped image view under R.id.tag_bean.
            final NameCard bean = (NameCard) v.getTag(R.id.tag_bean);
            String photoUriPath;
            final File photo = PhotoPathUtil.getPhotoFullName(bean.cardPic);
            if (photo.exists()) {
                photoUriPath = "file://" + photo.getAbsolutePath();
            } else {
                photoUriPath = httpProxy.getImageUrl(bean.cardPic);
            }
            startActivityForResult(new Intent(NameCardListActivity.this, HandlerNameCardImageActivity.class).putExtra("extra_nameCardImageSrc", photoUriPath).putExtra("extra_nameCardId", bean.id),
                    REQUEST_VIEW_CARD_IMAGE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.namecards);
        mActivityHelper = getHelper();
        mUid = mAccount.getUid();

        // Fresh ids are needed before switchCamera below, which names the photo file after
        // bizcardTempId.
        bizcardTempId = StringUtils.getUUID();
        customerTempId = StringUtils.getUUID();

        mBizcardBL = new BizCardBL(this);

        mRootView = getWindow().getDecorView();
        mListView = (ListView) findViewById(R.id.list);
        mSideBar = (PinyinSideBar) findViewById(R.id.side_bar);
        mSearchContainer = (ViewGroup) findViewById(R.id.search_layout);

        mOrderTimeSort = findViewById(R.id.btnSortByTime);
        mOrderNameSort = findViewById(R.id.btnSortByName);
        mOrderCompanySort = findViewById(R.id.btnSortByCompany);

        mOrderTimeSort.setOnClickListener(this);
        mOrderNameSort.setOnClickListener(this);
        mOrderCompanySort.setOnClickListener(this);

        // 默认以时间排序
        mSortWay = SORT_TIME;

        mSideBar.setVisibility(View.GONE);

        // The adapter receives mCustomerCardIdList here and keeps that reference for later
        // refreshes.
        mAdapter = new NameCardAdapter(NameCardListActivity.this, getListView(), mCustomerCardIdList);
        mListView.setBackgroundColor(Color.WHITE);
        mAdapter.mViewCardImageOnClickListener = mViewNameCardImageOnClickListener;

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOpenEditScanNameCardOnItemClickListener);
        mListView.setOnItemLongClickListener(mCardItemOnItemLongClickListener);

        super.setTitle(mRootView, R.string.text_business_card_holder);
        super.setLeftButton(mRootView, R.string.back_button, true);
        super.setRightButton(mRootView, R.string.scan_namecard_button);
        mSearchContainer.setOnClickListener(this);

        mSideBar.setOnTouchingLetterChangedListener(new PinyinSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // findPosition gives an adapter position; the ListView header count is added
                // because setSelection counts header views as well.
                getListView().setSelection(mAdapter.findPosition(s) + getListView().getHeaderViewsCount());
            }
        });
        mIsTakePhoto = getIntent().getBooleanExtra(EXTRA_BOOLEAN_TAKE_PHOTO, false);

        // Launching with EXTRA_BOOLEAN_TAKE_PHOTO goes straight to the camera; the views below are
        // still found and data still loads behind it.
        if (mIsTakePhoto) {
            switchCamera();
        }
        mContentLayout = findViewById(R.id.content_layout);
        mEmptyLayout = findViewById(R.id.empty_layout);
        final ImageView imgNewNameCard = (ImageView) findViewById(R.id.imgNewNameCard);
        imgNewNameCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRightButtonClick(v);
            }
        });
        loadData();
    }

    private ListView getListView() {
		return mListView;
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The photo dialog is created lazily and may never exist; dismissing it keeps it from
        // outliving the activity window.
        if (mCardPhotoSelectDialog != null) {
            mCardPhotoSelectDialog.dismiss();
        }
    }

    /**
     * Re-sorts mNameCardOriginalDatas in place for the current mSortWay; for name and company
     * order it also rebuilds the header-row list that the adapter shows. It does not touch the
     * adapter itself.
     */
    final void simpleSortWay() {
        switch (mSortWay) {
        case SORT_TIME:
            Collections.sort(mNameCardOriginalDatas, NameCardAdapter.COMPARATOR_SORT_TIME);
            break;
        case SORT_NAME: {
            Collections.sort(mNameCardOriginalDatas, NameCardAdapter.COMPARATOR_SORT_NAME);
            mTempNameCardAddSplitWordCacheDatas.clear();
            mTempNameCardAddSplitWordCacheDatas.addAll(mixUNameSplitFirstWord());
            break;
        }
        case SORT_COMPANY: {
            Collections.sort(mNameCardOriginalDatas, NameCardAdapter.COMPARATOR_SORT_COMPANY);
            mTempNameCardAddSplitWordCacheDatas.clear();
            mTempNameCardAddSplitWordCacheDatas.addAll(mixCompanySplitFirstWord());
            break;
        }
        }
    }

    public void loadData() {
        try {
            // Selects the user's cards except those marked Delete locally, newest first; the
            // resulting list replaces mNameCardOriginalDatas rather than being merged into it.
            final QueryBuilder<NameCard, String> builder = getDbHelper().getNameCardDao().queryBuilder();
            builder.where().eq("uid", mUid).and().ne("syncState", SyncState.Delete.getRemark());
            builder.orderBy("createTime", false);
            mNameCardOriginalDatas = (ArrayList<NameCard>) builder.query();
            final QueryBuilder<Customer, String> customerBuilder = getDbHelper().getCustomerDao().queryBuilder();
            // Only the nameCardId column is read, giving the ids of cards already linked to a
            // customer.
            customerBuilder.selectColumns("nameCardId");
            customerBuilder.where().eq("uid", mUid).and().ne("syncState", SyncState.Delete.getRemark());
	        final List<Customer> customers = customerBuilder.query();
            mCustomerCardIdList.clear();
            for (Customer customer : customers) {
                mCustomerCardIdList.add(customer.nameCardId);
            }
            // The return values are discarded; both pinyin getters run once per card before the
            // sort and grouping below, which call the same getters.
            for (NameCard card : mNameCardOriginalDatas) {
                card.getCompanyPinyinFirstWord();
                card.getUNamePinyinFirstWord();

            }
            simpleSortWay();
            // loadData is also called from network callbacks, so the adapter update goes through
            // runOnUiThread, which runs at once when already on the UI thread.
            runOnUiThread(mAdapterUiRunnable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void refreshUI() {
        // Header rows are excluded from the count; for example, three cards under two letter
        // headers give a title ending in "(3)". With zero cards the empty layout shows and the
        // title has no count.
        mContactCount = mAdapter.getCount(NameCard.TYPE_VIEW_ITEM);
        boolean showEmpty = true;
        String title = getString(R.string.text_business_card_holder);
        if (mContactCount > 0) {
            title += "(" + mContactCount + ")";

            // 显示列表
            showEmpty = false;
        }
        mEmptyLayout.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        mContentLayout.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        setTitle(mRootView, title);
    }

    /**
     * Rebuilds the adapter contents from the list matching mSortWay, highlights that sort button
     * and shows the letter side bar only for name and company order, where calcFastPositionFinder
     * prepares its lookup. Must run on the UI thread.
     */
    private final Runnable mAdapterUiRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter is cleared here only when mIsRefresh is set; addAll below appends to
            // whatever the adapter already holds.
            if (mIsRefresh) {
                mAdapter.clear();
            }

            mOrderTimeSort.setBackgroundResource(R.drawable.top_nav_button_nor);
            mOrderNameSort.setBackgroundResource(R.drawable.top_nav_button_nor);
            mOrderCompanySort.setBackgroundResource(R.drawable.top_nav_button_nor);
            switch (mSortWay) {
            case SORT_TIME:
                mAdapter.addAll(mNameCardOriginalDatas);
                mOrderTimeSort.setBackgroundResource(R.drawable.top_nav_button_sel);
                mSideBar.setVisibility(View.GONE);
                break;
            case SORT_NAME:
                mAdapter.addAll(mTempNameCardAddSplitWordCacheDatas);
                mOrderNameSort.setBackgroundResource(R.drawable.top_nav_button_sel);
                mSideBar.setVisibility(View.VISIBLE);
                mAdapter.calcFastPositionFinder();
                break;
            case SORT_COMPANY:
                mAdapter.addAll(mTempNameCardAddSplitWordCacheDatas);
                mOrderCompanySort.setBackgroundResource(R.drawable.top_nav_button_sel);
                mSideBar.setVisibility(View.VISIBLE);
                mAdapter.calcFastPositionFinder();
                break;
            }
            mAdapter.notifyDataSetChanged();
            refreshUI();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_OPEN_CONTACTS_EDIT: { // 修改名片
                if (resultCode == RESULT_OK) {
                    final String isDeleteResultFlag = "result_isDelete";
                    final String nameCardResultFlag = "result_NameCard";
                    final String saveEditResultFlag = "result_saveEdit";
                    final boolean mIsDelete = data.getBooleanExtra(isDeleteResultFlag, false);
                    // A card deleted in the editor is removed from the local list by id, and the
                    // list is re-sorted and shown again; the loop stops right after the removal.
                    if (mIsDelete) {
                        final NameCard bean = (NameCard) data.getSerializableExtra(nameCardResultFlag);
                        for (NameCard i : mNameCardOriginalDatas) {
                            if (i.id.equals(bean.id)) {
                                mNameCardOriginalDatas.remove(i);
                                simpleSortWay();
                                mAdapterUiRunnable.run();
                                break;
                            }
                        }
                    } else {
                        final boolean mIsSave = data.getBooleanExtra(saveEditResultFlag, false);
                        final NameCard bean = (NameCard) data.getSerializableExtra(nameCardResultFlag);
                        for (NameCard card : mNameCardOriginalDatas) {
                            if (TextUtils.equals(card.id, bean.id)) {
                                // Edits are copied into the listed card only when the editor
                                // reports a save, but its image is refreshed in either case.
                                if (mIsSave) {
                                    card.copyProperty(bean);
                                }
                                card.mExecuteRefreshCardImage = true;
                                card.mExecuteReloadCardImageInCache = true;
                                getListView().invalidateViews();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case REQUEST_OPEN_SEARCH_VIEW:
            // The image viewer reports a rotation, and the matching card is flagged so its
            // thumbnail is reloaded. A search screen that closes without RESULT_OK instead
            // triggers a full reload from the database.
            case REQUEST_VIEW_CARD_IMAGE: { // 查看（旋转）名片
                if (resultCode == RESULT_OK) {
                    if (data.getBooleanExtra("extra_hasRotated", false)) {
                        final String id = data.getStringExtra("extra_nameCardId");
                        if (!TextUtils.isEmpty(id)) {
                            for (NameCard i : mNameCardOriginalDatas) {
                                if (id.equals(i.id)) {
                                    i.mExecuteRefreshCardImage = true;
                                    i.mExecuteReloadCardImageInCache = true;
                                    getListView().invalidateViews();
                                    break;
                                }
                            }
                        }
                    }
                } else if (requestCode == REQUEST_OPEN_SEARCH_VIEW) {
                    loadData();
                }
                break;
            }
            case REQUEST_TAKE_PICTURE_BY_CAMERA: { // 拍照
                if (resultCode == RESULT_OK) {
                    // The camera writes to the file given in EXTRA_OUTPUT, so success is judged by
                    // the file existing rather than by the returned intent.
                    if (mTakeUserPhotoFile != null) {
                        if (mTakeUserPhotoFile.exists()) {
                            processScanNameCard();
                        } else {
                            mActivityHelper.showMessage(R.string.error_system_camera_take_photo_no_saved);
                        }
                    }
                } else if (requestCode == REQUEST_TAKE_PICTURE_BY_CAMERA) {
                    // When opened straight into the camera, cancelling the capture closes the list
                    // as well.
                    if (mIsTakePhoto) {
                        finish();
                    }
                }
                break;
            }
            case REQUEST_TAKE_PICTURE_BY_GALLERY: { // 选择图片
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();

                    // The picked image is copied into the same per-user card folder and
                    // bizcardTempId file name that the camera path uses, so processScanNameCard
                    // reads either source from mTakeUserPhotoUri.
                    final String avatarTemp = PhotoPathUtil.getPhotoSimplePath(Constants.BIZ_CARD_PATH, mUid);
                    mTakeUserPhotoFile = PhotoPathUtil.getPhotoFullName(avatarTemp, bizcardTempId, mActivityHelper);
                    mTakeUserPhotoUri = Uri.fromFile(mTakeUserPhotoFile);

                    if (uri != null) {
                        // 保存图片
                        getHelper().saveUriToFile(uri, mTakeUserPhotoFile);
                        processScanNameCard();
                    } else {
                        mActivityHelper.showMessage(R.string.error_system_gallery_select_photo_no_saved);
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 添加名片
     */
    private void processScanNameCard() {
        byte[] imageData = null;
        try {
            // Reads a scaled copy of the photo at mTakeUserPhotoUri; a read error leaves imageData
            // null and ends with a message.
            imageData = getHelper().getScaleScanCardPictureData(mTakeUserPhotoUri);
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        }
        if (imageData == null) {
            // 如果图片数据为空，提示 "无法获取图片数据"
            mActivityHelper.showMessage(R.string.text_can_not_get_image_data);
            return;
        } else {

            // A new card is created per upload, and every callback below fills in this same
            // object.
            mNameCard = new NameCard();
            RestService.doCardUpload(httpProxy, imageData, new JTHttpResponseHandler() {

                @Override
                public void onStart() {
                    // Before the response arrives, a placeholder card with the temporary ids,
                    // photo path and Add sync state is put first in the list. The list switches to
                    // time order so the new card shows at the top.
                    mNameCard.id = bizcardTempId;
                    mNameCard.uid = mUid;
                    mNameCard.customerId = customerTempId;
                    final String simplePath = PhotoPathUtil.getPhotoSimplePath(Constants.BIZ_CARD_PATH, mNameCard.uid);
                    mNameCard.cardPic = simplePath + PhotoPathUtil.getPhotoName(bizcardTempId);
                    mNameCard.syncState = SyncState.Add.getRemark();
                    mNameCard.localState = 0;
                    mSortWay = SORT_TIME;
                    mNameCardOriginalDatas.add(0, mNameCard);
                    runOnUiThread(mAdapterUiRunnable);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jo = null;
                    try {
                        String response = new String(responseBody, "UTF-8");
                        jo = new JSONObject(response);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Only a Result object with a serverId other than -1 and a card object stores
                    // a recognized card. With no Result or serverId -1, the card is saved as
                    // unrecognized. onFinish still runs in every case.
                    JSONObject result = jo == null ? null : jo.optJSONObject("Result");
                    LogUtil.d(TAG, "" + result);
                    if (result != null) {
                        if (result.optInt("serverId", -1) != -1) {
                            JSONObject card = result.optJSONObject("card");
                            if (card != null) {
                                // Recognized fields overwrite the placeholder; localState 1 marks
                                // a recognized card, and the row is inserted only now.
                                NameCard bean = gson.fromJson(card.toString(), NameCard.class);
                                mNameCard.copyProperty(bean);
                                mNameCard.createTime = new Date().getTime();
                                mNameCard.updateTime = new Date().getTime();
                                mNameCard.localState = 1;
                                try {
                                    final int count = getDbHelper().getNameCardDao().create(mNameCard);
                                    if (count > 0) {
                                        // A newly saved card that is not yet a customer is flagged
                                        // and turned into a Customer record, which is broadcast on
                                        // the application bus so other screens can add it.
                                        if (!mNameCard.isCustomer) {
                                            mNameCard.isCustomer = true;
                                            Customer dbCustomer = DBService.addNameCardToCustomer(getDbHelper(), mNameCard);
                                            if (dbCustomer != null) {
                                                BusEvent.Customer_Add_Event.data = dbCustomer;
                                                BnoteApplication.bus.post(BusEvent.Customer_Add_Event);
                                            }
                                        }
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                // Reloading from the database replaces the placeholder list with
                                // the stored rows, including the card just inserted.
                                loadData();

                            }
                        } else {
                            doCantDiscernNameCard(mNameCard);
                        }
                    } else {
                        doCantDiscernNameCard(mNameCard);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    doCantDiscernNameCard(mNameCard);

                }

                @Override
                public void onFinish() {
                    setWhichRequest(HTTP_REQUEST_BIZ_CARD_ADD);
                    // Runs after success or failure, so every scanned card, recognized or not, is
                    // sent to the server; the reply lands in onHttpSuccess under
                    // HTTP_REQUEST_BIZ_CARD_ADD.
                    mBizcardBL.saveBizCard2Cloud(mNameCard, httpProxy, responesHandler, "/busCard/save");
                }
            });
        }

    }

    /**
     * 
     * @param nameCard
     *            无法识别名片时，本地保存
     */
    private void doCantDiscernNameCard(NameCard nameCard) {
        // Stores the placeholder card with localState -1 and fresh timestamps so it stays in the
        // list even without recognized data. The list is only redrawn, not reloaded.
        nameCard.createTime = new Date().getTime();
        nameCard.updateTime = new Date().getTime();
        nameCard.localState = -1;
        try {
            getDbHelper().getNameCardDao().create(nameCard);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        runOnUiThread(mAdapterUiRunnable);
    }

    private void deleteBizCard() {
        try {
            // Marked Delete in the database first, so a later loadData already hides it; the list
            // is not reloaded here.
            mDeleteNameCard.syncState = SyncState.Delete.getRemark();
            getDbHelper().getNameCardDao().update(mDeleteNameCard);
            deleteBizCardFromCloud();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 名片删除
     */
    private void deleteBizCardFromCloud() {
        // The server call sends the user id and the card id as a JSON "data" field along with the
        // account token.
        JTHttpRequestParams params = new JTHttpRequestParams();
        Map<String, String> data = new HashMap<String, String>();
        data.put("uid", mUid);
        data.put("appid", mDeleteNameCard.id);
        params.putJsonData("data", data);
        params.put("token", mAccount.getToken());
        httpPost("/busCard/delete", params, HTTP_REQUEST_BIZ_CARD_DELETE);
    }

    @Override
    public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
        super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);
        switch (whichRequest) {
            case HTTP_REQUEST_BIZ_CARD_ADD:
                try {
                    // The server accepted the card, so its local row is marked Synced; a failed
                    // save leaves it in the Add state.
                    mNameCard.syncState = SyncState.Synced.getRemark();

                    getDbHelper().getNameCardDao().update(mNameCard);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;

            case HTTP_REQUEST_BIZ_CARD_DELETE:
                try {
                    // The local row is removed only after the server confirms the delete, and the
                    // reload then drops it from the list.
                    getDbHelper().getNameCardDao().delete(mDeleteNameCard);
                    loadData();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    protected void doLeftButtonClick(View v) {
        super.doLeftButtonClick(v);
        finish();
    }

    @Override
    protected void doRightButtonClick(View v) {
        super.doRightButtonClick(v);
        // The dialog is built once and reused on later taps.
        if (mCardPhotoSelectDialog == null) {
            mCardPhotoSelectDialog = createNameCardPhotoSelectDialog();
        }
        mCardPhotoSelectDialog.show();
    }

    void switchCamera() {
        // The capture target is named after bizcardTempId, and processScanNameCard later reads it
        // back through mTakeUserPhotoUri.
        final String avatarTemp = PhotoPathUtil.getPhotoSimplePath(Constants.BIZ_CARD_PATH, mUid);
        mTakeUserPhotoFile = PhotoPathUtil.getPhotoFullName(avatarTemp, bizcardTempId, mActivityHelper);
        mTakeUserPhotoUri = Uri.fromFile(mTakeUserPhotoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakeUserPhotoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE_BY_CAMERA);
    }

    void switchGallery() {
        // Picks one image from external media storage; the chosen content Uri comes back in
        // REQUEST_TAKE_PICTURE_BY_GALLERY.
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE_BY_GALLERY);
    }

    public Dialog createNameCardPhotoSelectDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).setItems(R.array.take_picture_choose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // New ids are drawn per pick so each scan gets its own card id, customer id and
                // photo file; the list order of the dialog items decides which source opens.
                bizcardTempId = StringUtils.getUUID();
                customerTempId = StringUtils.getUUID();
                switch (which) {
                    case 0: // 相机
                        switchCamera();
                        break;
                    case 1: // 相册
                        switchGallery();
                        break;
                    default:
                        break;
                }
            }
        }).create();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSortByName: {
                sortNameWithAdapterData();
                break;
            }
            case R.id.btnSortByCompany: {
                sortCompanyWithAdapterData();
                break;
            }

            case R.id.btnSortByTime: {
                sortTimeWithAdapterData();
                break;
            }

            // The search screen gets the full card list and the customer card ids; its result is
            // handled with the image-viewer results in onActivityResult.
            case R.id.search_layout: {
                final Intent intent = new Intent(this, NameCardSearchListActivity.class);
                intent.putExtra("nameCards", mNameCardOriginalDatas);
                intent.putStringArrayListExtra("customerCardIdList", mCustomerCardIdList);
                startActivityForResult(intent, REQUEST_OPEN_SEARCH_VIEW);
                break;
            }
        }
    }

    private void sortTimeWithAdapterData() {
        // Does nothing when already sorted by time or while another sort handler runs; otherwise
        // re-sorts and refills the adapter synchronously on the UI thread.
        if (mIsSorting || mSortWay == SORT_TIME) {
            return;
        }
        mIsSorting = true;
        mSortWay = SORT_TIME;
        Collections.sort(mNameCardOriginalDatas, NameCardAdapter.COMPARATOR_SORT_TIME);
        mAdapterUiRunnable.run();
        mIsSorting = false;
    }

    /**
     * Sorts by name, then rebuilds the header-row list before the adapter is refilled, because
     * mAdapterUiRunnable shows that list for name order.
     */
    private void sortNameWithAdapterData() {
        if (mIsSorting || mSortWay == SORT_NAME) {
            return;
        }

        mIsSorting = true;
        mSortWay = SORT_NAME;
        Collections.sort(mNameCardOriginalDatas, NameCardAdapter.COMPARATOR_SORT_NAME);
        mTempNameCardAddSplitWordCacheDatas.clear();
        mTempNameCardAddSplitWordCacheDatas.addAll(mixUNameSplitFirstWord());
        mAdapterUiRunnable.run();
        mIsSorting = false;

    }

    /**
     * Same steps as the name sort, but the comparator and the header letters come from the company
     * name.
     */
    private void sortCompanyWithAdapterData() {
        if (mIsSorting || mSortWay == SORT_COMPANY) {
            return;
        }

        mIsSorting = true;
        mSortWay = SORT_COMPANY;
        Collections.sort(mNameCardOriginalDatas, NameCardAdapter.COMPARATOR_SORT_COMPANY);
        mTempNameCardAddSplitWordCacheDatas.clear();
        mTempNameCardAddSplitWordCacheDatas.addAll(mixCompanySplitFirstWord());
        mAdapterUiRunnable.run();
        mIsSorting = false;

    }

    /**
     * 分组操作
     */
    final Collection<? extends NameCard> mixUNameSplitFirstWord() {
        // Walks the sorted cards and inserts a header NameCard whenever the first letter changes.
        // For first letters A, A, B the result is header A, card, card, header B, card. A card
        // with a null letter is added without a header and does not change last_word.
        final List<NameCard> sortDatas = new ArrayList<NameCard>();
        String last_word = null;
        for (NameCard item : mNameCardOriginalDatas) {
            final String word = item.getUNamePinyinFirstWord();
            if (word != null) {
                if (!word.equals(last_word)) {
                    final NameCard splitTextbean = new NameCard(word);
                    sortDatas.add(splitTextbean);
                }
                last_word = word;
            }
            sortDatas.add(item);
        }
        return sortDatas;
    }

    final Collection<? extends NameCard> mixCompanySplitFirstWord() {
        // Mirrors mixUNameSplitFirstWord using the company first letter; it relies on
        // mNameCardOriginalDatas already being in company order, or headers for one letter repeat.
        final List<NameCard> sortDatas = new ArrayList<NameCard>();
        String last_word = null;
        for (NameCard item : mNameCardOriginalDatas) {
            final String word = item.getCompanyPinyinFirstWord();

            if (word != null) {
                if (!word.equals(last_word)) {
                    final NameCard splitTextbean = new NameCard(word);
                    sortDatas.add(splitTextbean);
                }
                last_word = word;
            }
            sortDatas.add(item);
        }
        return sortDatas;
    }
}
