/*
 * Drives the launch flow under Robolectric. launch builds the welcome screen, lets 1.25 s of
 * main-looper time pass and reads which screen it started. The tests check that choice against the
 * stored guide flag and the account. Each test first clears the account through TestSupport, so
 * the choice starts from a signed-out process. fling feeds the guide's ViewPager made-up touch
 * events and settles its scroll by hand.
 */
package com.bellatro.bnote.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.bellatro.bnote.HomeActivity;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.WelcomeActivity;
import com.bellatro.bnote.WelcomeGuideActivity;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's welcome screen, the guide on the first launch, Home or the main screen later. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the welcome screen, waits its 1.25 s and returns the screen it opens. */
	public static Intent launch() {
		// setup() takes the activity through create, start and resume, so its delayed hand-off is
		// already queued when the clock is advanced below.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1250, TimeUnit.MILLISECONDS);
		// The welcome screen is expected to have finished itself once it has started the next
		// screen.
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	/** A leftward fling across the pager, as a finger makes it. */
	private static void fling(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x 280, moves 50 px every 10 ms to x 30, and lifts at x 20 after
		// 60 ms. That is about 260 px leftward in 60 ms, which each test relies on to change the
		// page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 50, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 200, 0));
		// Idling lets queued work and a second of clock pass, so the pager's settle has its time
		// before computeScroll is called.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// No frames are drawn here: let the pager settle as its next drawn frames would.
		pager.computeScroll();
		pager.computeScroll();
	}

	@Test
	public void firstLaunchShowsGuideThenHome() {
		TestSupport.resetAccount();
		Intent next = launch();
		// With the account cleared and no guide flag written in this test, the first launch goes
		// to the guide.
		assertEquals(WelcomeGuideActivity.class.getName(), next.getComponent().getClassName());
		WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePager);
		// There are five indicator children, one per guide page; the loop below flings from page 0
		// to page 4, checking the index after each fling.
		assertEquals(5, ((LinearLayout) guide.findViewById(R.id.guideIndicatorContainer)).getChildCount());
		for (int page = 1; page < 5; page++) {
			fling(pager);
			assertEquals(page, pager.getCurrentItem());
		}
		// Reaching the last page starts nothing; only a further fling past it opens Home and
		// finishes the guide.
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
		fling(pager);
		assertEquals(HomeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void backDuringWelcomeOpensNothing() {
		TestSupport.resetAccount();
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Back is pressed and the screen destroyed before its 1.25 s delay, and then the delay is
		// run out; no screen may be started after that.
		welcome.get().onBackPressed();
		welcome.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1250, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(welcome.get()).getNextStartedActivity());
	}

	@Test
	public void laterLaunchShowsHomeOrMainScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the false flag is stored before launch reads it. With
		// it, a signed-out launch gives Home and a signed-in one the main screen.
		app.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("SHOULD_SHOW_GUIDE", false).commit();
		TestSupport.resetAccount();
		assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
		TestSupport.signIn(app);
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}
}
