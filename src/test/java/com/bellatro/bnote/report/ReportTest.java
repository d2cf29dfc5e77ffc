/*
 * Stores five bizs with states 0, 0, 3, 5 and 6, then checks the report tab: the total, each
 * funnel row's count and share, and the closed and lost counts. It then clicks a row and the lost
 * panel to filter the Biz tab, and clicks the shortcut buttons to check which screen or dialog
 * each opens. The helpers read a TextView's text, the name in the first row of the Biz tab's list,
 * and the class of the next activity the main screen started.
 */
package com.bellatro.bnote.report;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.biz.BizEditActivity;
import com.bellatro.bnote.biz.BizTests;
import com.bellatro.bnote.checkin.CheckinActivity;
import com.bellatro.bnote.checkin.CheckinHistroyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the report counts the bizs per state, opens the filtered Biz tab and starts the other jobs. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String onlyBizShown(MainActivity main) {
		return text(BizTests.list(BizTests.tab(main, BizTests.BIZ), 1).getChildAt(0), R.id.tvBizName);
	}

	private static String started(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void countsFunnelAndShortcuts() throws Exception {
		MainActivity main = BizTests.startMain();
		long now = System.currentTimeMillis();
		// Two bizs in state 0 and one each in states 3, 5 and 6, all stamped with the same time.
		int[] states = { 0, 0, 3, 5, 6 };
		for (int i = 0; i < states.length; i++) {
			BizTests.biz("商机" + i, states[i], 0, now, false);
		}
		BizTests.tab(main, BizTests.MORE);
		View report = BizTests.tab(main, BizTests.REPORT);

		assertEquals("商机总数：5", text(report, R.id.tvTotalBizCount));
		LinearLayout rows = (LinearLayout) report.findViewById(R.id.rightBizItemLayout);
		LinearLayout shares = (LinearLayout) report.findViewById(R.id.leftFunnelShapedLayout);
		assertEquals(6, rows.getChildCount());
		// The six rows hold states 0 to 5, so the state-6 biz is in no row and the shares are
		// taken over the four that are: 2 of 4 is 50% and 1 of 4 is 25%, while the total above
		// still counts all five.
		String[] counts = { "2", "0", "0", "1", "0", "1" }, percent = { "50%", "0%", "0%", "25%", "0%", "25%" };
		for (int i = 0; i < 6; i++) {
			assertEquals(counts[i], text(rows.getChildAt(i), R.id.tvBizCount));
			assertEquals(percent[i], ((TextView) shares.getChildAt(i)).getText().toString());
		}
		assertEquals("正式报价", text(rows.getChildAt(3), R.id.tvBizName));
		assertEquals("1", text(report, R.id.tvReportCloseStateCount));
		assertEquals("1", text(report, R.id.tvReportLostStateCount));

		// Row 3 is state 3, so the filtered list shows 商机2, the only biz in that state; the lost
		// panel then filters to 商机4, the state-6 biz.
		rows.getChildAt(3).performClick();
		assertEquals("商机2", onlyBizShown(main));
		BizTests.tab(main, BizTests.REPORT).findViewById(R.id.llLostState).performClick();
		assertEquals("商机4", onlyBizShown(main));

		// The report view is fetched again because the lost-state click switched to the Biz tab.
		report = BizTests.tab(main, BizTests.REPORT);
		report.findViewById(R.id.newBiz).performClick();
		assertEquals(BizEditActivity.class.getName(), started(main));
		report.findViewById(R.id.checkIn).performClick();
		assertEquals(CheckinActivity.class.getName(), started(main));
		report.findViewById(R.id.myFootmark).performClick();
		assertEquals(CheckinHistroyActivity.class.getName(), started(main));
		report.findViewById(R.id.newCustomer).performClick();
		// New customer starts no activity; it shows a choice dialog with three items.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}
}
