/*
 * Robolectric tests for the More tab: signing out, and how push broadcasts reach the unread dot on
 * the tab indicator, the message centre list and the web page viewer. Every test starts signed in
 * through signIn. openMain supplies a MainActivity whose tab host the tests drive directly. push
 * builds the broadcast the push library would send and drains the main looper, so the receiver's
 * work is done before the asserts. Stored messages are then checked through the ORMLite push DAO,
 * filtered by the signed-in uid.
 */
package com.bellatro.bnote.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.HomeActivity;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.WebContentActivity;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.PushNotificationInfo;
import com.bellatro.bnote.start.StartTest;
import com.bellatro.bnote.testing.TestSupport;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.bellatro.bnote.start.MainScreenTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: sign out from the More tab; job 8: push messages, the unread dot and the message centre. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	/**
	 * One application context, shared by the broadcasts, the preference edits and the DAO lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * user[0] is the uid that stored pushes are queried by.
	 */
	private String[] user;

	@Before
	public void signIn() {
		// Runs before each test, so each one starts with a stored account and a token that
		// sign-out is expected to clear.
		user = TestSupport.signIn(app);
	}

	/**
	 * The fragment is looked up by the same "more" tag, so it only has a view after the tab switch
	 * has created it.
	 */
	private static View moreTab(MainActivity main) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("more"); // what the tab's click does
		return main.getSupportFragmentManager().findFragmentByTag("more").getView();
	}

	@Test
	public void signOutShowsHomeNowAndAtNextStart() {
		MainActivity main = openMain(null);
		View more = moreTab(main);
		assertEquals("当前版本：1.0", ((TextView) more.findViewById(R.id.tvAppVersion)).getText().toString());
		more.findViewById(R.id.sign_out).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The token is cleared off the main thread, so the test polls for it instead of asserting
		// at once.
		TestSupport.waitFor(() -> Account.getAccount(app).getToken() == null);

		// The guide flag is turned off and the cached account is reset, so the next launch reads
		// the signed-out state from storage and is expected to land on HomeActivity.
		app.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("SHOULD_SHOW_GUIDE", false).commit();
		TestSupport.resetAccount();
		assertEquals(HomeActivity.class.getName(), StartTest.launch().getComponent().getClassName());
	}

	/** A push as the push service broadcasts it, with message type 2 and a page. */
	private void push(String action, int id, String title) throws InterruptedException {
		Intent push = new Intent(action);
		push.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
		push.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, title);
		push.putExtra(JPushInterface.EXTRA_ALERT, title);
		// The url ends in the id, so id 2 gives .../page2, which the message centre and the list
		// click are checked against later.
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"msgType\":2,\"url\":\"http://127.0.0.1/page" + id + "\"}");
		app.sendBroadcast(push);
		// Drains the main looper so the receiver has stored the message and updated the dot before
		// the caller asserts.
		ShadowLooper.idleMainLooper();
		Thread.sleep(5); // the next one arrives later (receive times are the real clock's)
	}

	@Test
	public void pushOfAnotherTypeOpensTheMainScreen() {
		// Makes startActivity fail for any intent that no activity in the manifest resolves, so
		// the MainActivity assert also proves the intent is valid.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		// A message type other than 2, with an empty url, is expected to open only the main screen
		// and no page.
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"msgType\":3,\"url\":\"\"}");
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void pushMessagesReachTheMessageCentre() throws Exception {
		MainActivity main = openMain(null);
		// The unread dot is the second child of the "more" tab's indicator view.
		View dot = ((ViewGroup) shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("more"))
				.getIndicatorAsView()).getChildAt(1);
		assertEquals(View.GONE, dot.getVisibility());
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1, "第一条");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 2, "第二条");
		assertEquals(View.VISIBLE, dot.getVisibility());

		// Opening push 2 starts MainActivity, which starts MessageCenterActivity, which starts the
		// page for push 2. Each hop is built from the intent the previous screen started.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, 2, "第二条");
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		Intent centre = shadowOf(main2).getNextStartedActivity();
		assertEquals(MessageCenterActivity.class.getName(), centre.getComponent().getClassName());
		MessageCenterActivity mc = Robolectric.buildActivity(MessageCenterActivity.class, centre).setup().get();
		assertEquals("http://127.0.0.1/page2", shadowOf(mc).getNextStartedActivity().getStringExtra("extra_url"));

		ListView list = (ListView) mc.findViewById(R.id.messages_list);
		// The list fills asynchronously and is newest first: push 2 arrived later because of the
		// sleep in push, so it is row 0.
		TestSupport.waitFor(() -> list.getChildCount() == 2);
		assertEquals("第二条", ((TextView) list.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
		// Only push 2 has been opened so far, so push 1 keeps the dot shown.
		assertEquals(View.VISIBLE, dot.getVisibility());
		// Row 1 is the older push 1, so its page is page1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent page = shadowOf(mc).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page1", page.getStringExtra("extra_url"));
		// a link followed in the page stays shown after another app was in front
		ActivityController<WebContentActivity> web = Robolectric.buildActivity(WebContentActivity.class, page).setup();
		WebView view = (WebView) web.get().findViewById(R.id.webView);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/page3");
		// A full pause, stop, restart cycle stands for another app coming to the front. The view
		// must still hold page3, not reload page1 from the intent.
		web.pause().stop().restart().start().resume();
		assertEquals("http://127.0.0.1/page3", shadowOf(view).getLastLoadedUrl());
		assertEquals(View.GONE, dot.getVisibility());
		// Both stored rows are now read, which matches the dot turning GONE.
		List<PushNotificationInfo> stored = OpenHelperManager.getHelper(app, DatabaseHelper.class).getPushDao()
				.queryForEq("uid", user[0]);
		assertTrue(stored.get(0).isRead() && stored.get(1).isRead());

		// Item 0 of the long-press menu deletes the message. The row goes from both the list and
		// the table, and no activity is started.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0); // 删除
		TestSupport.waitFor(() -> list.getChildCount() == 1);
		assertEquals("第一条", ((TextView) list.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
		assertEquals(1, OpenHelperManager.getHelper(app, DatabaseHelper.class).getPushDao().queryForEq("uid", user[0]).size());
		assertNull(shadowOf(mc).getNextStartedActivity());
	}
}
