/*
 * Tests the main screen after a TestSupport sign-in. openMain is public so other tests can use it;
 * it registers a local receiver for the sync-complete broadcast before building MainActivity, then
 * polls until the broadcast arrives. The first test checks the reminder service start, each of the
 * five tabs, and that two Back presses leave to the home screen. The second logs the token out at
 * the server first and checks that the screen signs out and opens the sign-in screen.
 */
package com.bellatro.bnote.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.ReminderService;
import com.bellatro.bnote.biz.BizFragment;
import com.bellatro.bnote.calendar.CalendarFragment;
import com.bellatro.bnote.customer.CustomerMainFragment;
import com.bellatro.bnote.more.MoreFragment;
import com.bellatro.bnote.report.ReportFragment;
import com.bellatro.bnote.sign.LoginActivity;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the main screen's tabs, reminder service, sync and double Back; job 7: ret 2 signs out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens the main screen with the given intent and waits for the sync it starts to end. */
	public static MainActivity openMain(Intent intent) {
		AtomicBoolean synced = new AtomicBoolean();
		// Registered before the activity is built, so a broadcast sent during setup is not missed.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				synced.set(true);
			}
		}, new IntentFilter("android.intent.action.SYNC_DATA_COMPLETE"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestSupport.waitFor(synced::get);
		return main;
	}

	@Test
	public void tabsSwitchServicesStartAndBackTwiceLeaves() {
		TestSupport.signIn(app);
		MainActivity main = openMain(null);
		assertEquals(ReminderService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		Class<?>[] fragments = { ReportFragment.class, CustomerMainFragment.class, BizFragment.class,
				CalendarFragment.class, MoreFragment.class };
		// Walks the tabs backwards, ending on tab 0, so each is selected by switching from another
		// tab.
		for (int i = fragments.length - 1; i >= 0; i--) {
			// Robolectric's TabHost keeps the tab views out of the TabWidget; this is what a tab's click does.
			tabs.setCurrentTab(i);
			Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
			assertEquals(i, tabs.getCurrentTab());
			// The fragment is found by the current tab's tag, and it must be of the expected class
			// and visible.
			assertTrue(fragments[i].isInstance(shown) && shown.isVisible());
		}

		// The first Back only shows a toast; a second press finishes the screen and starts an
		// intent in the home category.
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void invalidTokenSignsOutAndOpensLogin() {
		String[] user = TestSupport.signIn(app);
		TestSupport.call("/user/logout", "{}", user[1]); // the token ends at the server
		// Built without openMain, which would wait for a sync-complete broadcast; instead this
		// waits for the screen to start another activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Signing out clears the stored token.
		assertNull(Account.getAccount(app).getToken());
	}
}
