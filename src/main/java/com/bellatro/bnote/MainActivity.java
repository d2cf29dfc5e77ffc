package com.bellatro.bnote;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.biz.BizFragment;
import com.bellatro.bnote.calendar.CalendarFragment;
import com.bellatro.bnote.consts.BusEvent;
import com.bellatro.bnote.customer.CustomerMainFragment;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.more.MoreFragment;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.PushNotificationInfo;
import com.bellatro.bnote.report.ReportFragment;
import com.bellatro.bnote.util.ActivityHelper;
import com.bellatro.bnote.util.SharedPreferencesUtil;
import com.bellatro.bnote.widget.TabManager;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Hosts five fragment tabs. It also serves as the callback for ReportFragment and MoreFragment and
 * receives push count events from the bus.
 */
public class MainActivity extends FragmentActivity implements ReportFragment.ReportCallback,MoreFragment.MoreCallback {
	
    TabHost mTabHost;
    TabManager mTabManager;
	private final static String REPORT = "report";
	private final static String CUSTOMER = "customer";
	private final static String BIZ = "biz";
	private final static String CALENDAR = "calendar";
	private final static String MORE = "more";
	private Bundle bizFragmentArgs = new Bundle();
	private View pushNoticeView;
	private SyncData syncService;
	private long pressedTime;
	/**
	 * -1 means the count is not loaded yet. loadDatas() replaces it with the database count, and
	 * bus events adjust it up or down.
	 */
	private long unreadMessageCount = -1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.updateOnlineConfig(this);
        
        
        // Registered here and unregistered in onDestroy(). Events that arrive before the database
        // count lands adjust the -1 placeholder.
        BnoteApplication.bus.register(this);
        // Safe to start before setContentView: onPostExecute runs on the main thread after
        // onCreate returns, by which time pushNoticeView is assigned.
        loadDatas();
        String source = getIntent().getStringExtra("source");
        
        setContentView(R.layout.main_layout);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        mTabManager.addTab(mTabHost.newTabSpec(REPORT).setIndicator(prepareTabView(this,R.drawable.tab_bar_report)),
        		ReportFragment.class, null);
        
        mTabManager.addTab(mTabHost.newTabSpec(CUSTOMER).setIndicator(prepareTabView(this,R.drawable.tab_bar_customer)),
                CustomerMainFragment.class, null);
        
        mTabManager.addTab(mTabHost.newTabSpec(BIZ).setIndicator(prepareTabView(this,R.drawable.tab_bar_biz)),
                BizFragment.class, bizFragmentArgs);
        
        mTabManager.addTab(mTabHost.newTabSpec(CALENDAR).setIndicator(prepareTabView(this,R.drawable.tab_bar_calendar)),
                CalendarFragment.class, null);
        
        View tabMoreView = prepareTabView(this,R.drawable.tab_bar_more);
        TabHost.TabSpec moreSpec = mTabHost.newTabSpec(MORE).setIndicator(tabMoreView);
        mTabManager.addTab(moreSpec,
                MoreFragment.class, null);
        
        // 添加推送消息提示
        pushNoticeView = addPushMessageNotice(tabMoreView);
        
        // A restored tab takes priority. A launch with source "push" opens More, and everything
        // else opens Report.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        } else if("push".equals(source)){
        	mTabHost.setCurrentTabByTag(MORE);
        } else { 
        	mTabHost.setCurrentTabByTag(REPORT);
        }
        
        startRemindServices();
        startSyncService();
    }
    
    private void startRemindServices() {
        Intent intent = new Intent(this,ReminderService.class);
        startService(intent);
    }

    private void startSyncService() {
    	// Reads "correct_data" from the default preferences instance, not the "profile" one used
    	// by Account.
    	boolean corrected = SharedPreferencesUtil.getInstance().getBool(this, "correct_data");
        syncService = new SyncData(this,corrected);
        syncService.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }
    
    private View prepareTabView(Context context, int resId) {
        View view = LayoutInflater.from(context).inflate(R.layout.main_nav_item, null);
        ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
        iv.setImageResource(resId);
        return view;
    }
    
    /**
     * 添加推消息提示
     */
    private View addPushMessageNotice(View target){
    	View notice = LayoutInflater.from(this).inflate(R.layout.message_notice_dot,null);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
    			params.leftMargin = 15;
    			params.topMargin = 14;
    	notice.setLayoutParams(params);
    	notice.setVisibility(View.GONE);
    	((ViewGroup)target).addView(notice);
    	return notice;
    }
    
    public void switchToBizFragment(BizState bizState) {
        // This bundle is the same object handed to the BIZ tab in onCreate. It is filled just
        // before the switch and cleared right after, so the state is only present during this
        // switch.
        bizFragmentArgs.putParcelable("bizState", bizState);
        mTabHost.setCurrentTabByTag(BIZ);
        bizFragmentArgs.clear();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new-customer chooser starts its screens on this activity: the Customer tab handles
        // their results.
        Fragment customerFragment = getSupportFragmentManager().findFragmentByTag(CUSTOMER);
        if (customerFragment != null) {
            customerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }

	@Override
	public void onBackPressed() {
		// Double-back exit. A second press within 2000 ms sends the user to the home screen and
		// finishes. Because pressedTime starts at 0, the first press always shows the toast.
		if (System.currentTimeMillis() - pressedTime >= 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			pressedTime = System.currentTimeMillis();
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	        finish();
		}
	}
	@Override
	public void newCustomer(ActivityHelper helper) {
        CustomerMainFragment fragment = new CustomerMainFragment();
        fragment.newCustomerDialogShow(this,helper);
	}
	@Override
	public void newBiz(ReportFragment f) {
		BizFragment fragment = new BizFragment();
		fragment.startBizEditActivity(f);
	}
	
	@Subscribe
	public void onEvent(BusEvent event){
		switch (event) {
		case Push_Msg_No_Event:
			// The event data is a HashMap whose Integer "status" is -1 for a message read and 1
			// for a new one. Other values only refresh the dot.
			int status = (Integer)((HashMap<?, ?>)event.data).get("status");
			if(status == -1){
				unreadMessageCount --;
				
			}else if(status == 1){
				unreadMessageCount ++;
			}
			pushNoticeView.setVisibility(unreadMessageCount > 0 ? View.VISIBLE : View.GONE);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BnoteApplication.bus.unregister(this);
	}
	
	@Override
	public int getPushMessageCount() {
		// Returns -1 until the database count has loaded.
		return (int)unreadMessageCount;
	}
	
	private void loadDatas(){
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				pushNoticeView.setVisibility(unreadMessageCount > 0 ? View.VISIBLE : View.GONE);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Dao<PushNotificationInfo, Integer> pushDao = OpenHelperManager.getHelper(MainActivity.this, DatabaseHelper.class).getPushDao();
					QueryBuilder<PushNotificationInfo, Integer> queryBuilder = pushDao.queryBuilder();
					// Counts only unviewed notifications belonging to the current account's uid.
					queryBuilder.where().eq("uid", Account.getAccount(MainActivity.this).getUid())
					.and()
					.eq("is_viewed", false);
					queryBuilder.setCountOf(true);
					PreparedQuery<PushNotificationInfo> qp = queryBuilder.prepare();
					// Written on the background thread and read on the main thread in
					// onPostExecute.
					unreadMessageCount = pushDao.countOf(qp);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					OpenHelperManager.releaseHelper();
				}
				return null;
			}
		}.execute();
	}
	
	@Override
	public Bundle getPushData() {
		// Never returns null. An empty Bundle is returned when the launch intent carried no
		// extras.
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			bundle = new Bundle();
		}
		return bundle;
	}

}
