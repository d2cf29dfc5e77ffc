package com.bellatro.bnote.biz;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.testing.TestSupport;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the biz, report and calendar tests: a signed-in user with synced data and tabs. */
public final class BizTests {
	public static final int REPORT = 0, CUSTOMER = 1, BIZ = 2, CALENDAR = 3, MORE = 4;
	/** uid, token, phone of the user signed in by startMain. */
	public static String[] user;

	private BizTests() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static DatabaseHelper db() {
		return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
	}

	/** Signs a new user in and starts the main screen; returns once its first sync is done. */
	public static MainActivity startMain() {
		user = TestSupport.signIn(app());
		final AtomicBoolean synced = new AtomicBoolean();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				synced.set(true);
			}
		}, new IntentFilter("android.intent.action.SYNC_DATA_COMPLETE"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(synced::get);
		return main;
	}

	/**
	 * Switches the main screen to a tab and returns the view of its fragment (Robolectric's TabHost
	 * keeps no clickable tab widget, so the tab is chosen as a tap on it would).
	 */
	public static View tab(MainActivity main, int index) {
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		host.setCurrentTab(index);
		TestSupport.waitFor(() -> true);
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
		return f.getView();
	}

	/** The list of a screen once it shows count rows, laid out. */
	public static ListView list(View root, int count) {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		shadowOf(list).populateItems();
		return list;
	}

	/** A customer of the user, stored here and at the server as a sync leaves it. */
	public static Customer customer(String name) throws Exception {
		Customer c = new Customer();
		c.id = UUID.randomUUID().toString();
		c.uid = user[0];
		c.chineseName = name;
		c.syncState = SyncState.Synced.getRemark();
		c.createTime = c.updateTime = System.currentTimeMillis();
		db().getCustomerDao().create(c);
		TestSupport.call("/customer/save", "{\"uid\":\"" + user[0] + "\",\"appid\":\"" + c.id + "\",\"chname\":\""
				+ name + "\"}", user[1]);
		return c;
	}

	/**
	 * A biz of the user in the given state, stored here as a sync leaves it and, when onServer, at the
	 * server; updateTime orders the Biz tab.
	 */
	public static Biz biz(String name, int state, long remindTime, long updateTime, boolean onServer,
			Customer... customers) throws Exception {
		Biz b = new Biz();
		b.id = UUID.randomUUID().toString();
		b.uid = user[0];
		b.name = name;
		b.bizState = state;
		b.remindTime = remindTime;
		b.createTime = b.updateTime = updateTime;
		b.syncState = SyncState.Synced.getRemark();
		b.customers = java.util.Arrays.asList(customers);
		db().getBizDao().create(b);
		String cids = "";
		for (Customer c : customers) {
			CustomerBiz link = new CustomerBiz(c, b);
			link.id = UUID.randomUUID().toString();
			link.uid = user[0];
			db().getCustomerBizDao().create(link);
			cids += (cids.isEmpty() ? "" : ",") + c.id;
		}
		if (onServer) {
			TestSupport.call("/business/save", "{\"uid\":\"" + user[0] + "\",\"appid\":\"" + b.id + "\",\"bizname\":\""
					+ name + "\",\"bizstate\":\"" + (state + 1) + "\",\"important\":\"0\",\"cids\":\"" + cids
					+ "\",\"remindtime\":\"" + remindTime + "\",\"updatetime\":\"" + updateTime + "\"}", user[1]);
		}
		return b;
	}

	/** The server's copy of a record of the signed-in user, or null. */
	public static Map<String, Object> serverRecord(String kind, String appid) {
		List<Map<String, Object>> records = TestSupport.server().records(user[2], kind);
		for (Map<String, Object> r : records) {
			if (appid.equals(String.valueOf(r.get("appid")))) {
				return r;
			}
		}
		return null;
	}

	public static Biz stored(String id) {
		try {
			return db().getBizDao().queryForId(id);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
