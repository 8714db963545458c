/*
 * Drives the level screen under Robolectric the way a player would, then checks lamps, miss
 * digits, dialogs, sounds, toasts and saved progress. The helpers build on each other: open builds
 * a BeatActivity for an "AssId" level, tap turns the level's region row into display pixels, right
 * and wrong read leveldata at the current mTapCount to pick the correct or opposite region, and
 * clear misses first and then lights every lamp. Saved progress lives in the "KissBaby"
 * preferences, which tests seed and read through prefs(). Dialog button clicks idle the main
 * looper so posted work finishes before assertions.
 */
package com.fenvadex.kissbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The level screen's jobs, driven by taps on GameView and clicks as a player makes them. */
@RunWith(RobolectricTestRunner.class)
public class BeatActivityTest {

	static SharedPreferences prefs() {
		// This is the same preferences file the app uses, so tests can seed cleared levels and
		// sound settings and then read back what was saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("KissBaby", Context.MODE_PRIVATE);
	}

	/** Opens a level past the first-run help, unless that level's test is the help's. */
	static BeatActivity open(int level) {
		// The key is written only when absent, so a value a test set itself is kept; tests that
		// want the first-run help skip open.
		if (!prefs().contains("FirstTimeRun"))
			prefs().edit().putBoolean("FirstTimeRun", false).commit();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), BeatActivity.class)
				.putExtra("AssId", level);
		// setup() takes the activity through create, start and resume, so its views and the
		// GameView are ready when it is returned.
		return Robolectric.buildActivity(BeatActivity.class, it).setup().get();
	}

	static void tapAt(BeatActivity a, float x, float y) {
		// Only a down event is sent, and the assertions below rely on the view reacting to that
		// alone.
		a.mAssView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Taps the middle of region side (0 or 1) of the level's row, scaled to the display. */
	static float tap(BeatActivity a, int side) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each row holds two regions as x1, y1, x2, y2 in a 480 by 800 layout, and side 0 or 1
		// selects offset 0 or 4.
		int[] r = a.mAssView.mapdata480[a.mAssId];
		// The centre is scaled to the real display, e.g. a region from 40 to 200 has centre 120,
		// which becomes 240 on a 960-pixel-wide screen.
		float x = (r[side * 4] + r[side * 4 + 2]) / 2f * dm.widthPixels / 480;
		tapAt(a, x, (r[side * 4 + 1] + r[side * 4 + 3]) / 2f * dm.heightPixels / 800);
		// The x is returned so a caller can compare it with where the tap bitmap is later drawn.
		return x;
	}

	static float right(BeatActivity a) {
		// leveldata gives the correct side for the lamp at mTapCount, and each right tap advances
		// that count, so repeated calls follow the level's sequence.
		return tap(a, a.leveldata[a.mAssId][a.mTapCount]);
	}

	static void wrong(BeatActivity a, int times) {
		for (int i = 0; i < times; i++)
			tap(a, 1 - a.leveldata[a.mAssId][a.mTapCount]);
	}

	static AlertDialog clear(BeatActivity a, int misses) {
		// Misses come first so they count against the stars without interrupting the final run of
		// right taps.
		wrong(a, misses);
		for (int i = 0; i < a.LevelLampCount[a.mAssId]; i++)
			right(a);
		// After the last lamp this is the success dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as loading the next level, before the test
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shows(ImageView v, int drawable) {
		// Constant states are compared because the view and this lookup each hold their own
		// Drawable instance of the same resource.
		return v.getDrawable() != null && v.getDrawable().getConstantState()
				.equals(v.getContext().getDrawable(drawable).getConstantState());
	}

	static int lampsShowing(BeatActivity a, int drawable) {
		int n = 0;
		for (int i = 0; i < a.mLampList.getChildCount(); i++)
			if (shows((ImageView) a.mLampList.getChildAt(i), drawable))
				n++;
		return n;
	}

	static boolean played(BeatActivity a, int sound) throws Exception {
		// soundPool is private, so it is read by reflection; the shadow records which resources
		// were played.
		Field f = BeatActivity.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(a)).wasResourcePlayed(sound);
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	static int stars(AlertDialog success) {
		View view = shadowOf(success).getView();
		// Counting starts at 1 and checks only the second and third star images.
		int n = 1;
		for (int id : new int[] { R.id.starImg2, R.id.starImg3 })
			if (shows((ImageView) view.findViewById(id), R.drawable.star1big))
				n++;
		return n;
	}

	@Test
	public void rightTapLightsTheNextLampAndShowsTheTapBitmap() throws Exception {
		prefs().edit().putBoolean("SoundOn", true).commit();
		BeatActivity a = open(2);
		assertEquals(6, lampsShowing(a, R.drawable.redlamp));
		assertEquals(View.VISIBLE, a.mSoundOnimg.getVisibility());
		assertEquals(View.GONE, a.mSoundOffImg.getVisibility());

		float x = right(a);
		assertEquals(1, lampsShowing(a, R.drawable.greenlamp));
		assertTrue(played(a, R.raw.laughbaby));

		final Bitmap[] hand = new Bitmap[1];
		final float[] at = new float[1];
		// This canvas overrides only drawBitmap at a point, so each draw records the last bitmap
		// and its horizontal centre.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				hand[0] = bitmap;
				at[0] = left + bitmap.getWidth() / 2;
			}
		};
		// The bitmap shows at the tap point for 11 draws, a second at the 100 ms pace.
		for (int i = 0; i < 11; i++) {
			hand[0] = null;
			a.mAssView.draw(canvas);
			assertSame(a.mAssView.rightHand, hand[0]);
		}
		// Both sides are truncated, because halving the width uses integer division and can move
		// the centre by a fraction.
		assertEquals((int) x, (int) at[0]);
		hand[0] = null;
		// The twelfth draw shows no bitmap.
		a.mAssView.draw(canvas);
		assertNull(hand[0]);
	}

	@Test
	public void wrongTapTurnsTheLampsRedCountsAndCries() throws Exception {
		BeatActivity a = open(2);
		right(a);
		wrong(a, 1);
		assertEquals(6, lampsShowing(a, R.drawable.redlamp));
		assertTrue(shows(a.mTryCountimg2, R.drawable.number1));
		assertEquals(a.getString(R.string.failtitle), title(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(played(a, R.raw.crybaby));
		// A miss restarts the sequence, so tapping the first lamp's side lights exactly one lamp
		// again.
		tap(a, a.leveldata[2][0]);
		assertEquals(1, lampsShowing(a, R.drawable.greenlamp));
	}

	@Test
	public void tensDigitShowsFromTheTenthMiss() {
		// Level 11 is used, so ten misses fit before it is cleared.
		BeatActivity a = open(11);
		wrong(a, 9);
		assertEquals(View.INVISIBLE, a.mTryCountimg1.getVisibility());
		wrong(a, 1);
		assertEquals(View.VISIBLE, a.mTryCountimg1.getVisibility());
		assertTrue(shows(a.mTryCountimg1, R.drawable.number1));
		assertTrue(shows(a.mTryCountimg2, R.drawable.number0));
	}

	@Test
	public void clearingALevelShowsStarsAndSavesProgress() throws Exception {
		BeatActivity a = open(0);
		AlertDialog success = clear(a, 0);
		assertEquals(a.getString(R.string.successtitle), title(success));
		assertEquals(3, stars(success));
		assertEquals(3, prefs().getInt("StarCount0", 0));
		// Clearing level 0 raises the cleared count to 1.
		assertEquals(1, prefs().getInt("OpenLevel", 0));
		assertTrue(played(a, R.raw.longlaughbaby));
	}

	@Test
	public void starsFallWithMisses() {
		// Level 2 has six lamps: three stars under four misses, two under six, else one.
		int[][] missesStars = { { 3, 3 }, { 4, 2 }, { 6, 1 } };
		for (int[] c : missesStars)
			assertEquals(c[1], stars(clear(open(2), c[0])));
	}

	@Test
	public void savedStarCountIsOnlyRaised() {
		// OpenLevel 1 marks level 0 as already cleared with two saved stars; a clear with four
		// misses leaves the 2, and a perfect clear raises it to 3.
		prefs().edit().putInt("OpenLevel", 1).putInt("StarCount0", 2).commit();
		clear(open(0), 4);
		assertEquals(2, prefs().getInt("StarCount0", 0));
		clear(open(0), 0);
		assertEquals(3, prefs().getInt("StarCount0", 0));
	}

	@Test
	public void tapsAfterTheLastLampAndOffTheRegionsDoNothing() throws Exception {
		BeatActivity a = open(0);
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] r = a.mAssView.mapdata480[0];
		tapAt(a, 1, 1);
		// This tap lands exactly on the first region's left edge, at its vertical middle.
		tapAt(a, r[0] * (dm.widthPixels / 480f), (r[1] + r[3]) / 2f * dm.heightPixels / 800);
		assertFalse(played(a, R.raw.kiss));

		AlertDialog success = clear(a, 0);
		// After the last lamp, further taps on either side change no lamps and open no new dialog.
		tap(a, 0);
		tap(a, 1);
		assertEquals(4, lampsShowing(a, R.drawable.greenlamp));
		assertSame(success, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nextStartsTheNextLevel() throws Exception {
		BeatActivity a = open(0);
		// The first draw thread is kept so the test can check that it ends once Next replaces the
		// level.
		Thread first = a.mAssView.mDrawThread;
		click(clear(a, 1), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, a.mAssId);
		assertEquals(5, lampsShowing(a, R.drawable.redlamp));
		assertTrue(shows(a.mTryCountimg2, R.drawable.number0));
		first.join(1000);
		assertFalse(first.isAlive());
	}

	@Test
	public void nextAfterTheLastLevelFinishesAndEndsTheRedraw() throws Exception {
		ActivityController<BeatActivity> c = Robolectric.buildActivity(BeatActivity.class,
				new Intent().putExtra("AssId", 11)).setup();
		BeatActivity a = c.get();
		click(clear(a, 0), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		Thread redraw = a.mAssView.mDrawThread;
		// Finishing alone does not end the thread, so the lifecycle is taken through destroy
		// before joining.
		c.pause().stop().destroy();
		redraw.join(1000);
		assertFalse(redraw.isAlive());
	}

	@Test
	public void replayStartsTheLevelAgainInANewOrder() {
		BeatActivity a = open(2);
		// The negative button replays the same level.
		click(clear(a, 1), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, a.mAssId);
		assertEquals(6, lampsShowing(a, R.drawable.redlamp));
		assertTrue(shows(a.mTryCountimg2, R.drawable.number0));
		assertEquals(a.getString(R.string.reOrder), ShadowToast.getTextOfLatestToast());
		right(a);
		assertEquals(1, lampsShowing(a, R.drawable.greenlamp));
	}

	@Test
	public void backOnTheSuccessDialogReturnsToTheTitle() {
		BeatActivity a = open(0);
		clear(a, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(TitleActivity.class.getName(), it.getComponent().getClassName());
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void onlyAClearedLevelReopensInANewOrder() {
		// OpenLevel 2 marks levels 0 and 1 as cleared; level 2 opens with no toast and level 1
		// with the reOrder toast.
		prefs().edit().putInt("OpenLevel", 2).commit();
		open(2);
		assertNull(ShadowToast.getTextOfLatestToast());
		BeatActivity a = open(1);
		assertEquals(a.getString(R.string.reOrder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundOffSilencesTheGameAndIsSaved() throws Exception {
		BeatActivity a = open(0);
		a.mSoundOnimg.performClick();
		assertEquals(View.GONE, a.mSoundOnimg.getVisibility());
		assertEquals(View.VISIBLE, a.mSoundOffImg.getVisibility());
		assertFalse(prefs().getBoolean("SoundOn", true));
		// A fresh activity reads the saved setting and starts muted.
		assertEquals(View.VISIBLE, open(0).mSoundOffImg.getVisibility());
		right(a);
		wrong(a, 1);
		assertFalse(played(a, R.raw.kiss));
		assertFalse(played(a, R.raw.crybaby));

		a.mSoundOffImg.performClick();
		assertEquals(View.VISIBLE, a.mSoundOnimg.getVisibility());
		assertEquals(View.GONE, a.mSoundOffImg.getVisibility());
		assertTrue(prefs().getBoolean("SoundOn", false));
	}

	@Test
	public void shareSendsTheShareText() {
		BeatActivity a = open(0);
		a.findViewById(R.id.ShareImg).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("text/plain", it.getType());
		assertEquals(a.getString(R.string.share), it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(a.getString(R.string.share_content), it.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpOpensByItselfOnlyOnTheFirstRun() {
		// open is not used, so FirstTimeRun is absent and the help opens on its own.
		BeatActivity a = Robolectric.buildActivity(BeatActivity.class).setup().get();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.help), title(help));
		assertEquals(a.getString(R.string.helpContent) + a.getString(R.string.aboutContent),
				shadowOf(help).getMessage().toString());
		// The shadow's latest dialog is reset, so the null below shows the second run opened no
		// dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(BeatActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		a.mHelpImg.performClick();
		assertEquals(a.getString(R.string.help), title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void closeHidesTheAdBanner() {
		BeatActivity a = open(0);
		View layout = a.findViewById(R.id.adlayout);
		assertSame(layout, a.findViewById(R.id.adView).getParent());
		View close = a.findViewById(R.id.closeimg);
		assertEquals(View.VISIBLE, close.getVisibility());
		// The close image reacts to a touch down event rather than a click.
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, layout.getVisibility());
	}
}
