/*
 * Launches GameActivity under Robolectric and carries out the words of the "taps" system property
 * in order, as taps, menu choices, key presses and lifecycle events. After each known word it
 * advances the main looper by 1000 ms for "wait" and by 100 ms for any other word, then prints a
 * status line. At the end it prints the grid, one line per row. Unknown words are reported and
 * skipped without moving time.
 */
package com.solnetix.game.sephia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: launches GameActivity under Robolectric, the host that stands in for a phone, and
 * carries out the words of -Dtaps in order. Its name is outside surefire's test names, so it runs
 * only as: mvn -q test -Dtest=Play -Dtaps="pause wait left right rotate down".
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	/**
	 * Replaced by the "again" word, so tap and status always read the current activity through it.
	 */
	private ActivityController<GameActivity> controller;

	@Test
	public void play() {
		// MediaPlayer opens the raw sounds only when Robolectric knows them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		controller = Robolectric.buildActivity(GameActivity.class).setup();

		// Words are split on runs of whitespace; an empty or missing property gives one empty
		// word, which is skipped.
		for (String word : System.getProperty("taps", "").trim().split("\\s+")) {
			if (word.isEmpty()) continue;
			if (!tap(word)) {
				System.out.println(word + ": unknown word, skipped");
				continue;
			}
			// "wait" does nothing but let 1000 ms of game time pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(word.equals("wait") ? 1000 : 100));
			System.out.println(status(word));
		}

		for (int row = 0; row < ISephiaConstants.PLAYFIELD_ROWS; row++) {
			StringBuilder line = new StringBuilder();
			for (int col = 0; col < ISephiaConstants.PLAYFIELD_COLS; col++) {
				int cell = SephiaView.sephiaGrid.getCell(row * ISephiaConstants.PLAYFIELD_COLS + col);
				// Negative cells are printed as "."; each other cell is printed as its type
				// number.
				line.append(cell < 0 ? "." : String.valueOf(cell));
			}
			System.out.println(line);
		}
	}

	/**
	 * For the view clicks, the result is performClick's own result, so a view with no click
	 * listener is reported as an unknown word.
	 */
	private boolean tap(String word) {
		GameActivity activity = controller.get();
		// Read before the word acts, so "ok" and "cancel" press a button on the dialog that was
		// showing before this word.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		switch (word) {
			case "pause": return activity.findViewById(R.id.imagePause).performClick();
			case "left": return activity.findViewById(R.id.imageLeft).performClick();
			case "right": return activity.findViewById(R.id.imageRight).performClick();
			case "rotate": return activity.findViewById(R.id.imageRotateLeft).performClick();
			case "down":
				View down = activity.findViewById(R.id.imageDown);
				down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
				return true;
			case "wait": return true;
			case "reset":
			case "close":
				RoboMenu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					// Picks any item whose title equals the word, ignoring case; if none matches,
					// nothing happens but the word still counts as done.
					if (item.getTitle().toString().equalsIgnoreCase(word)) {
						activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
					}
				}
				return true;
			case "back":
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return true;
			case "ok":
			case "cancel":
				// With no dialog showing, "ok" and "cancel" do nothing.
				if (dialog != null && dialog.isShowing()) {
					dialog.getButton(word.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				}
				return true;
			case "away":
				controller.windowFocusChanged(false);
				return true;
			case "again":
				// Ends the activity the same way pauseSavesAndLaunchRestores does, then builds a
				// new one, which loads the saved game.
				controller.windowFocusChanged(false).pause().stop().destroy();
				controller = Robolectric.buildActivity(GameActivity.class).setup();
				return true;
			default: return false;
		}
	}

	private String status(String word) {
		GameActivity activity = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return word
				+ "  score " + ((TextView)activity.findViewById(R.id.textScore)).getText()
				+ "  time " + ((TextView)activity.findViewById(R.id.textDurasi)).getText()
				+ "  top " + ((TextView)activity.findViewById(R.id.textTopScore)).getText()
				+ (GameActivity.mImagePause.getVisibility() == View.VISIBLE ? "  paused" : "  playing")
				+ (activity.isFinishing() ? "  finished" : "")
				+ (dialog != null && dialog.isShowing() ? "  dialog: " + shadowOf(dialog).getMessage() : "");
	}
}
