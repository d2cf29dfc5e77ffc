/*
 * Drives the biz edit screen through Robolectric, using BizTests to sign in, seed local and server
 * records and wait for syncs. Each test reaches the screen as the app does: a click is recorded as
 * the next started activity, and the screen is then built with that intent. Assertions cover
 * toasts, the finishing flag, the local database and the server's copy. openNew sets main and
 * bizTab, so a test can look back at the Biz tab's list after the edit screen finishes.
 */
package com.bellatro.bnote.biz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: a new biz and an edited one are saved here and at the server; the rules of the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class BizEditTest {
	private MainActivity main;
	private View bizTab;

	/** The edit screen as the Biz tab's new button opens it. */
	private BizEditActivity openNew() {
		main = BizTests.startMain();
		bizTab = BizTests.tab(main, BizTests.BIZ);
		bizTab.findViewById(R.id.right_button).performClick();
		// Robolectric only records the activity the new button asks for; its intent is replayed
		// here to build the edit screen.
		return start(BizEditActivity.class, shadowOf(main).getNextStartedActivity());
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Checks the recorded intent targets the expected class before building it, so a click
		// that opened another screen fails here and not later on a missing view.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Opens the reminder picker, sets it to today plus days and confirms it; days may be negative.
	 * Calendar.add rolls the month and year, so -1 on the 1st gives the last day of the previous
	 * month.
	 */
	private static void pickRemindDay(BizEditActivity edit, int days) {
		edit.findViewById(R.id.tvBizRemindTime).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.button_ok).performClick();
	}

	private static void setText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void newBizIsSavedWithItsCustomerAndShownFirst() throws Exception {
		BizEditActivity edit = openNew();
		Customer customer = BizTests.customer("李四");
		setText(edit, R.id.edtBizName, "年度采购");
		edit.findViewById(R.id.llBizStateItem).performClick();
		// Item index 2 of the state dialog; the assert below pins the label it must give, so a
		// change in the list order breaks this test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("见面拜访", ((TextView) edit.findViewById(R.id.tvBizState)).getText().toString());

		edit.findViewById(R.id.llBizCustomersItem).performClick();
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		BizRelatedCustomerActivity related = start(BizRelatedCustomerActivity.class, chooser);
		ListView list = BizTests.list(related.getWindow().getDecorView(), 2); // section header and row
		// Position and id 1 pick the customer row below the header, which selects it in the
		// chooser.
		list.performItemClick(list.getChildAt(1), 1, 1);
		related.findViewById(R.id.new_button).performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // the new-customer chooser
		related.findViewById(R.id.right_button).performClick();
		// Results are not routed between separately built activities, so the chooser's result
		// intent is handed to the edit screen by hand, under the request intent it was started
		// with.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, shadowOf(related).getResultIntent());
		assertEquals("李四", ((TextView) edit.findViewById(R.id.tvBizCustomers)).getText().toString());

		edit.findViewById(R.id.bizSwitch).performClick();
		setText(edit, R.id.edtBizMemo, "先报价");
		pickRemindDay(edit, 1);
		// A future day is accepted, so the picker closes; in remindTimeInThePastIsRefused it stays
		// open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		edit.findViewById(R.id.right_button).performClick();
		assertTrue(edit.isFinishing());

		// The finished edit leaves one row in the Biz tab, the new biz at position 0.
		ListView bizs = BizTests.list(bizTab, 1);
		assertEquals("年度采购", ((TextView) bizs.getChildAt(0).findViewById(R.id.tvBizName)).getText().toString());
		String id = ((Biz) bizs.getAdapter().getItem(0)).id;
		// The upload is not done when the screen finishes, so this polls until the stored row's
		// syncState is 'S' before the server is read.
		TestSupport.waitFor(() -> BizTests.stored(id).syncState == 'S');
		Biz stored = BizTests.stored(id);
		// The chosen item 2 is stored locally as state 2, while the server record below carries
		// "3"; numbers sent upstream are one higher, the same offset BizTests.biz applies with
		// state + 1.
		assertEquals(2, stored.bizState);
		// The bizSwitch click set important, and the pick one day ahead put remindTime in the
		// future.
		assertTrue(stored.important && stored.remindTime > System.currentTimeMillis());
		assertEquals(1, BizTests.db().getCustomerBizDao().queryForEq("biz_id", id).size());
		Map<String, Object> onServer = BizTests.serverRecord("business", id);
		assertEquals(customer.id, onServer.get("cids"));
		assertEquals("3", onServer.get("bizstate"));
		assertEquals("先报价", onServer.get("remark"));
	}

	@Test
	public void nameIsRequired() {
		BizEditActivity edit = openNew();
		// Nothing is filled in, so the name check is the first to refuse the save and the screen
		// stays open.
		edit.findViewById(R.id.right_button).performClick();
		assertEquals(edit.getString(R.string.biz_name_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void stateIsRequired() {
		BizEditActivity edit = openNew();
		setText(edit, R.id.edtBizName, "无状态");
		// With a name set but no state chosen, the state check is what refuses the save.
		edit.findViewById(R.id.right_button).performClick();
		assertEquals(edit.getString(R.string.biz_state_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void remindTimeInThePastIsRefused() {
		BizEditActivity edit = openNew();
		// A past day is refused inside the picker: it shows the toast, stays open and leaves the
		// reminder text empty.
		pickRemindDay(edit, -1);
		assertEquals("提醒时间不能小于等于当前时间", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", ((TextView) edit.findViewById(R.id.tvBizRemindTime)).getText().toString());
	}

	@Test
	public void failedSaveLeavesTheRowUnsynced() throws Exception {
		main = BizTests.startMain();
		// onServer is false, so this row exists only on the device and the server holds no record
		// for its id when the edit is saved.
		Biz local = BizTests.biz("仅在本机", 0, 0, System.currentTimeMillis(), false);
		ListView bizs = BizTests.list(BizTests.tab(main, BizTests.BIZ), 1);
		bizs.performItemClick(bizs.getChildAt(0), 0, 0);
		BizEditActivity edit = start(BizEditActivity.class, shadowOf(main).getNextStartedActivity());
		setText(edit, R.id.edtBizMemo, "改了备注");
		edit.findViewById(R.id.right_button).performClick();
		// The request's end is observed only as the private field mBiz going back to null, so the
		// field is read by reflection.
		Field current = BizEditActivity.class.getDeclaredField("mBiz");
		current.setAccessible(true);
		TestSupport.waitFor(() -> {
			try {
				return current.get(edit) == null; // the request has finished
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		Biz stored = BizTests.stored(local.id);
		// The local row keeps the new remark but is left with syncState 'U', not 'S'.
		assertEquals('U', stored.syncState);
		assertEquals("改了备注", stored.remark);
	}

	@Test
	public void customerPassedInIsLinkedOnce() throws Exception {
		main = BizTests.startMain();
		Customer customer = BizTests.customer("王五");
		// The customer comes in as the relatedCustomer extra, not through the chooser.
		Intent fromCustomer = new Intent(main, BizEditActivity.class).putExtra("relatedCustomer", (Parcelable) customer);
		BizEditActivity edit = Robolectric.buildActivity(BizEditActivity.class, fromCustomer).setup().get();
		setText(edit, R.id.edtBizName, "新单");
		edit.findViewById(R.id.llBizStateItem).performClick();
		// Item 0 is picked only so that the save passes the state check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		edit.findViewById(R.id.right_button).performClick();
		// The test never sees the id the screen gave the new biz, so it is found by its unique
		// name.
		String created = BizTests.db().getBizDao().queryForEq("name", "新单").get(0).id;

		Biz linked = BizTests.biz("旧单", 0, 0, System.currentTimeMillis(), true, customer);
		// The same intent, now with a biz that already links this customer, must show the customer
		// and must not add a second link on save.
		Intent fromList = new Intent(fromCustomer).putExtra("biz", (Parcelable) linked);
		edit = Robolectric.buildActivity(BizEditActivity.class, fromList).setup().get();
		assertEquals("王五", ((TextView) edit.findViewById(R.id.tvBizCustomers)).getText().toString());
		edit.findViewById(R.id.right_button).performClick();
		// Both bizs are checked alike: each must reach 'S' with exactly one customer link row, and
		// the server's cids must equal the one customer id.
		for (String id : new String[] { created, linked.id }) {
			TestSupport.waitFor(() -> BizTests.stored(id).syncState == 'S');
			assertEquals(1, BizTests.db().getCustomerBizDao().queryForEq("biz_id", id).size());
			assertEquals(customer.id, BizTests.serverRecord("business", id).get("cids"));
		}
	}

	@Test
	public void bizHandedBetweenScreensKeepsItsTimes() throws Exception {
		main = BizTests.startMain();
		Biz biz = BizTests.biz("跨屏", 0, 0, 1000L, true);
		// Writing the intent to a Parcel and reading it back sends the Biz through its own
		// Parcelable code; setDataPosition(0) rewinds the parcel before the read.
		Parcel parcel = Parcel.obtain();
		new Intent(main, BizEditActivity.class).putExtra("biz", (Parcelable) biz).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent handed = Intent.CREATOR.createFromParcel(parcel);
		// The unparcelled extras need Biz's class loader to rebuild the Biz.
		handed.setExtrasClassLoader(Biz.class.getClassLoader());
		BizEditActivity edit = Robolectric.buildActivity(BizEditActivity.class, handed).setup().get();
		edit.findViewById(R.id.right_button).performClick();
		TestSupport.waitFor(() -> BizTests.stored(biz.id).syncState == 'S');
		// The createTime of 1000 must survive the round trip and the save unchanged.
		assertEquals(1000L, BizTests.stored(biz.id).createTime);
	}

	@Test
	public void chooserClosedBeforeItsListLoads() {
		// Only signs in; the main screen is not started.
		TestSupport.signIn(BizTests.app());
		List<Runnable> loads = new ArrayList<Runnable>();
		// Async tasks are collected in loads instead of run, so the chooser's list load is still
		// pending when it is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<BizRelatedCustomerActivity> chooser = Robolectric
				.buildActivity(BizRelatedCustomerActivity.class).setup();
		chooser.destroy();
		// The held loads run only after destroy, and their results reach the main looper; the
		// check below requires that none of them leaves a window open for the dead activity.
		loads.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		ShadowWindowManagerImpl windows = Shadow.extract(chooser.get().getSystemService(Context.WINDOW_SERVICE));
		assertEquals(0, windows.getViews().size());
	}
}
