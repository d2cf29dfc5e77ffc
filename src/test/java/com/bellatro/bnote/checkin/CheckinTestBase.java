/*
 * Shared setup for the check-in tests. Before each test it signs in through TestSupport, stores
 * one synced biz for that user, and makes the shadow Geocoder answer PLACE and NEARBY for a
 * lookup. fix() pushes a GPS location through the shadow LocationManager. mine() and stored() read
 * check-in rows through an activity's DAO.
 */
package com.bellatro.bnote.checkin;

import android.app.Activity;
import android.app.Application;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.services.core.GeocoderCall;
import com.bellatro.bnote.base.BaseActivity;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user with one biz; the host's Geocoder answers two places around the fix. */
public abstract class CheckinTestBase {
	/**
	 * The fix's coordinates, which are also PLACE's; NEARBY lies 0.001 degrees further north.
	 */
	static final double LAT = 39.983, LNG = 116.307;
	static final String PLACE = "北京市海淀区中关村大街27号", NEARBY = "北京市海淀区中关村大街1号";

	Application app;
	String[] user;
	Biz biz;

	@Before
	public void signInWithBiz() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// user[0] is the uid stored on every row that these tests create.
		user = TestSupport.signIn(app);
		biz = new Biz();
		biz.id = StringUtils.getUUID();
		biz.uid = user[0];
		biz.name = "中关村采购项目";
		biz.bizState = 1;
		biz.syncState = 'S';
		biz.createTime = biz.updateTime = System.currentTimeMillis();
		OpenHelperManager.getHelper(app, DatabaseHelper.class).getBizDao().create(biz);
		List<Address> places = new ArrayList<Address>();
		places.add(address(PLACE, LAT, LNG));
		places.add(address(NEARBY, LAT + 0.001, LNG));
		// The list order puts PLACE first, and the screens show PLACE as the fix's address.
		shadowOf(GeocoderCall.geocoder(app)).setFromLocation(places);
	}

	/** Sends the host's location fix, as the phone's LocationManager would. */
	void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamped with the current time so that the fix is fresh.
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	static Dao<CheckinInfo, String> checkins(Activity a) throws Exception {
		// The activity must be a BaseActivity; any other activity throws ClassCastException.
		return ((BaseActivity) a).getDbHelper().getCheckinDao();
	}

	/** This user's check-in rows (the database outlives a test). */
	List<CheckinInfo> mine(Activity a) throws Exception {
		// Filters by uid, so rows left by earlier tests are not counted.
		return checkins(a).queryForEq("uid", user[0]);
	}

	static CheckinInfo stored(Activity a, String id) {
		try {
			return checkins(a).queryForId(id);
		} catch (Exception e) {
			// Wraps the checked exception so that stored() can be called inside waitFor lambdas.
			throw new IllegalStateException(e);
		}
	}

	static Address address(String line, double lat, double lng) {
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}
}
