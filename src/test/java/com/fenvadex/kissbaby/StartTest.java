/*
 * Starts the app from its launch intent, as the launcher would, and follows the Start button into
 * the level screen. start() resolves the launcher activity class from the package manager, builds
 * it, clicks Start and then builds the BeatActivity that click requested. The tests check the
 * recorded screen size, the opened level and its four lamps, that the background fills the
 * display, and that the level comes from "OpenLevel" but stops at 11.
 */
package com.fenvadex.kissbaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command: the app as its launcher starts it, up to the first level's screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the launcher activity, presses Start and opens the level it asks for. */
	static BeatActivity start() throws Exception {
		// The launcher class is taken from the manifest instead of being named, so the test
		// follows whichever activity launches the app.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fenvadex.kissbaby");
		Class<? extends Activity> title = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(title, launch).setup().get();
		activity.findViewById(R.id.StartBtn).performClick();
		// Robolectric only records the intent, so the test builds the level activity from it.
		Intent level = shadowOf(activity).getNextStartedActivity();
		assertEquals(BeatActivity.class.getName(), level.getComponent().getClassName());
		return Robolectric.buildActivity(BeatActivity.class, level).setup().get();
	}

	@Test
	public void startOpensTheFirstLevelWithItsBackgroundOverTheScreen() throws Exception {
		BeatActivity beat = start();
		DisplayMetrics dm = beat.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels, Constants.screenWidth);
		assertEquals(dm.heightPixels, Constants.screenHeight);
		assertEquals(0, beat.mAssId);
		assertEquals(4, beat.mLampList.getChildCount());

		final Rect[] drawn = new Rect[1];
		// Only the source-to-destination overload is overridden, so the captured rect is where the
		// background was drawn.
		beat.mAssView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn[0] = dst;
			}
		});
		assertEquals(new Rect(0, 0, dm.widthPixels, dm.heightPixels), drawn[0]);
	}

	@Test
	public void startOpensTheFirstLevelNotYetClearedAtMostTheLast() throws Exception {
		BeatActivityTest.prefs().edit().putInt("OpenLevel", 3).commit();
		assertEquals(3, start().mAssId);
		// Twelve cleared levels is past the last level, and Start caps the level at 11.
		BeatActivityTest.prefs().edit().putInt("OpenLevel", 12).commit();
		assertEquals(11, start().mAssId);
	}
}
