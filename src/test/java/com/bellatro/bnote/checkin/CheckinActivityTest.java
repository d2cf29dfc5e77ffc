/*
 * Exercises CheckinActivity through its views on top of CheckinTestBase's signed-in user, biz and
 * two geocoded places. open() builds the screen, sends the fix and waits until the check-in button
 * is enabled. The helpers pick the related biz through RelatedBizFragmentActivity, choose a listed
 * place or type an address into a dialog. The tests then check the rows saved for this user, what
 * the server received, and the refusals for a missing address, a missing biz and a second check-in
 * within thirty minutes.
 */
package com.bellatro.bnote.checkin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.report.RelatedBizFragmentActivity;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckinActivityTest extends CheckinTestBase {

	/** The check-in screen as the report's button opens it, after the first fix was named. */
	private CheckinActivity open() throws Exception {
		// setup() runs the screen's lifecycle first, and only then is the fix sent through the
		// shadow LocationManager.
		CheckinActivity a = Robolectric.buildActivity(CheckinActivity.class).setup().get();
		fix(LAT, LNG);
		// An enabled check-in button is the sign that the screen has finished with the first fix;
		// waitFor polls until it is.
		TestSupport.waitFor(() -> a.findViewById(R.id.checkinBtn).isEnabled());
		return a;
	}

	private void pickBiz(CheckinActivity a) {
		a.findViewById(R.id.checkin_related_biz_container).performClick();
		// Clicking the biz container starts RelatedBizFragmentActivity for a result. That screen
		// is built from the same intent, and its result is fed back by hand with receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		RelatedBizFragmentActivity pick = Robolectric.buildActivity(RelatedBizFragmentActivity.class, started.intent).setup().get();
		ListView bizs = pick.findViewById(android.R.id.list);
		// Exactly one row is expected, because CheckinTestBase stores a single biz for this user.
		TestSupport.waitFor(() -> bizs.getAdapter() != null && bizs.getAdapter().getCount() == 1);
		bizs.performItemClick(bizs.getAdapter().getView(0, null, bizs), 0, 0);
		shadowOf(a).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// Lets work that the result handling posts to the main thread finish before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	private void chooseNearby(CheckinActivity a, int row) {
		// Opens the address list, whose rows come from the Geocoder's two places; row 1 is NEARBY.
		a.findViewById(R.id.checkin_address_text_container).performClick();
		ListView places = a.findViewById(R.id.checkin_addresses);
		TestSupport.waitFor(() -> places.getAdapter() != null);
		places.performItemClick(places.getAdapter().getView(row, null, places), row, row);
	}

	private void typeAddress(CheckinActivity a, String text) {
		a.findViewById(R.id.checkin_address_text_container).performClick();
		// The customize box opens an AlertDialog with the inputAddress field and the
		// confirmAddress button; it is taken as the latest dialog.
		a.findViewById(R.id.checkin_customize_address_box).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.inputAddress)).setText(text);
		input.findViewById(R.id.confirmAddress).performClick();
	}

	private String text(CheckinActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void checkInAtAPlaceNearby() throws Exception {
		CheckinActivity a = open();
		assertEquals(PLACE, text(a, R.id.tvCheckinAddress));
		// The camera is centred exactly (delta 0) on the fix's latitude.
		assertEquals(LAT, a.mAmap.getCameraPosition().target.latitude, 0);
		((TextView) a.findViewById(R.id.tvCheckinTime)).setText("");
		// The time field is cleared and one second is idled, to check that the screen rewrites it
		// in yyyy-MM-dd HH:mm:ss form.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(text(a, R.id.tvCheckinTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		chooseNearby(a, 1);
		assertEquals(NEARBY, text(a, R.id.tvCheckinAddress));
		assertEquals(View.VISIBLE, a.findViewById(R.id.checkin_table_container).getVisibility());
		// The typed text replaces the address chosen from the list. The saved latitude below is
		// still NEARBY's (LAT + 0.001), so only the address line changes.
		typeAddress(a, "中关村大厦3层前台");
		pickBiz(a);
		assertEquals(biz.name, text(a, R.id.tvCheckinRelatedBiz));
		((EditText) a.findViewById(R.id.etCheckinDetail)).setText("拜访王经理");
		a.findViewById(R.id.checkinBtn).performClick();

		assertEquals("签到成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		List<CheckinInfo> rows = mine(a);
		assertEquals(1, rows.size());
		CheckinInfo row = rows.get(0);
		assertEquals("中关村大厦3层前台", row.address);
		assertEquals(LAT + 0.001, row.latitude, 0);
		assertEquals(biz.id, row.biz.id);
		assertEquals("拜访王经理", row.detail);
		assertEquals('A', row.syncState);
		// Server records are looked up by user[2], and the upload is asynchronous, so the test
		// polls.
		TestSupport.waitFor(() -> TestSupport.server().records(user[2], "checkIn").size() == 1);
		Map<String, Object> sent = TestSupport.server().records(user[2], "checkIn").get(0);
		assertEquals(row.id, sent.get("appid"));
		TestSupport.waitFor(() -> stored(a, row.id).syncState == 'S');
	}

	@Test
	public void noAddressIsRefused() throws Exception {
		CheckinActivity a = open();
		typeAddress(a, "");
		pickBiz(a);
		a.findViewById(R.id.checkinBtn).performClick();
		// An empty typed address leaves the address field with an error and saves nothing.
		assertTrue(((TextView) a.findViewById(R.id.tvCheckinAddress)).getError().toString().contains("地址信息不能为空"));
		assertEquals(0, mine(a).size());
	}

	@Test
	public void noBizIsRefused() throws Exception {
		CheckinActivity a = open();
		// No biz is picked here, so the refusal lands on the related-biz field.
		a.findViewById(R.id.checkinBtn).performClick();
		assertTrue(((TextView) a.findViewById(R.id.tvCheckinRelatedBiz)).getError().toString().contains("必须关联一项业务"));
		assertEquals(0, mine(a).size());
	}

	@Test
	public void secondCheckInWithinThirtyMinutesAsksFirst() throws Exception {
		CheckinActivity a = open();
		pickBiz(a);
		Button checkin = a.findViewById(R.id.checkinBtn);
		checkin.performClick();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		checkin.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(ask).getTitle().toString());
		assertEquals(1, mine(a).size());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, mine(a).size());
		checkin.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, mine(a).size());
	}
}
