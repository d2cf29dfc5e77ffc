/*
 * Shows the current user's check-ins from the last month as markers on a map, with a list mode and
 * a slide-up panel of details for each location. onCreate sets up the map and views, then
 * loadCheckins queries the local database off the UI thread. callAfterLoading adds one marker per
 * check-in, groups check-ins into mLatngCheckinMap by exact coordinates and fills the list
 * adapter. A marker tap or a list-row tap looks its coordinates up in that map and shows the group
 * in the bottom panel through CheckinDetailAdapter. A map tap or a downward drag on the list hides
 * the panel, and the right title button swaps between map and list.
 */
package com.bellatro.bnote.checkin;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.R;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.Header;

/**
 * 历史签到记录
 */
public class CheckinHistroyActivity extends MapBaseActivity implements AMap.OnMarkerClickListener, AMap.OnMapClickListener {
	private ListView mCheckinListViewMode;//列表显示
	private TextView mCheckinNoneRecord;//没有任何签到时显示
	private ListView mCheckinDetailList;//每处签到详情
	private List<CheckinInfo> mCheckinInfos;
	private HashMap<LatLng, TreeSet<CheckinInfo>> mLatngCheckinMap;//一个地点签到存在多次签到记录(此处使用TreeSet保证签到时间顺序),
	private RelativeLayout mCheckinDetailContainer;
	private ActivityHelper activityHelper;
	/**
	 * Number of rows loaded. It stays 0 until loading finishes, and doRightButtonClick reads it to
	 * choose between the list and the empty-record text.
	 */
	private int mCheckinfoSize;
	private LatLng mCurtLatLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_histroy);
		
		View rootView = getWindow().getDecorView();
		setTitle(rootView, R.string.report_checkin_histroy);
		setLeftButton(rootView, R.string.back_button, true);
		setRightButton(rootView, R.string.checkin_histroy_list_mode);
		
		mAmapView = (MapView) findViewById(R.id.amapView);
		mAmapView.onCreate(savedInstanceState);
		
		activityHelper = getHelper();
		// Created before init(), because init starts the load whose results are put into this map.
		mLatngCheckinMap = new HashMap<LatLng, TreeSet<CheckinInfo>>();
		init();
	}
	
	private void init() {
		//初始化地图
		initMap();
		
		mCheckinNoneRecord = (TextView) findViewById(R.id.checkin_no_record);
		mCheckinListViewMode = (ListView) findViewById(R.id.checkin_list_mode);
		mCheckinDetailList = (ListView) findViewById(R.id.checkin_history_detail);
		mCheckinDetailContainer = (RelativeLayout) findViewById(R.id.checkin_history_detail_container);
		
		//事件监听
		mCheckinListViewMode.setOnItemClickListener(mItemClick);
		mCheckinListViewMode.setOnTouchListener(mListTouch);
		
		// Loading is started last, after the list views and their listeners exist, because its
		// callback fills mCheckinListViewMode.
		loadCheckins();
	}

	/**
	 * 加载签到信息
	 */
	private void loadCheckins() {
		new AsyncTask<Void, Void, Void>() {
			// Built in onPreExecute on the UI thread and read in doInBackground. It stays null if
			// building fails, and the task is then cancelled.
			private QueryBuilder<CheckinInfo, String> queryBuilder = null;
			
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					Calendar curtCalendar = Calendar.getInstance();
					// The window runs from one month before now up to now. Both ends are formatted
					// with the pattern the comparator below also uses to parse checkinTime.
					curtCalendar.add(Calendar.MONTH, -1);
					String beforeDateTime = DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND, curtCalendar.getTime());
					String curtDateTime = DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND, new Date());
					
					Dao<CheckinInfo, String> checkinDao = getDbHelper().getCheckinDao();
					queryBuilder = checkinDao.queryBuilder();
					// Only rows of the logged-in account inside that window are selected, with the
					// highest id first.
					queryBuilder.where().eq("uid", mAccount.getUid()).and().between("checkinTime", beforeDateTime, curtDateTime);
					queryBuilder.orderBy("id", false);
					
					// The dialog is shown only when the table holds at least one row of any user
					// or date, so an empty table loads without it.
					if (checkinDao.countOf() > 0) {
						activityHelper.showSimpleLoadDialog();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					// Without its query the task has nothing to run: cancelled, it calls neither
					// doInBackground nor onPostExecute.
					cancel(false);
				} 
			};
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				//加载完成后调用
				// mCheckinInfos is still null when the query failed, and nothing is shown then.
				if (mCheckinInfos != null) {
					callAfterLoading();
				}
				// Dismissed on every completed run, whether or not the dialog was shown.
				activityHelper.dismissSimpleLoadDialog();
			};
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					LogUtil.d(TAG, queryBuilder.prepareStatementString());
					// Runs on a worker thread. On SQLException, mCheckinInfos keeps its previous
					// value, which is null on the first load.
					mCheckinInfos = queryBuilder.query();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * 加载数据库成功后调用
	 */
	private void callAfterLoading() {
		// Stored for doRightButtonClick, which chooses between the list and the empty-record text
		// from it.
		mCheckinfoSize = mCheckinInfos.size();
		
		List<CheckinInfo> listModeInfos = new ArrayList<CheckinInfo>();//列表模式需要显示数据
		for (CheckinInfo checkin : mCheckinInfos) {
			MarkerOptions mOpt = markerOptionFactroy(checkin); 
			// Every check-in gets its own marker, so several markers can sit on one point, and a
			// tap on any of them finds the same group.
			mAmap.addMarker(mOpt);
			
			//针对一个地点点的签到(Marker)合并添加,可能一个地点有多个签到记录
			LatLng latLng = mOpt.getPosition();
			TreeSet<CheckinInfo> checkinSet;
			if (mLatngCheckinMap.containsKey(latLng)) {
				checkinSet = mLatngCheckinMap.get(latLng);
			}else{
				//如果一个地点多次签到,即有多个签到记录,需要按照时间先后排序
				checkinSet = new TreeSet<CheckinInfo>(new Comparator<CheckinInfo>() {
					@Override
					public int compare(CheckinInfo lhs, CheckinInfo rhs) {
						String pattern = DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND;
						long lhsTime = DateUtil.parseToChinaDate(pattern, lhs.checkinTime);
						long rhsTime = DateUtil.parseToChinaDate(pattern, rhs.checkinTime);
						return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
					}
				});
			}
			checkinSet.add(checkin);
			// Putting an existing set back changes nothing; only new sets need the put.
			mLatngCheckinMap.put(latLng, checkinSet);
			// contains relies on CheckinInfo equality, so a row equal to one already added is
			// listed once. The list keeps the query's id-descending order.
			if (!listModeInfos.contains(checkin)) {
				listModeInfos.add(checkin);
			}
		}
		
		// With no rows the list gets no adapter, and doRightButtonClick then shows
		// mCheckinNoneRecord instead.
		if (mCheckinfoSize > 0) {
			CheckinListModeAdapter listModeAdapter = new CheckinListModeAdapter(this, listModeInfos);
			mCheckinListViewMode.setAdapter(listModeAdapter);
		}

	}

	/**
	 * 构造 markerOption
	 * @param checkInfo
	 * @return
	 */
	private MarkerOptions markerOptionFactroy(CheckinInfo checkInfo) {
		LatLng latLng = new LatLng(checkInfo.latitude, checkInfo.longitude);
		MarkerOptions markerOption = new MarkerOptions();
		// Anchoring at the icon's centre places the icon centred on the check-in coordinates.
		markerOption.anchor(0.5f, 0.5f);
		markerOption.position(latLng);
		markerOption.title(checkInfo.address);
		markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_l));
		markerOption.perspective(true);
		// 设置Marker不可拖动
		markerOption.draggable(false);
		markerOption.period(50);
		markerOption.setFlat(false);
		return markerOption;
	} 
	
	/**
	 * list item 监听
	 */
	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's CheckinInfo comes from the tag that CheckinListModeAdapter.getView sets
			// under tag_checkin_data, not from the position.
			CheckinInfo checkinInfo = (CheckinInfo)view.getTag(R.id.tag_checkin_data);
			
			//与点Marker流程相似
			LatLng latLng = new LatLng(checkinInfo.latitude, checkinInfo.longitude);
			showCheckinDetail(latLng);
		}
	};
	
	private View.OnTouchListener mListTouch = new View.OnTouchListener() {
		// Y of the last ACTION_DOWN, kept across the events of one gesture.
		float mMotionY;
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float motionY = event.getY();
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				mMotionY = motionY;
				break;
			case MotionEvent.ACTION_MOVE:
				// Any downward finger movement since the press, for example from y=100 to y=101,
				// hides the detail panel; an upward scroll leaves it open.
				if (motionY-mMotionY > 0) {
					hiddenCheckinDetail();
				}
				break;
			}
			// Returning false leaves the event to the ListView, so scrolling and row clicks keep
			// working.
			return false;
		}
	};
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// 只有当Amap非空时，点击点才会有效
		if (mAmap != null) { 
			LatLng latLng = marker.getPosition();
			showCheckinDetail(latLng);
		}
		// Returning true marks the click as handled by this listener, even when mAmap is null.
		return true;
	}

	/**
	 * 相同签到地点详情
	 * @param latLng
	 */
	private void showCheckinDetail(LatLng latLng) {
		//判断点击点是否与当前点相同
		showViewFromBottom(mCheckinDetailContainer);
		// The detail adapter is replaced only when the tapped point differs from mCurtLatLng.
		if (!latLng.equals(mCurtLatLng)) {
			TreeSet<CheckinInfo> checkinSet = mLatngCheckinMap.get(latLng);
			CheckinDetailAdapter detailAdapter = new CheckinDetailAdapter(this, checkinSet);
			mCheckinDetailList.setAdapter(detailAdapter);
		}
	}

	private void showViewFromBottom(View view) {
		// Only a hidden panel is made visible and animated, so repeated taps don't replay the
		// slide-in.
		if(view.getVisibility() == View.GONE){
			view.setVisibility(View.VISIBLE);
			Animation bottomInAnm = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);
			view.startAnimation(bottomInAnm);
		}
	}

	@Override
	protected void setUpMap() {
		super.setUpMap();
		UiSettings uiSettings = mAmap.getUiSettings();
		uiSettings.setCompassEnabled(true);//指南针
		uiSettings.setZoomControlsEnabled(false);//不显示缩放按钮
		uiSettings.setScaleControlsEnabled(true);//比例尺控制
		uiSettings.setLogoPosition(2);
		//地图监听
		mAmap.setOnMarkerClickListener(this);
		mAmap.setOnMapClickListener(this);// 地图点击监听
	}
	
	@Override
	protected void doLeftButtonClick(View v) {
		finishWithSlide();
	}

	@Override
	protected void doRightButtonClick(View v) {
		Button btn = (Button)v; 
		View view;
		// Before loading finishes, mCheckinfoSize is 0, so the button toggles the empty-record
		// text even if rows are still on the way.
		if (mCheckinfoSize>0) {
			view = mCheckinListViewMode;
		}else{
			view = mCheckinNoneRecord;
		}
		
		// isVisible is true when the view was hidden and is being shown now. Example: on the first
		// tap of a screen with check-ins, the list is GONE, so it becomes VISIBLE and slides in
		// from the right, the map is hidden and the button shows the map-mode label.
		boolean isVisible = view.getVisibility() == View.GONE;
		view.setVisibility(isVisible ? View.VISIBLE:View.GONE);
		
		//列表添加动画
		if (view instanceof ListView) {
			Animation anim;
			if (isVisible) {
				anim = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
			}else {
				anim = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
			}
			
			// The same animation is applied to the ListView's children through the layout
			// animation, in normal order, and to the view itself.
			LayoutAnimationController controller = new LayoutAnimationController(anim);
		    controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		    ((ViewGroup) view).setLayoutAnimation(controller);
		    view.setAnimation(anim);
		}
		
		// The map takes the opposite visibility of the view toggled above.
		mAmapView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		Resources r = getResources();
		btn.setText(isVisible ? r.getString(R.string.checkin_histroy_map_mode) : r.getString(R.string.checkin_histroy_list_mode));
	}
	
	@Override
	public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers,
			HttpResponseBaseInfo responseContent) {

	}

	@Override
	public void onMapClick(LatLng arg0) {
		hiddenCheckinDetail();
	}

	/**
	 * 隐藏底部详情
	 */
	private void hiddenCheckinDetail() {
		// Only a visible panel is hidden and animated, so map taps and list drags while it is
		// closed do nothing.
		if (mCheckinDetailContainer.getVisibility() == View.VISIBLE) {
			mCheckinDetailContainer.setVisibility(View.GONE);
			Animation bottomOutAnm = AnimationUtils.loadAnimation(this, R.anim.out_from_bottom);
			mCheckinDetailContainer.startAnimation(bottomOutAnm);
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// The camera moves only while mListener is set and a location has arrived.
		if (mListener != null && aLocation != null) {
			// Centres the camera on the reported position at zoom 10, with no tilt and no bearing.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(
					aLocation.getLatitude(), aLocation.getLongitude()), 10, 0, 0));
			mAmap.moveCamera(cameraUpdate);

			// 历史点,不显示自己的位置
			mAmap.setMyLocationEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {

	}
}
