/*
 * Runs one level of a tap-sequence game. GameView reports each tap on one of two regions through
 * dealTap, which checks the side against the current level's row in leveldata: a match lights the
 * next lamp green, and a miss turns every lamp red and counts a try. When all lamps are lit, a
 * star rating is shown in a dialog that either advances or replays the level, and the best stars
 * and unlocked level are kept in the "KissBaby" preferences. initActivity must run first, because
 * it creates the sound pool, reads the preferences and finds every view that startNextLevel and
 * dealTap use.
 */
package com.fenvadex.kissbaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BeatActivity extends Activity {

	/**
	 * These ids are keys into soundPoolMap, not SoundPool sample ids.
	 */
	public static final int SOUND_KISS = 0;
	public static final int SOUND_LAUGH1 = 1;
	public static final int SOUND_LAUGH2 = 2;
	public static final int SOUND_CRY = 3;
	
	/**
	 * Indexed by mAssId, so the level index must stay in 0..11; the twelve entries line up with
	 * the twelve rows of LevelLampCount and leveldata.
	 */
	int[] mAssIdList = { R.drawable.ass1, R.drawable.ass2, R.drawable.ass3,
			R.drawable.ass4, R.drawable.ass5, R.drawable.ass6, R.drawable.ass7,
			R.drawable.ass8, R.drawable.ass9, R.drawable.ass10,R.drawable.ass11,R.drawable.ass12};

	/**
	 * Taps needed per level; each value equals the length of the matching leveldata row, e.g. 4
	 * for row 0 and 15 for row 11.
	 */
	int[] LevelLampCount = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

	/**
	 * Each row is the expected order of sides, where 0 means the first GameView region and 1 the
	 * second. Rows are overwritten with random bits on replay or on revisiting an unlocked level,
	 * and the change lasts as long as this activity instance.
	 */
	int[][] leveldata = {

	{ 1, 0, 0, 1, },

	{ 0, 1, 0, 1, 1, },

	{ 1, 0, 0, 0, 1, 0 },

	{ 0, 0, 1, 0, 1, 0, 1 },

	{ 1, 1, 1, 0, 1, 0, 1, 1 },

	{ 0, 1, 1, 1, 0, 0, 1, 0, 1 },

	{ 1, 0, 1, 0, 0, 0, 1, 1, 0, 1 },

	{ 1, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1 },

	{ 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1 },

	{ 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0 },

	{ 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1, 1, },

	{ 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0 }

	};
	

	int mAssId = 0;

	boolean mIsShowDialog = false;
	LinearLayout mLampList = null;
	GameView mAssView = null;

	ImageView mSoundOnimg = null;
	ImageView mSoundOffImg = null;
	ImageView mTryCountimg1 = null;
	ImageView mTryCountimg2 = null;
	ImageView mHelpImg = null;

	/**
	 * Correct taps in the current attempt; it is also the index of the next expected entry in
	 * leveldata and of the next lamp in mLampImgList.
	 */
	int mTapCount = 0;
	int mTryCount = 0;
	boolean mIsFirstTime = false;
	ArrayList<ImageView> mLampImgList = new ArrayList<ImageView>();
	private SharedPreferences sp = null;
	public boolean isSoundOn = true;
	/**
	 * Number of unlocked levels; a level whose index is below this value has been cleared before.
	 */
	private int openlevel=0;
	private boolean isclick=false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.beatasspage);
			initActivity();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// Returning false leaves tap handling to GameView, which reads touches on its own.
		return false;
	}
	
	private void initActivity() {

		initSounds();
		// Preferences are read before the views are set up, so that the sound icons can match the
		// saved setting.
		sp = getSharedPreferences("KissBaby", Context.MODE_PRIVATE);
		isSoundOn = sp.getBoolean("SoundOn", true);
		openlevel = sp.getInt("OpenLevel", 0);
		mIsFirstTime = sp.getBoolean("FirstTimeRun", true);
		// The "AssId" extra picks the starting level and defaults to 0.
		mAssId = getIntent().getIntExtra("AssId", 0);

		mAssView = (GameView) findViewById(R.id.AssView);
		mLampList = (LinearLayout) findViewById(R.id.LampList);
		mSoundOnimg = (ImageView) findViewById(R.id.SoundOnImg);
		mSoundOffImg = (ImageView) findViewById(R.id.SoundOffImg);

		mSoundOnimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mSoundOnimg.setVisibility(View.GONE);
				mSoundOffImg.setVisibility(View.VISIBLE);
				isSoundOn = false;
				// commit writes synchronously, so the setting is already stored when the listener
				// returns.
				sp.edit().putBoolean("SoundOn", isSoundOn).commit();
			}
		});
		AdView adview=(AdView) findViewById(R.id.adView);
		 final ImageView closeimg=(ImageView) findViewById(R.id.closeimg);
		final RelativeLayout adlayout=(RelativeLayout) findViewById(R.id.adlayout);
		// A new instance has isclick false, so the close image starts visible; the ad callbacks
		// then show it when an ad arrives and hide it when none does.
		if(!isclick)
		closeimg.setVisibility(View.VISIBLE);
		adview.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad arg0) {
				closeimg.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onPresentScreen(Ad arg0) {
				
				
			}
			
			@Override
			public void onLeaveApplication(Ad arg0) {
				
				
			}
			
			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				closeimg.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onDismissScreen(Ad arg0) {
				
				
			}
		});
		closeimg.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the close image hides the whole ad layout; returning false leaves the
				// touch unconsumed.
				isclick=true;
				adlayout.setVisibility(View.GONE);
				return false;
			}
		});
		mSoundOffImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mSoundOnimg.setVisibility(View.VISIBLE);
				mSoundOffImg.setVisibility(View.GONE);
				isSoundOn = true;
				sp.edit().putBoolean("SoundOn", isSoundOn).commit();

			}
		});

		if (isSoundOn) {
			mSoundOnimg.setVisibility(View.VISIBLE);
			mSoundOffImg.setVisibility(View.GONE);
		} else {
			mSoundOnimg.setVisibility(View.GONE);
			mSoundOffImg.setVisibility(View.VISIBLE);
		}

		ImageView shareImg = (ImageView) findViewById(R.id.ShareImg);
		shareImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(Intent.ACTION_SEND);
				// Sends the subject and text to any app that accepts ACTION_SEND with type
				// text/plain.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it
						.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.share));
				it.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_content));
				it.setType("text/plain");
				startActivity(it);
			}
		});

		// These two images show the try count as a tens digit and a ones digit.
		mTryCountimg1 = (ImageView) findViewById(R.id.tenImg);
		mTryCountimg2 = (ImageView) findViewById(R.id.numImg);
		mHelpImg = (ImageView) findViewById(R.id.GalleryImg);

	
		mHelpImg.setVisibility(View.VISIBLE);
		
		mHelpImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelper();
			}
		});

		// Must come last, because it uses the lamp list, GameView and digit images found above.
		startNextLevel();

	}

	public void dealTap(int side) {

		// 已经通关
		if (mTapCount >= LevelLampCount[mAssId]) {
			// Taps after the sequence is complete are ignored until Replay or the next level
			// resets mTapCount.
			return;
		}

		// The kiss sound plays for every counted tap, before the sound for the result.
		playSound(SOUND_KISS);

		// 如果点错了
		if (side != leveldata[mAssId][mTapCount]) {
			// Only lamps 0..mTapCount-1 were green, so only those need resetting. Example: on
			// level 0, with row {1,0,0,1}, taps 1 and 0 light two lamps; a third tap of 1
			// mismatches entry 2, so both lamps turn red, mTapCount becomes 0 and mTryCount
			// becomes 1.
			for (int i = 0; i < mTapCount; i++) {
				mLampImgList.get(i).setImageResource(R.drawable.redlamp);
			}
			mTapCount = 0;
			mTryCount++;
			// Digit images are chosen as an offset from number0; 13 tries give tens 1 and ones 3.
			if (mTryCount > 9) {
				int tens = mTryCount / 10;
				mTryCountimg1.setImageResource(R.drawable.number0 + tens);
				mTryCountimg1.setVisibility(View.VISIBLE);
			}
			int ones = mTryCount % 10;
			mTryCountimg2.setImageResource(R.drawable.number0 + ones);
			ShowFail();
			playSound(SOUND_CRY);
		} else {
			mLampImgList.get(mTapCount).setImageResource(R.drawable.greenlamp);
			mTapCount++;

			// 通关
			if (mTapCount >= LevelLampCount[mAssId]) {
				// Integer arithmetic sets the thresholds. With 4 lamps, 4*2/3 = 2, so 0–1 tries
				// give 3 stars, 2–3 give 2 and 4 or more give 1. With 15 lamps the cutoffs are 10
				// and 15.
				int star = 3;

				if (mTryCount < (LevelLampCount[mAssId] * 2 / 3)) {
					star = 3;
				} else {
					if (mTryCount < LevelLampCount[mAssId]) {
						star = 2;
					} else
						star = 1;
				}
				ShowSuccess(star);
				playSound(SOUND_LAUGH2);
			} else
				playSound(SOUND_LAUGH1);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release the pool cannot play, so playSound must not run once the activity is
		// destroyed.
		soundPool.release();
	}

	private SoundPool soundPool;  
	private HashMap<Integer, Integer> soundPoolMap;  
	private void initSounds(){  
	  // Allows up to four sounds to play at the same time on the music stream.
	  soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);  
	  soundPoolMap = new HashMap<Integer, Integer>();   
	  // Each load returns a sample id, which playSound looks up by the SOUND_ constant.
	  soundPoolMap.put(SOUND_KISS, soundPool.load(this, R.raw.kiss, 1));   
	  soundPoolMap.put(SOUND_LAUGH1, soundPool.load(this, R.raw.laughbaby, 1));  
	  soundPoolMap.put(SOUND_LAUGH2, soundPool.load(this, R.raw.longlaughbaby, 1));  
	  soundPoolMap.put(SOUND_CRY, soundPool.load(this, R.raw.crybaby, 1));  
	}

	public void playSound(int sound) {
		if(isSoundOn){
		  AudioManager mgr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);   
		  float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);   
		   
		  // The lookup is unboxed, so sound must be one of the four SOUND_ constants.
		  int sid=soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);   
		  // Sets both channels of the stream just started to 1f, replacing the volume given to
		  // play.
		  soundPool.setVolume(sid, 1f, 1f);
		}
	}

	private void ShowSuccess(int star) {

		// The starview layout supplies the stars; starImg2 and starImg3 become big stars for
		// ratings of 2 and 3.
		View view = getLayoutInflater().inflate(R.layout.starview, null);
		// 设置view中的image，显示达成目标评级
		ImageView imgview1 = (ImageView) view.findViewById(R.id.starImg2);
		ImageView imgview2 = (ImageView) view.findViewById(R.id.starImg3);
		
		if (star > 1) {
			imgview1.setImageResource(R.drawable.star1big);
		}
		if (star > 2) {
			imgview2.setImageResource(R.drawable.star1big);
		}
		// 显示gameover对话框，提供进入下一关和重新开始功能
		AlertDialog gameoverdlg = new AlertDialog.Builder(this).setOnKeyListener(
				new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						
						// Both the down and up events of Back return true, so the default cancel
						// never runs.
						boolean isdown=false;
						// Back's press returns to TitleActivity with CLEAR_TOP, closing the dialog
						// with its screen; the key is consumed, so the dialog is not just cancelled.
						if(keyCode==KeyEvent.KEYCODE_BACK){
							if(event.getAction()==KeyEvent.ACTION_DOWN){
								Intent it=new Intent();
								it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								it.setClassName("com.fenvadex.kissbaby", "com.fenvadex.kissbaby.TitleActivity");
								BeatActivity.this.startActivity(it);
								dialog.dismiss();
							}
							isdown=true;
						}
						return isdown;
					}}).setView(view).setTitle(R.string.successtitle).setPositiveButton(
				R.string.NextStep, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// At 12 the activity finishes instead of indexing past the end of the
						// 12-entry level arrays.
						mAssId++;
						if(mAssId<12){
						startNextLevel();
						mIsShowDialog = false;
						
						}else
						{
							finish();
						}
					}
				}).setNegativeButton(R.string.replay,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Replay redraws the lamps red and reshuffles the row. Math.abs(r%2) is
						// always 0 or 1, e.g. r = -7 gives -1, which becomes 1.
						for (int i = 0; i < mLampImgList.size(); i++) {
							mLampImgList.get(i).setImageResource(
									R.drawable.redlamp);
							Random random = new Random();
							int r = random.nextInt();
							leveldata[mAssId][i] = Math.abs(r%2);
						}
						Toast.makeText(BeatActivity.this, R.string.reOrder,
								Toast.LENGTH_SHORT).show();
						mTapCount = 0;
						mTryCount = 0;
						mIsShowDialog = false;
						// Puts the try display back to a single 0, as startNextLevel does.
						mTryCountimg1.setVisibility(View.INVISIBLE);
						mTryCountimg2.setImageResource(R.drawable.number0);
					}
				}).create();
		gameoverdlg.show();
		mIsShowDialog = true;

		// 保存目前的状态到共享参数中
		if (openlevel < mAssId + 1) {
			// This runs right after show() and before any button is pressed, so mAssId is still
			// the cleared level. A first clear stores the stars and unlocks the next level;
			// clearing level 2 with openlevel 2 stores StarCount2 and sets OpenLevel to 3.
			sp.edit().putInt("StarCount" + mAssId, star).commit();
			openlevel = mAssId + 1;
			sp.edit().putInt("OpenLevel", mAssId + 1).commit();
		} else {
			// Clearing a level again keeps the higher of the stored and new star counts.
			int oldstar = sp.getInt("StarCount" + mAssId, 0);
			if (star > oldstar)
				sp.edit().putInt("StarCount" + mAssId, star).commit();
		}
	}

	private void ShowFail() {
		// The empty handler means OK only dismisses the dialog; the counters were already reset by
		// dealTap.
		new AlertDialog.Builder(this).setTitle(
				R.string.failtitle).setMessage(
				R.string.failmsg).setPositiveButton(
				R.string.ensure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void startNextLevel() {

		// GameView gets the background and the level index, which chooses its tap regions and
		// restarts its redraw thread.
		mAssView.startNewLevel(mAssIdList[mAssId], mAssId);

		// Clears the previous level's lamps so that only this level's count is shown.
		mLampImgList.clear();
		mLampList.removeAllViews();
		mTryCount = 0;
		mTapCount = 0;

		for (int i = 0; i < LevelLampCount[mAssId]; i++) {
			ImageView lampView = new ImageView(this);
			mLampImgList.add(lampView);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 5;
			lampView.setImageResource(R.drawable.redlamp);
			mLampList.addView(lampView, layoutParams);
			// An already unlocked level gets a random row, so a replay does not repeat a pattern
			// the player already knows; the toast below reports the reshuffle.
			if(openlevel>mAssId){
			Random random = new Random();
			int r = random.nextInt();
			leveldata[mAssId][i] = Math.abs(r%2);
			}
		}
		if(openlevel>mAssId)
		Toast.makeText(this, R.string.reOrder, Toast.LENGTH_SHORT).show();

		// Help opens automatically once, on level 0 of the first run, and the flag is stored right
		// away so it is not shown again.
		if (mIsFirstTime && mAssId == 0) {
			mIsFirstTime = false;
			sp.edit().putBoolean("FirstTimeRun", false).commit();
			showHelper();
		}
		mTryCountimg1.setVisibility(View.INVISIBLE);
		mTryCountimg2.setImageResource(R.drawable.number0);
	}

	private void showHelper() {
		// The help message is the help text followed by the about text.
		String msg = getString(R.string.helpContent)
				+ getString(R.string.aboutContent);
		new AlertDialog.Builder(this).setTitle(R.string.help).setMessage(msg)
				.setPositiveButton(R.string.ensure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

}
