/*
 * Launches the app as a user would, under Robolectric with native graphics, and saves a picture of
 * the second screen. It resolves the package's launcher intent and starts that activity. It then
 * advances the main looper so a delayed start from the first screen can fire, and starts the
 * activity that was recorded. Finally it renders that activity's decor view into a 480×800 bitmap
 * written as a PNG. The two activities must be built in this order, because the second intent
 * exists only once the first has asked for it.
 */
package com.bellatro.bnote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here (README): Robolectric runs the manifest's launcher activity in
 * the manifest's application class, lets it move on from the welcome screen, and writes a PNG of
 * the screen it then shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when no activity in the manifest has the launcher
		// category, and the assert below turns that into a readable failure.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		// The class is loaded by name from the intent's component, so the test follows whatever
		// activity the manifest declares; asSubclass fails at once if it is not an Activity.
		Activity welcome = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Robolectric's paused looper holds delayed messages; moving its clock 1250 ms lets a
		// start posted during setup run, while one scheduled later would leave next null.
		ShadowLooper.idleMainLooper(1250, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull("the welcome screen did not move on", next);
		Activity shown = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Runs work the second screen posted during setup, so the drawn frame includes it.
		ShadowLooper.idleMainLooper();
		View root = shown.getWindow().getDecorView();
		// A decor view has no size of its own here, so it is measured and laid out at exactly the
		// bitmap's 480 by 800 before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The bnote.start.png system property overrides the output path.
		File png = new File(System.getProperty("bnote.start.png", "target/start.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + shown.getClass().getName() + ", screen written to " + png.getAbsolutePath());
	}
}
