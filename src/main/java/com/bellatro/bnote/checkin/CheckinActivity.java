/*
 * Records a location check-in against a business chosen in a child activity, storing it locally
 * first and then posting it to the server. Location fixes drive a reverse-geocode lookup that
 * fills the address field. The user can override it by picking a nearby POI from a list or typing
 * an address, and after that location updates stop changing the address. Choosing a business
 * starts a background query of earlier check-ins for it, which may offer to reuse the old
 * location. Saving marks the row as awaiting sync and posts it; a successful response marks it
 * synced. A handler tied to the activity drives the per-second clock and the POI list refresh.
 */
package com.bellatro.bnote.checkin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.consts.UniqueCode;
import com.bellatro.bnote.net.request.JTHttpRequestParams;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.report.RelatedBizFragmentActivity;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.ShowDialogCallback;
import com.bellatro.bnote.util.StringUtils;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CheckinActivity extends MapBaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {

    /**
     * Message code sent by onPoiSearched once results are stored in mPoiItems; handleMessage then
     * rebuilds the address list from them.
     */
    private static final int REFRESH_CHECKIN_ADDRESSES_LIST = 0x0010;// 刷新搜索POI列表

    /**
     * Radius in metres of the circle around mLatLonPoint that searchPOI limits the POI search to.
     */
    private static final int POI_SEARCH_DISTANCE = 150;

    /**
     * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes since the last successful local check-in,
     * below which validateRecheckin asks for confirmation.
     */
    private static final int RECHECKIN_SAFE_TIME = 1000 * 60 * 30; // 重复签到的安全时间期。

    /**
     * Category filter passed as the type argument of every POI query, with categories separated by
     * '|'.
     */
    private static final String POI = "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|"
            + "购物服务|生活服务|医疗保健服务|体育休闲服务|"
            + "住宿服务|风景名胜|商务住宅|政府机构及社会团体|"
            + "科教文化服务|交通设施服务|金融保险服务|公司企业|"
            + "道路附属设施|地名地址信息|公共设施";

    /**
     * Runs the clock runnable and the POI refresh message on the main thread; CheckinHandler only
     * holds the activity weakly.
     */
    private Handler mHandler = new CheckinHandler(this);

    private GeocodeSearch mGeocoderSearch;

    private PoiSearch mPoiSearch;

    private PoiSearch.Query mPoiQuery;

    private LinearLayout tvCheckinAddressContainer;// 触发获取地址的文本框容器

    private TextView tvAddress;// 获取的地址信息

    private TextView tvCheckinTime;// 签到时间

    private TextView tvCheckinRelatedBiz, tvAddressInputBox;// 关联签到业务

    private LinearLayout tvCheckinRelatedBizContainer, checkinCustomizeAddressBox;// 签到业务容器

    private EditText etCheckinDetail, addressInputBox;// 签到内容,手工输入地址

    private Button checkinBtn;// 签到按钮

    private ScrollView checkinTableContainer;// 签到表单容器

    private LinearLayout checkinAddressContiner;// 签到地址列表容器

    /**
     * Null until the first location fix, and getPOIAddress does nothing while it is null. It is
     * set by location changes, by picking a list row, or by reusing an earlier check-in, and
     * checkin2Local reads it for the saved coordinates.
     */
    private LatLonPoint mLatLonPoint;// 当前经纬度

    private String mAddress;// 签到时定位的地址信息

    private ActivityHelper activityHelper;

    private Dao<CheckinInfo, String> checkinDao;

    /**
     * Reposts itself every second and is removed in onPause; onResume replaces it with a new
     * instance.
     */
    private Runnable mCheckinTimeThead;// 更新签到时间的线程

    private ListView checkinAddresses;

    /**
     * POIs from the last search whose query matched mPoiQuery; handleMessage reads them.
     */
    private ArrayList<PoiItem> mPoiItems;

    /**
     * Set only in onActivityResult, together with the label text that validate checks, so a
     * passing validate implies it is non-null.
     */
    private Biz relatedBiz;// 当前选中的业务

    /**
     * The check-in most recently saved locally; onHttpSuccess flips its sync state and writes it
     * back.
     */
    private CheckinInfo mCheckinInfo;// 签到信息

    private Dialog addressInputDialog;

    /**
     * Time of the last successful local save; while it is still 0 the offset equals the current
     * epoch time, far beyond 30 minutes, so the first check-in is never questioned.
     */
    private long checkinTime;

    /**
     * Set by setAddress and not reset anywhere in this class, so once the user picks or types an
     * address, location fixes no longer overwrite mLatLonPoint or start reverse geocoding.
     */
    private boolean isAssignAddress = false;// 是否手动指定地址

    /**
     * Empty keyword, so the POI search relies on the category filter and the search bound alone.
     */
    private String poiQueryStr = "";// POI搜索关键字

    /**
     * Filled from each location fix so the next POI search is scoped to the current city.
     */
    private String poiQueryCity = "";// POI搜索城市

    /**
     * Each row carries its point under the tag R.id.tag_checkin_address; the point and the row's
     * address text replace the current ones, and setAddress returns to the form and locks the
     * address.
     */
    private AdapterView.OnItemClickListener addressSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLatLonPoint = (LatLonPoint) view.getTag(R.id.tag_checkin_address);
            TextView addressTextView = (TextView) view.findViewById(R.id.address);
            setAddress(addressTextView.getText());
        }
    };

    /**
     * The map view must receive the saved state before init calls initMap. If the DAO cannot be
     * obtained the error is only printed and checkinDao stays null; a later save then throws
     * inside checkin2Local's try block and is reported as a failed check-in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin);
        View rootView = getWindow().getDecorView();
        setTitle(rootView, R.string.checkin);
        setLeftButton(rootView, R.string.back_button, true);
        mAmapView = (MapView) findViewById(R.id.checkinMapView);
        mAmapView.onCreate(savedInstanceState);
        activityHelper = getHelper();
        try {
            checkinDao = getDbHelper().getCheckinDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        init();
    }

    /**
     * Binds views and routes all clicks to onClick; the activity itself receives the
     * reverse-geocode results.
     */
    private void init() {
        initMap();
        checkinBtn = (Button) findViewById(R.id.checkinBtn);
        tvAddress = (TextView) findViewById(R.id.tvCheckinAddress);
        tvCheckinTime = (TextView) findViewById(R.id.tvCheckinTime);
        etCheckinDetail = (EditText) findViewById(R.id.etCheckinDetail);
        checkinAddresses = (ListView) findViewById(R.id.checkin_addresses);
        tvCheckinRelatedBiz = (TextView) findViewById(R.id.tvCheckinRelatedBiz);
        tvAddressInputBox = (TextView) findViewById(R.id.checkin_input_address_box);
        checkinTableContainer = (ScrollView) findViewById(R.id.checkin_table_container);
        checkinAddressContiner = (LinearLayout) findViewById(R.id.checkin_addresses_container);
        checkinCustomizeAddressBox = (LinearLayout) findViewById(R.id.checkin_customize_address_box);
        tvCheckinAddressContainer = (LinearLayout) findViewById(R.id.checkin_address_text_container);
        tvCheckinRelatedBizContainer = (LinearLayout) findViewById(R.id.checkin_related_biz_container);

        mGeocoderSearch = new GeocodeSearch(this);
        mGeocoderSearch.setOnGeocodeSearchListener(this);
        checkinBtn.setOnClickListener(this);
        tvCheckinAddressContainer.setOnClickListener(this);
        checkinCustomizeAddressBox.setOnClickListener(this);
        tvCheckinRelatedBizContainer.setOnClickListener(this);
        checkinAddresses.setOnItemClickListener(this.addressSelectedListener);
    }

    /**
     * Fires a synthetic back key so the header button follows the same rule as the hardware key:
     * close the address list if it is open, otherwise leave.
     */
    @Override
    protected void doLeftButtonClick(View v) {
        this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Override
    protected void setUpMap() {
        super.setUpMap();
        UiSettings uiSettings = mAmap.getUiSettings();

        uiSettings.setCompassEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_l));
        myLocationStyle.strokeWidth(0F);
        // Fully transparent ARGB for stroke and fill, so the accuracy circle is hidden and only
        // the custom icon marks the position.
        myLocationStyle.strokeColor(0x00000000);
        myLocationStyle.radiusFillColor(0x00000000);
        mAmap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的Style
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmAddress:
                this.setAddress(addressInputBox.getText().toString());
                break;
            case R.id.checkinBtn:
                this.validateRecheckin();
                break;
            case R.id.checkin_address_text_container:
                getPOIAddress();
                break;
            case R.id.checkin_related_biz_container:
                Intent checkinIntent = new Intent(this, RelatedBizFragmentActivity.class);
                startActivityForResult(checkinIntent, UniqueCode.REQUEST_CODE_RELATED_BIZ);
                break;
            case R.id.checkin_customize_address_box:
                inputAddress();
                break;
        }
    }

    /**
     * Builds the dialog lazily once and reuses it. addressInputBox is assigned only here, which is
     * why onClick can read it safely for confirmAddress.
     */
    private void inputAddress() {
        if (this.addressInputDialog == null) {
            ActivityHelper.ShowDialogParam dialogParam = new ActivityHelper.ShowDialogParam();
            dialogParam.view = this.getLayoutInflater().inflate(R.layout.dialog_input_address, null);
            dialogParam.cancelable = true;
            dialogParam.style = R.style.addressDialog;
            addressInputBox = (EditText) dialogParam.view.findViewById(R.id.inputAddress);
            Button confirmAddress = (Button) dialogParam.view.findViewById(R.id.confirmAddress);
            confirmAddress.setOnClickListener(this);
            this.addressInputDialog = this.getHelper().showDialog(dialogParam);
        }
        addressInputDialog.show();
    }

    /**
     * Switches between the address list and the form. When returning to the form it also dismisses
     * the input dialog, so confirming a typed address through setAddress closes it.
     */
    private void showAddressList(boolean state) {
        checkinAddressContiner.setVisibility(state ? View.VISIBLE : View.GONE);
        checkinTableContainer.setVisibility(state ? View.GONE : View.VISIBLE);

        if (!state && addressInputDialog != null && addressInputDialog.isShowing()) {
            addressInputDialog.dismiss();
        }
    }

    /**
     * 验证重复签到的业务.
     */
    private void validateRecheckin() {
        // Example: last save 12 minutes ago gives an offset of 720,000 ms, below 1,800,000, so
        // timeDiff = 720000 / 1000 / 60 = 12 is shown and the save runs only if the user confirms.
        long checkinTimeOffset = System.currentTimeMillis() - checkinTime;
        if (checkinTimeOffset >= RECHECKIN_SAFE_TIME) {
            checkin2Local();
        } else {
            final int timeDiff = (int) (checkinTimeOffset / 1000 / 60);
            activityHelper.showDialog(this.getString(R.string.warm_tip), this.getString(R.string.checkin_once_more, timeDiff), new ShowDialogCallback() {
                @Override
                public void callback(boolean state) {
                    if (state) {
                        checkin2Local();
                    }
                }
            });
        }
    }

    /**
     * The loading dialog opens before validation and is dismissed at the end on every path. A
     * failed validation shows only the field errors, while a save attempt always ends in a result
     * dialog whose positive button returns home.
     */
    private void checkin2Local() {
        // 验证APP本地功能
        activityHelper.showSimpleLoadDialog("签到中...");
        if (validate()) {
            ActivityHelper.ShowDialogParam dialogParam = new ActivityHelper.ShowDialogParam();
            dialogParam.hasCancle = true;// 是否显示取消按钮
            dialogParam.title = "签到失败";
            dialogParam.positiveButtonName = this.getString(R.string.back_to_home);
            dialogParam.negativeButtonName = this.getString(R.string.stay_on_this_page);;
            dialogParam.callback = new ShowDialogCallback() {
                @Override
                public void callback(boolean state) {
                    if (state) {
                        finishWithSlide();
                    }
                }
            };
            int checkID;
            try {
                mCheckinInfo = new CheckinInfo();
                mCheckinInfo.id = StringUtils.getUUID();
                mCheckinInfo.uid = this.mAccount.getUid();
                mCheckinInfo.address = this.mAddress;
                mCheckinInfo.biz = this.relatedBiz;
                // Safe to dereference because validate required the business label, which is set
                // only together with relatedBiz.
                mCheckinInfo.bizName = this.relatedBiz.name;
                mCheckinInfo.latitude = this.mLatLonPoint.getLatitude();
                mCheckinInfo.longitude = this.mLatLonPoint.getLongitude();
                // Stores the formatted text of the ticking clock, not a numeric timestamp;
                // createTime and updateTime hold the millisecond value.
                mCheckinInfo.checkinTime = this.tvCheckinTime.getText().toString();
                mCheckinInfo.createTime = mCheckinInfo.updateTime = System.currentTimeMillis();

                String detail = etCheckinDetail.getText().toString();
                if (TextUtils.isEmpty(detail)) {
                    detail = this.getResources().getString(R.string.checkin_no_detail);
                }
                mCheckinInfo.detail = detail;
                mCheckinInfo.syncState = SyncState.Add.getRemark();
                LogUtil.d(TAG, mCheckinInfo.toString());
                // ORMLite's create returns the number of rows inserted, so a value above 0 means
                // success; any exception, including a null DAO, leaves -2.
                checkID = checkinDao.create(mCheckinInfo);
            } catch (Exception e) {
                e.printStackTrace();
                checkID = -2;
            }
            if (checkID > 0) {
                dialogParam.title = "签到成功";
                dialogParam.message = this.getString(R.string.checkin_success_message, this.mCheckinInfo.address, this.mCheckinInfo.latitude,
                        this.mCheckinInfo.longitude, this.mCheckinInfo.checkinTime, this.relatedBiz.name, this.mCheckinInfo.detail);
                // The server post is asynchronous; the row stays in the Add state until
                // onHttpSuccess reports success.
                checkin2Server();
                // Only successful local saves restart the 30-minute window.
                checkinTime = System.currentTimeMillis();// 成功签到之后记录的签到时间(用签到时候的系统时间)
            } else {
                dialogParam.message = "签到失败";
            }
            activityHelper.showDialog(dialogParam);
        }
        activityHelper.dismissSimpleLoadDialog();
    }

    /**
     * 向服务器进行签到.
     */
    private void checkin2Server() {
        // Numeric fields are turned into strings by concatenation and sent as JSON under "data",
        // with the token as a separate parameter. Request id 0 is what onHttpSuccess receives
        // back.
        JTHttpRequestParams params = new JTHttpRequestParams();
        Map<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("uid", mAccount.getUid());
        jsonMap.put("appid", this.mCheckinInfo.id);
        jsonMap.put("latitude", this.mCheckinInfo.latitude + "");
        jsonMap.put("longitude", this.mCheckinInfo.longitude + "");
        jsonMap.put("address", this.mCheckinInfo.address);
        jsonMap.put("bid", this.relatedBiz.id + "");
        jsonMap.put("signtime", this.mCheckinInfo.checkinTime);
        jsonMap.put("detail", this.mCheckinInfo.detail);
        params.putJsonData("data", jsonMap);
        params.put("token", mAccount.getToken());
        httpPost("/checkIn/saveCheckIn", params, 0);
    }

    /**
     * 签到前验证签到信息
     */
    private boolean validate() {
        // Also copies the address text into mAddress, which checkin2Local saves. Only the first
        // failing field gets an error, and the address is checked before the business.
        boolean isValid = false;
        this.mAddress = tvAddress.getText().toString();
        if (TextUtils.isEmpty(this.mAddress)) {
            CharSequence error = StringUtils.getFormatedString(this, R.string.error, "地址信息不能为空");
            tvAddress.requestFocus();
            tvAddress.setError(error);
        } else {
            String relatedBiz = tvCheckinRelatedBiz.getText().toString();
            if (relatedBiz == null || TextUtils.isEmpty(relatedBiz)) {
                CharSequence error = StringUtils.getFormatedString(this, R.string.error, "签到必须关联一项业务，请选择需要关联的业务");
                tvCheckinRelatedBiz.requestFocus();
                tvCheckinRelatedBiz.setError(error);
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the previously chosen business stays in
        // place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UniqueCode.REQUEST_CODE_RELATED_BIZ:
                    // The same request code starts RelatedBizFragmentActivity in onClick.
                    relatedBiz = data.getExtras().getParcelable("checkin_result");
                    tvCheckinRelatedBiz.setText(relatedBiz.name);
                    if (tvCheckinRelatedBiz.getError() != null) {
                        tvCheckinRelatedBiz.setError(null);
                    }

                    this.queryCheckinByBizId();
                    break;
            }
        }
    }

    /**
     * The task fetches its own DAO and shows the loading dialog only when the table has rows. The
     * query selects id, coordinates and address of this user's check-ins for the chosen business.
     */
    private void queryCheckinByBizId() {
        new AsyncTask<Void, Void, Void>() {

            private Dao<CheckinInfo, String> checkinDao;

            private List<CheckinInfo> checkedInfos;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    this.checkinDao = getDbHelper().getCheckinDao();
                    if (this.checkinDao.countOf() > 0) {
                        activityHelper.showSimpleLoadDialog();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // Without its DAO the task has nothing to run: cancelled, it calls neither
                    // doInBackground nor onPostExecute.
                    cancel(false);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // checkedInfos is still null when the query failed, and nothing is offered then.
                if (this.checkedInfos != null) {
                    callAfterQuerying(this.checkedInfos);
                }
                // Dismissed unconditionally, including when onPreExecute never showed the dialog.
                activityHelper.dismissSimpleLoadDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    QueryBuilder<CheckinInfo, String> qb = checkinDao.queryBuilder();
                    qb.selectColumns("id", "latitude", "longitude", "address");
                    qb.where().eq("uid", mAccount.getUid()).and().eq("biz_id", relatedBiz.id);
                    // Newest first, so callAfterQuerying's get(0) is the most recent check-in.
                    qb.orderBy("checkinTime", false);

                    PreparedQuery<CheckinInfo> checkinQueryPreparation = qb.prepare();
                    this.checkedInfos = checkinDao.query(checkinQueryPreparation);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Collapses the results to distinct point-plus-address pairs through Address.equals. Only
     * exactly one distinct place triggers the offer; no history or several places offer nothing.
     * Example: three earlier check-ins at the same point and text give one entry, the prompt
     * appears, and accepting uses the newest row.
     */
    protected void callAfterQuerying(final List<CheckinInfo> checkedInfos) {
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (CheckinInfo checkinInfo : checkedInfos) {
            Address address = new Address();
            address.latLonPoint = new LatLonPoint(checkinInfo.latitude, checkinInfo.longitude);
            address.address = checkinInfo.address;
            // ArrayList.contains relies on Address.equals, so no hash code is involved.
            if (!addresses.contains(address)) {
                addresses.add(address);
            }
        }
        if (addresses.size() == 1) {
            activityHelper.showDialog(null, "关于该业务已经签过到，是否使用以前的签到地址?", new ShowDialogCallback() {
                @Override
                public void callback(boolean state) {
                    if (state) {
                        CheckinInfo checkin = checkedInfos.get(0);
                        mLatLonPoint = new LatLonPoint(checkin.latitude, checkin.longitude);
                        setAddress(checkin.address);
                    }
                }
            });
        }
    }

    /**
     * The runnable formats the current time to the second and reposts itself after 1000 ms until
     * onPause removes it.
     */
    private void updateCheckinTime() {
        mCheckinTimeThead = new Runnable() {

            @Override
            public void run() {
                tvCheckinTime.setText(DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND, new Date()));
                mHandler.postDelayed(this, 1000);
            }
        };

        mHandler.post(mCheckinTimeThead);
    }

    /**
     * 显示地址列表并搜索当前位置周围的地址
     */
    private void getPOIAddress() {
        // Before the first location fix there is no centre for the search, so the tap is ignored.
        if (mLatLonPoint != null) {
            showAddressList(true);
            searchPOI();
        }
    }

    /**
     * 根据经纬度搜索当前位置周围的POI信息
     */
    private void searchPOI() {
        activityHelper.showSimpleLoadDialog("正在搜索周围地址，请稍候...");
        // keyWord表示搜索字符串，
        // 第二个参数表示POI搜索类型，二者选填其一，
        // POI搜索类型共分为以下20种：汽车服务|汽车销售|
        // 汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|
        // 住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|
        // 金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施
        // cityCode表示POI搜索区域，（这里可以传空字符串，空字符串代表全国在全国范围内进行搜索）
        mPoiQuery = new PoiSearch.Query(poiQueryStr, POI, poiQueryCity);
        // Results are capped at ten per page, and the code requests only the first page.
        mPoiQuery.setPageSize(10);// 设置每页最多返回多少条poiitem
        mPoiQuery.setLimitDiscount(false);
        mPoiQuery.setLimitGroupbuy(false);
        mPoiSearch = new PoiSearch(this, mPoiQuery);
        mPoiSearch.setOnPoiSearchListener(this);
        PoiSearch.SearchBound searcheBound = new PoiSearch.SearchBound(mLatLonPoint, POI_SEARCH_DISTANCE, true); // 设置搜索区域为以当前点为圆心，半径POI_SEARCH_DISTANCE米的范围
        mPoiSearch.setBound(searcheBound);
        mPoiSearch.searchPOIAsyn();
    }

    /**
     * Forward geocoding is never requested here; the empty body only satisfies the listener
     * interface.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    /**
     * Pairs a point with its address text for the list adapter and for duplicate detection; two
     * instances are equal when both the point and the text are equal.
     */
    class Address {
        LatLonPoint latLonPoint;
        String address;

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = true;
            if (this == obj) {
                return isEqual;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            if (obj instanceof Address) {
                Address other = (Address) obj;
                if (!latLonPoint.equals(other.latLonPoint)) {
                    return false;
                }
                if (!address.equals(other.address)) {
                    return false;
                }
            }
            return isEqual;
        }
    }

    /**
     * A result code of 0 with a formatted address fills the field and enables the check-in button;
     * an empty result shows a toast, and any other code goes to dealAmapErrorCode.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        activityHelper.dismissSimpleLoadDialog();
        switch (rCode) {
            case 0:
                RegeocodeAddress regeocodeAddress = result != null ? result.getRegeocodeAddress() : null;
                String formatAddress = regeocodeAddress != null ? regeocodeAddress.getFormatAddress() : null;
                if (result != null && regeocodeAddress != null && formatAddress != null) {
                    checkinBtn.setEnabled(true);
                    tvAddress.setText(formatAddress);
                } else {
                    Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                dealAmapErrorCode(rCode);
                break;
        }
    }

    /**
     * Comparing the returned query with mPoiQuery drops responses from superseded searches. The
     * list is rebuilt through the handler, and the loading dialog is dismissed in every case.
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        switch (rCode) {
            case 0:
                if (result != null) {
                    PoiSearch.Query query = result.getQuery();
                    if (mPoiQuery.equals(query)) {
                        mPoiItems = result.getPois();
                        mHandler.sendEmptyMessage(REFRESH_CHECKIN_ADDRESSES_LIST);
                    } else {
                        Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                dealAmapErrorCode(rCode);
                break;
        }
        activityHelper.dismissSimpleLoadDialog();
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {

    }

    /**
     * Forwards the fix to the map's location layer and stores the city for the next POI search. A
     * new reverse-geocode request starts only when the point changed and the user has not fixed an
     * address, and mLatLonPoint is updated after the request is issued.
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            poiQueryCity = aLocation.getCity();
            double geoLat = aLocation.getLatitude();
            double geoLng = aLocation.getLongitude();
            LatLonPoint latLonPoint = new LatLonPoint(geoLat, geoLng);
            float bearing = mAmap.getCameraPosition().bearing;
            mAmap.setMyLocationRotateAngle(bearing);// 设置小蓝点旋转角度
            if (!isAssignAddress && latLonPoint != null && !latLonPoint.equals(mLatLonPoint)) {
                getAddress(latLonPoint);
                mLatLonPoint = latLonPoint;
            }
        }
    }

    /**
     * 发起逆地理编码请求
     */
    private void getAddress(LatLonPoint latLonPoint) {
        activityHelper.showSimpleLoadDialog("正在获取地址...");
        // Searches within 200 m of the point using the map's own coordinate system.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        mGeocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * Used by list selection, typed input and reuse of an earlier check-in. It sets the text,
     * returns to the form and locks the address against later location fixes.
     */
    private void setAddress(CharSequence address) {
        tvAddress.setText(address);
        this.showAddressList(false);

        this.isAssignAddress = true;
    }

    /**
     * Code 27 shows the HTTP error message, code 32 is ignored silently, and any other code shows
     * a generic message with the code appended.
     */
    private void dealAmapErrorCode(int rCode) {
        switch (rCode) {
            case 27:
                Toast.makeText(this, R.string.error_message_http, Toast.LENGTH_SHORT).show();
                break;
            case 32:
                break;
            default:
                Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. It reaches the activity through a
     * weak reference and drops messages once the activity has been collected.
     */
    private static class CheckinHandler extends Handler {
        private WeakReference<Activity> mActivity;

        CheckinHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null) {
                if (activity instanceof CheckinActivity) {
                    CheckinActivity _activity = (CheckinActivity) activity;
                    _activity.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Uses each POI's snippet as the address text and replaces the adapter on every search.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case REFRESH_CHECKIN_ADDRESSES_LIST:
                ArrayList<Address> addresses = new ArrayList<Address>();
                for (PoiItem item : mPoiItems) {
                    Address address = new Address();
                    address.latLonPoint = item.getLatLonPoint();
                    address.address = item.getSnippet();
                    addresses.add(address);
                }
                checkinAddresses.setAdapter(new CheckinAddressAdapter(this, addresses));
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Restarts the once-a-second clock each time the activity returns to the foreground.
        super.onResume();
        updateCheckinTime();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock so it does not keep reposting while the activity is in the background.
        mHandler.removeCallbacks(mCheckinTimeThead);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it first closes the address list, otherwise it leaves the page.
        // Other keys report unhandled without calling the superclass.
        boolean isHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.checkinAddressContiner.getVisibility() == View.VISIBLE) {
                this.showAddressList(false);
            } else {
                finishWithSlide();
            }
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * The check-in post is the one request this activity sends, so any successful response marks
     * the last saved check-in as synced and writes it back. A failed update is only printed, and
     * the row then stays in the Add state.
     */
    @Override
    public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
        super.onHttpSuccess(whichRequest, statusCode, headers, responseContent);
        if (responseContent.isSuccess()) {
            this.mCheckinInfo.syncState = SyncState.Synced.getRemark();
            try {
                this.checkinDao.update(this.mCheckinInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
}
