/*
 * Tests the Biz tab end to end. It seeds three bizs and checks their order and row contents, then
 * filters by a state through the left button's dialog. It then stars the remaining row and deletes
 * it with a long press. After each change it waits for the change to reach both the server and the
 * local database.
 */
package com.bellatro.bnote.biz;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the Biz tab lists, filters, stars and deletes the user's bizs. */
@RunWith(RobolectricTestRunner.class)
public class BizTabTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsFiltersStarsAndDeletes() throws Exception {
		MainActivity main = BizTests.startMain();
		long now = System.currentTimeMillis();
		Customer customer = BizTests.customer("张三");
		// older is updated a minute before newer, so it lists second; its remind time of 0 is
		// expected to hide the reminder icon, while newer's, an hour ahead, shows it.
		Biz older = BizTests.biz("老项目", 1, 0, now - 60000, true, customer);
		Biz newer = BizTests.biz("新项目", 3, now + 3600000, now, true);
		Biz deleted = BizTests.biz("已删除", 1, 0, now, false);
		// A row set to 'D' is expected not to be listed, so the list holds 2 rows, not 3.
		deleted.syncState = 'D';
		BizTests.db().getBizDao().update(deleted);

		View root = BizTests.tab(main, BizTests.BIZ);
		ListView list = BizTests.list(root, 2);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("新项目", text(first, R.id.tvBizName));
		assertEquals("正式报价", text(first, R.id.tvBizStateText));
		// newer is stored in state 3 and shown with number 4, one above the stored state.
		assertEquals("4", text(first, R.id.tvBizStateNumber));
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgBizReminder).getVisibility());
		assertEquals("张三", text(second, R.id.tvBizRelatedCustomers));
		assertEquals(View.INVISIBLE, second.findViewById(R.id.imgBizReminder).getVisibility());

		// filter by the state 初步反馈 (item 0 is "all")
		root.findViewById(R.id.left_button).performClick();
		// With item 0 as "all", dialog item i filters by state i - 1, so item 2 is state 1, which
		// only older has.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		list = BizTests.list(root, 1);
		assertEquals("老项目", text(list.getChildAt(0), R.id.tvBizName));

		// the star marks it important, here and at the server
		list.getChildAt(0).findViewById(R.id.imgBizImportant).performClick();
		// The star is saved asynchronously, so both the server copy and the local syncState are
		// polled.
		TestSupport.waitFor(() -> "1".equals(BizTests.serverRecord("business", older.id).get("important")));
		TestSupport.waitFor(() -> BizTests.stored(older.id).syncState == 'S');
		assertTrue(BizTests.stored(older.id).important);

		// a long press deletes it
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the context menu deletes the row.
		shadowOf(menu).clickOnItem(0);
		BizTests.list(root, 0);
		// The local row must disappear entirely, not stay marked, and the server must hold no
		// record of it.
		TestSupport.waitFor(() -> BizTests.stored(older.id) == null);
		assertNull(BizTests.serverRecord("business", older.id));
	}
}
