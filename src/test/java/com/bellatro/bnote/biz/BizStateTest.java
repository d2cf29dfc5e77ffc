/*
 * Tests the More tab's state screen. It edits the name field and enable switch of the first rows,
 * saves, and checks the local BizState rows and the server's bizstate records. It also checks how
 * the Biz and Report tabs show the new names. Rows are found by position in llMainContent, and
 * server records are matched by their numeric code.
 */
package com.bellatro.bnote.biz;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.more.BizStateActivity;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the biz states are renamed, switched off and renumbered from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class BizStateTest {

	/** The state screen as the More tab opens it. */
	private static BizStateActivity open(MainActivity main) {
		BizTests.tab(main, BizTests.MORE).findViewById(R.id.llSetBizState).performClick();
		return Robolectric.buildActivity(BizStateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Row i of the first six (each followed by a cut line). */
	private static View row(BizStateActivity screen, int i) {
		// Children alternate between row and cut line, so row i is child 2*i; for example, row 2
		// is child 4.
		return ((LinearLayout) screen.findViewById(R.id.llMainContent)).getChildAt(2 * i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Map<String, Object> serverState(int code) {
		for (Map<String, Object> s : TestSupport.server().records(BizTests.user[2], "bizstate")) {
			// A record matches only when its code is an Integer equal to code.
			if (Integer.valueOf(code).equals(s.get("code"))) {
				return s;
			}
		}
		// An empty map, not null, lets the polling callers call get without a null check.
		return java.util.Collections.emptyMap();
	}

	@Test
	public void renamedAndDisabledStatesAreSavedAndShown() throws Exception {
		MainActivity main = BizTests.startMain();
		// A biz in state 0 gives the Biz tab a row that should later show the renamed first state.
		BizTests.biz("电话客户", 0, 0, System.currentTimeMillis(), true);
		View bizTab = BizTests.tab(main, BizTests.BIZ);
		// Waits for that row to be listed before the state screen opens.
		BizTests.list(bizTab, 1);

		BizStateActivity screen = open(main);
		((EditText) row(screen, 0).findViewById(R.id.tvBizStateText)).setText("电话沟通");
		// Tapping the enable image of row 1, the second state, switches it off.
		row(screen, 1).findViewById(R.id.imgBizStateEnable).performClick();
		screen.findViewById(R.id.right_button).performClick();
		assertTrue(screen.isFinishing());

		// The user's states are read by uid; after the second is switched off, the third is
		// expected to carry number 2.
		BizState second = BizTests.db().getBizStateDao().queryForEq("uid", BizTests.user[0]).get(1);
		BizState third = BizTests.db().getBizStateDao().queryForEq("uid", BizTests.user[0]).get(2);
		assertFalse(second.enable);
		assertEquals(2, third.number);
		// Server code 1 is the first state (local index 0) and code 2 the second, the same
		// one-higher numbering; isopen 0 marks the disabled one.
		TestSupport.waitFor(() -> "电话沟通".equals(serverState(1).get("name")));
		assertEquals(0, serverState(2).get("isopen"));

		bizTab = BizTests.tab(main, BizTests.BIZ);
		assertEquals("电话沟通", text(BizTests.list(bizTab, 1).getChildAt(0), R.id.tvBizStateText));
		// The report's funnel is expected to skip the disabled state: the renamed first state,
		// then the third state's name.
		View funnel = BizTests.tab(main, BizTests.REPORT).findViewById(R.id.rightBizItemLayout);
		assertEquals("电话沟通", text(((LinearLayout) funnel).getChildAt(0), R.id.tvBizName));
		assertEquals("见面拜访", text(((LinearLayout) funnel).getChildAt(1), R.id.tvBizName));
	}

	@Test
	public void anEnabledStateNeedsText() {
		BizStateActivity screen = open(BizTests.startMain());
		((EditText) row(screen, 1).findViewById(R.id.tvBizStateText)).setText("");
		screen.findViewById(R.id.right_button).performClick();
		assertEquals("状态2的名称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
