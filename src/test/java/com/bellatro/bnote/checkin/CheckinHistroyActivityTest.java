/*
 * Seeds synced check-in rows for CheckinTestBase's user and reads them back through
 * CheckinHistroyActivity. checkedIn writes each row straight through the ORMLite DAO at a chosen
 * day offset and hour. The tests wait for the map markers, tap the map, switch to list mode with
 * the title's right button, and check the detail list. They also cover rows whose bizName is null
 * and a load that fails on the background thread.
 */
package com.bellatro.bnote.checkin;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.DateUtil;
import com.bellatro.bnote.util.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckinHistroyActivityTest extends CheckinTestBase {

	/**
	 * Now minus daysAgo days, at the given hour and minute 30. The seconds are kept from now, and
	 * the result is formatted with the seconds pattern that the screen parses back.
	 */
	private void checkedIn(String address, double lat, int daysAgo, int hour, String detail) throws Exception {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, -daysAgo);
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, 30);
		CheckinInfo c = new CheckinInfo();
		c.id = StringUtils.getUUID();
		c.uid = user[0];
		c.biz = biz;
		c.bizName = biz.name;
		c.address = address;
		c.latitude = lat;
		c.longitude = LNG;
		c.checkinTime = DateUtil.formatToChinaDateTime(DateUtil.CHINA_DATA_TIME_PATTERN_WITH_SECOND, time.getTime());
		c.detail = detail;
		// Stored as already synced, in state 'S'.
		c.syncState = 'S';
		OpenHelperManager.getHelper(app, com.bellatro.bnote.db.DatabaseHelper.class).getCheckinDao().create(c);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void lastMonthsCheckInsByPlace() throws Exception {
		// Two rows share PLACE, one is at NEARBY moved 0.2 degrees north, and one is 40 days old.
		// List mode below shows two places: the two PLACE rows collapse into one and the old row
		// is left out.
		checkedIn(PLACE, LAT, 2, 9, "第一次拜访");
		checkedIn(PLACE, LAT, 1, 15, "签合同");
		checkedIn(NEARBY, LAT + 0.2, 3, 10, "送样品");
		checkedIn(NEARBY, LAT + 0.2, 40, 10, "一个多月前");
		CheckinHistroyActivity a = Robolectric.buildActivity(CheckinHistroyActivity.class).setup().get();
		fix(LAT, LNG);
		// The camera check waits for the fix to have centred the map on LAT.
		TestSupport.waitFor(() -> a.mAmap.getMapScreenMarkers().size() == 3 && a.mAmap.getCameraPosition().target.latitude == LAT);

		View map = a.findViewById(R.id.amapView);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the map's centre, where PLACE sits once the camera is on the fix.
		// The tap opens PLACE's two check-ins.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.checkin_history_detail_container).getVisibility());
		ListView detail = a.findViewById(R.id.checkin_history_detail);
		assertEquals(2, detail.getAdapter().getCount());
		// The row from 2 days ago at 09:30 comes first, so the detail runs oldest first.
		View first = detail.getAdapter().getView(0, null, detail);
		assertEquals("第一次拜访", text(first, R.id.checkin_detail_content));
		assertEquals("09:30", text(first, R.id.checkin_detail_time));
		assertEquals(true, text(first, R.id.checkin_detail_date).endsWith("日"));

		// The right button toggles to list mode, and its label changes to the map label.
		a.findViewById(R.id.right_button).performClick();
		assertEquals("地图", ((TextView) a.findViewById(R.id.right_button)).getText().toString());
		ListView list = a.findViewById(R.id.checkin_list_mode);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// The order of the two places is not fixed, so the row holding NEARBY is looked up;
		// tapping it shows its single check-in.
		int row = NEARBY.equals(((CheckinInfo) list.getAdapter().getItem(0)).address) ? 0 : 1;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		assertEquals(1, detail.getAdapter().getCount());
		assertEquals("送样品", text(detail.getAdapter().getView(0, null, detail), R.id.checkin_detail_content));
		ShadowLooper.idleMainLooper();
	}

	/** Check-ins that came down from the server carry no bizName: one place still lists once. */
	@Test
	public void syncedCheckInsWithoutBizName() throws Exception {
		checkedIn(PLACE, LAT, 2, 9, "第一次拜访");
		checkedIn(PLACE, LAT, 1, 15, "签合同");
		// Sets bizName to null on every row of this user. The place still lists once, so the
		// grouping does not depend on bizName.
		UpdateBuilder<CheckinInfo, String> noBizName = OpenHelperManager.getHelper(app, DatabaseHelper.class).getCheckinDao().updateBuilder();
		noBizName.updateColumnValue(CheckinInfo.COLUMN_BIZ_NAME, null).where().eq("uid", user[0]);
		noBizName.update();
		CheckinHistroyActivity a = Robolectric.buildActivity(CheckinHistroyActivity.class).setup().get();
		TestSupport.waitFor(() -> a.mAmap.getMapScreenMarkers().size() == 2);
		a.findViewById(R.id.right_button).performClick();
		assertEquals(1, ((ListView) a.findViewById(R.id.checkin_list_mode)).getAdapter().getCount());
	}

	/** The database fails between building the query and running it: the screen stays, with no records. */
	@Test
	public void queryFailsInTheBackground() throws Exception {
		checkedIn(PLACE, LAT, 2, 9, "第一次拜访");
		List<Runnable> background = new ArrayList<Runnable>();
		// Background AsyncTask work is queued instead of run, so the table can be dropped after
		// the screen has started its load but before that load runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		CheckinHistroyActivity a = Robolectric.buildActivity(CheckinHistroyActivity.class).setup().get();
		DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		TableUtils.dropTable(helper.getConnectionSource(), CheckinInfo.class, false);
		try {
			// Runs the first queued task against the missing table, then idles so that its result
			// reaches the screen.
			background.get(0).run();
			ShadowLooper.idleMainLooper();
		} finally {
			// The table is recreated even on failure, because the database outlives a test.
			TableUtils.createTable(helper.getConnectionSource(), CheckinInfo.class);
		}
		a.findViewById(R.id.right_button).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.checkin_no_record).getVisibility());
	}
}
