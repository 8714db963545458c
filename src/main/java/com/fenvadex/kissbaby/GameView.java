/*
 * BeatActivity calls startNewLevel to set the background, the level index and the scaling of two
 * rectangular tap regions, and to start the redraw thread. onTouchEvent tests each ACTION_DOWN
 * against both regions, reports side 0 or 1 to BeatActivity.dealTap and stores the tap point.
 * onDraw then draws the tap bitmap centred there for eleven draws. startNewLevel must run before
 * the first touch or draw, because mapdata and bgBitmap start null.
 */
package com.fenvadex.kissbaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the level background and a bitmap at the last tap. A background thread redraws it about
 * every 100 ms until the view leaves its window.
 */
public final class GameView extends View implements Runnable {

	Bitmap bgBitmap = null;
	Bitmap rightHand = null;
	Bitmap leftHand = null;
	/**
	 * Tap point in view pixels, used as the centre of the tap bitmap.
	 */
	int handx = 0, handy = 0;
	/**
	 * Counts the draws since the bitmap was shown; it is cleared on each tap.
	 */
	int showTime = 0;
	boolean isDrawRighthand = false;
	boolean isDrawLefthand = false;
	/**
	 * Factors that convert region coordinates for a 480x800 screen into this screen's pixels.
	 */
	float xScale = 0f;
	float yScale = 0f;

	// 每张图片按钮数据 起始X，起始Y，结束X，结束Y
	int[][] mapdata480 = {

	{ 82, 410, 174, 536, 308, 422, 380, 520 },

	{ 82, 496, 204, 654, 324, 450, 418, 588 },

	{ 116, 340, 198, 446, 330, 326, 400, 422 },

	{ 60, 476, 120, 600, 238, 492, 326, 600 },

	{ 100, 292, 166, 372, 254, 308, 338, 428 },

	{ 82, 272, 178, 424, 312, 296, 375, 418 },

	{ 112, 300, 168, 388, 270, 300, 320, 400 },

	{ 110, 348, 210, 446, 316, 354, 400, 450 },

	{ 94, 378, 164, 574, 292, 416, 380, 620 },

	{ 92, 412, 198, 584, 318, 432, 400, 600 },

	{ 90, 376, 196, 516, 306, 390, 386, 520 },

	{ 124, 450, 190, 540, 266, 416, 330, 500 }

	};
	
	int[][] mapdata320 = {

			{ 58,258,116,318,200,252,255,312},

			{ 60,300,136,388,214,266,280,358},

			{ 82,208,135,268,216,194,266,248},

			{ 44,290,84,360,162,300,215,368},

			{ 60,176,114,230,172,192,226,254},

			{ 48,158,114,252,204,180,250,250},

			{ 74,176,112,232,182,184,224,240},

			{ 72,204,144,278,214,210,270,270},

			{ 62,240,100,348,198,258,262,372},

			{ 60,242,136,356,204,264,270,358},

			{ 60,224,130,310,206,226,258,312},

			{ 82,272,132,322,174,244,226,302}

			};
	
	int[][] mapdata240 = {

			{99,502,207,643,334,500,432,619},

			{95,640,226,788,358,540,476,700},

			{140,410,220,530,372,386,450,500},

			{68,576,142,734,266,988,382,786},

			{104,346,192,456,292,372,384,512},

			{96,320,204,492,352,352,440,512},

			{122,354,192,476,304,364,370,484},

			{116,416,232,560,350,420,446,550},

			{100,456,184,744,328,500,438,740},

			{94,488,216,708,346,516,452,736},

			{100,440,204,644,342,462,430,636},

			{140,540,218,650,292,500,376,610}

			};
	
	/**
	 * Each row holds two rectangles as left, top, right, bottom: entries 0–3 are side 0 and
	 * entries 4–7 are side 1.
	 */
	int[][] mapdata = null;

	int mAssId = 0;

	Thread mDrawThread = null;

	BeatActivity mContext = null;

	public GameView(Context context, AttributeSet attrs) {

		super(context, attrs);
		// The cast means the view only works when inflated inside BeatActivity; any other Context
		// throws ClassCastException.
		mContext = (BeatActivity) context;

		rightHand = ((BitmapDrawable) getResources().getDrawable(R.drawable.zui))
				.getBitmap();
		leftHand = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand2))
				.getBitmap();

	}

	public void startNewLevel(int bgId, int levelid) {
		
		mapdata = mapdata480;
		
		// 触摸区域按 480x800 的数据按屏幕尺寸缩放
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// On 720x1280, xScale = 1.5 and yScale = 1.6, so level 0's first region x 82..174 becomes
		// 123..261 px.
		xScale = dm.widthPixels / 480f;
		yScale = dm.heightPixels / 800f;
		mAssId = levelid;
		bgBitmap = ((BitmapDrawable) getResources().getDrawable(bgId))
				.getBitmap();

		// One redraw thread at a time: each more would shorten the tap bitmap's second.
		if (mDrawThread != null)
			mDrawThread.interrupt();
		// A new thread is started for every level, replacing the one interrupted above.
		mDrawThread = new Thread(this);
		mDrawThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The screen is gone: end the redraw thread, which would otherwise keep the activity alive.
		if (mDrawThread != null)
			mDrawThread.interrupt();
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawBg(bgBitmap, canvas);

		if (isDrawRighthand) {
			// The bitmap is centred on the tap: a bitmap 100 px wide at handx 300 is drawn from x
			// 250.
			canvas.drawBitmap(rightHand, handx - rightHand.getWidth() / 2,
					handy - rightHand.getHeight() / 2, null);
			showTime++;
			// Cleared on the eleventh draw (showTime 11), which is about 1.1 s at one redraw per
			// 100 ms.
			if (showTime > 10) {
				isDrawRighthand = false;
				showTime = 0;
			}
		}

		if (isDrawLefthand) {
			canvas.drawBitmap(leftHand, handx - leftHand.getWidth() / 2, handy
					- leftHand.getHeight() / 2, null);
			showTime++;
			if (showTime > 10) {
				isDrawLefthand = false;
				showTime = 0;
			}
		}

	}

	private void drawBg(Bitmap bg, Canvas canvas) {
		// Stretches the whole bitmap from the origin to Constants.screenWidth by screenHeight.
		Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
		Rect des = new Rect(0, 0, Constants.screenWidth, Constants.screenHeight);
		canvas.drawBitmap(bg, src, des, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			// Strict comparisons exclude the edges. On a 480x800 screen in level 0, a tap at
			// (100,450) is inside 82..174 by 410..536, so dealTap(0) is called; a tap at (350,500)
			// falls in the second rectangle and calls dealTap(1).
			if (x > mapdata[mAssId][0] * xScale && y > mapdata[mAssId][1] *yScale
					&& x < mapdata[mAssId][2]*xScale && y < mapdata[mAssId][3]*yScale) {
				mContext.dealTap(0);
				isDrawRighthand = true;
				isDrawLefthand = false;
			} else if (x > mapdata[mAssId][4] * xScale
					&& y > mapdata[mAssId][5] * yScale
					&& x < mapdata[mAssId][6] * xScale && y < mapdata[mAssId][7]*yScale) {
				mContext.dealTap(1);
				isDrawRighthand = true;
				isDrawLefthand = false;
			} else {
				// A tap outside both regions calls nothing, leaves the counters unchanged and
				// draws no bitmap.
				isDrawRighthand = false;
				isDrawLefthand = false;
			}
			// The point is stored even on a miss, and showTime restarts so a new tap gets the full
			// display time.
			handx = (int) x;
			handy = (int) y;
			showTime = 0;

		}
		// Returning false means only the ACTION_DOWN of each gesture reaches this method, and that
		// is the only event it uses.
		return false;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
			}

			catch (Exception e) {
				// Sleep clears the interrupt flag when it throws, so it is set again here to end
				// the loop.
				Thread.currentThread().interrupt();
			}

			// postInvalidate can be called from this thread; it schedules onDraw on the UI thread.
			postInvalidate();
		}
	}

}
