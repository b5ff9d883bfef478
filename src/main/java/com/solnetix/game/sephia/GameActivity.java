/*
 * Hosts the falling-block game screen: it lays out the board, score, time and preview widgets,
 * maps the on-screen buttons to actions on a SephiaView, and passes lifecycle events on to it
 * (save on pause, deactivate on focus loss, release audio on destroy). Context, resources, both
 * media players, counters and widgets live in static fields, so classes such as SephiaGrid can
 * play sounds, load tile bitmaps and refresh the display through static calls without a reference
 * to the activity. onCreate fills those statics before the game view is built, and the static
 * helpers depend on that.
 */
package com.solnetix.game.sephia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GameActivity extends Activity {

	/**
	 * Set in onCreate and pointing at the most recently created activity and its views; the static
	 * helpers below read them directly.
	 */
	public static Context mPackageContext = null;
	public static Resources mPackageResources = null;
	public static String mPackageName;
	public static MediaPlayer mMusicPlayer = null;
	public static MediaPlayer mSoundPlayer = null;
	/**
	 * Only rendered here, by updateStatistic, which treats mCurrentDuration as a count of seconds.
	 */
	public static int mTopScore = 0;
	public static int mCurrentScore = 0;
	public static int mCurrentDuration = 0;
	public static ImageView mImagePause = null;
	public static ImageView mImageLogo = null;
	public static TextView mTextScore = null;
	public static TextView mTextDurasi = null;
	public static TextView mTextTopScore = null;
	public static int mGravity = 0;
	
	/**
	 * Tile images indexed by block type ID: SephiaGrid scales entry i into its bitmap for type i,
	 * so this order fixes which image each type shows.
	 */
	public static int[] icons = new int[] {
        R.drawable.box01,
        R.drawable.box02,
        R.drawable.box03,
        R.drawable.box04,
        R.drawable.box05,
        R.drawable.box06,
        R.drawable.box07 
    };
	
	// View
	private RelativeLayout TetrisLayout;
	private SephiaView sephiaView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		
		// Init First
		mPackageName = this.getPackageName();
		// These statics are set before start(), since SephiaGrid reads mPackageResources for its
		// bitmaps and playSound and playMusic use mPackageContext.
		mPackageResources = getResources();
		mPackageContext = this;
		mImagePause = this.findViewById(R.id.imagePause);
		mImageLogo = this.findViewById(R.id.imageLogo);
		mTextScore = this.findViewById(R.id.textScore);
		mTextDurasi = this.findViewById(R.id.textDurasi);
		mTextTopScore = this.findViewById(R.id.textTopScore);
		
		// Advertisement
		AdView mAdView = this.findViewById(R.id.adView);
		// Marks the emulator and one listed device as test devices, so those receive test ads.
		AdRequest.Builder mAdRequestBuilder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID");
		AdRequest mAdRequest = mAdRequestBuilder.build();
		
		mAdView.loadAd(mAdRequest);
		
		// Start The Game
		this.start();
	}
	
	private void start() {
		// Create Game View Layout
		sephiaView = new SephiaView(this);
		// The view starts inactive; in this class only the pause image's click sets it active.
		sephiaView.setActive(false);
		TetrisLayout = this.findViewById(R.id.tetrisLayout);
		TetrisLayout.addView(sephiaView);
		
		// Control
		this.findViewById(R.id.imageLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sephiaView.setAction(ISephiaConstants.ACTION_STRAFE_LEFT);
			}
		});
		this.findViewById(R.id.imageRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sephiaView.setAction(ISephiaConstants.ACTION_STRAFE_RIGHT);
			}
		});
		this.findViewById(R.id.imageDown).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dropping reacts on ACTION_DOWN, so it fires as soon as the finger lands rather
				// than on release as the click listeners do; returning false leaves the event
				// unconsumed.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					sephiaView.setAction(ISephiaConstants.ACTION_MAKE_FALL);
				}
				return false;
			}
		});
		this.findViewById(R.id.imageRotateLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sephiaView.setAction(ISephiaConstants.ACTION_ROTATE_L);
			}
		});
		mImagePause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button resumes a paused game or, after game over, resets the board
				// first.
				if(sephiaView.isGameOver()) sephiaView.restartGame();
				sephiaView.setActive(true);
			}
		});
		
		// Start the game
		sephiaView.loadGame();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The players are static, so they are stopped and released here to free their native media
		// resources.
		releaseMusic();
		releaseSound();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(this.getString(R.string.app_name));
		builder.setMessage(this.getString(R.string.text_close_confirm));
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameActivity.this.finish();
	               dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sephiaView.saveGame();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Losing focus to a dialog, the menu or another app pauses the game; regaining focus does
		// not resume it, the player taps the pause image.
		if(!hasFocus) {
			sephiaView.setActive(false);
	   }
	   super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(this.getString(R.string.text_reset));
		menu.add(this.getString(R.string.text_close));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items carry no IDs, so the choice is matched by title against the same string resources
        // used in onCreateOptionsMenu.
        if(item.getTitle().equals(this.getString(R.string.text_reset))) sephiaView.showRestartDialog();
        if(item.getTitle().equals(this.getString(R.string.text_close))) this.finish();
        return super.onMenuItemSelected(featureId, item);
    }
	
	public static void playMusic(int resId) {
		// -1 means no track; otherwise the current music is released first, so only one music
		// player exists at a time.
		if(resId == -1) return;
		
		try {
			releaseMusic();
			// MediaPlayer.create returns null when the resource cannot be prepared; the resulting
			// exception is caught and printed, leaving no music playing.
			mMusicPlayer = MediaPlayer.create(mPackageContext, resId);
			mMusicPlayer.setLooping(true);
			mMusicPlayer.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void releaseMusic() {
		if(mMusicPlayer != null) {
			if(mMusicPlayer.isPlaying()) mMusicPlayer.stop();
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}
	
	/**
	 * Effects share one player, so starting a new effect stops and releases the previous one and
	 * effects never overlap.
	 */
	public static void playSound(int resId) {
		if(resId == -1) return;
		
		try {
			releaseSound();
			mSoundPlayer = MediaPlayer.create(mPackageContext, resId);
			mSoundPlayer.setLooping(false);
			mSoundPlayer.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void releaseSound() {
		if(mSoundPlayer != null) {
			if(mSoundPlayer.isPlaying()) mSoundPlayer.stop();
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
	}
	
	public static void updateSpawn(int spawnMovedType) {
		mImageLogo.setBackgroundDrawable(new BitmapDrawable(SephiaView.sephiaGrid.drawNextMove(spawnMovedType, SephiaView.sephiaPaint)));
	}
	
	public static void updateStatistic() {
		// Splits seconds into an mm:ss label: 125 gives 2 and 5, shown as 02:05, while 6000 or
		// more shows three minute digits.
		long tmpMinute = mCurrentDuration / 60;
		long tmpSecond = mCurrentDuration % 60;
		
		mTextTopScore.setText(String.valueOf(mTopScore));
		mTextScore.setText(String.valueOf(mCurrentScore));
		mTextDurasi.setText(String.format("%02d", tmpMinute) + ":" + String.format("%02d", tmpSecond));
	}	
}
