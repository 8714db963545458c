package com.fenvadex.kissbaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The launcher screen. Records the screen size that GameView draws into, and Start opens the
 * first level not yet cleared.
 */
public class TitleActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constants.screenWidth = dm.widthPixels;
		Constants.screenHeight = dm.heightPixels;

		findViewById(R.id.StartBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "OpenLevel" counts the cleared levels; after the last one it stays on level 11.
				int openlevel = getSharedPreferences("KissBaby", Context.MODE_PRIVATE).getInt("OpenLevel", 0);
				Intent it = new Intent(TitleActivity.this, BeatActivity.class);
				it.putExtra("AssId", Math.min(openlevel, 11));
				startActivity(it);
			}
		});
	}
}
