/*
 * Drives GameActivity under Robolectric through its own views, options menu, back key and alert
 * dialogs, then checks the game's statics on GameActivity and SephiaView (score, duration, grid
 * cells, the falling shape). Each test starts from launch(), which builds a fresh activity on the
 * paused main looper, so timers and posted work run only when a test calls idle. The helpers tap
 * buttons, press the down button with touch events, pick menu items by title and click buttons of
 * the alert dialog on screen, idling 100 ms after most actions so that queued work is handled.
 */
package com.solnetix.game.sephia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * One test for each thing the game does, then the rules they rest on. The game's statics outlive
 * a test, so each launch sets the ones the tests rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest implements ISephiaConstants {

	/**
	 * Drives the activity's lifecycle and window focus, which is how the tests trigger pausing,
	 * saving and teardown.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void launch() {
		// Gives every media source an empty info, so the players the game creates can be prepared
		// and started; soundPlaysAndItsFailureIsCaught swaps in a provider that throws.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Cleared before setup, so a top score that setup loads from a save replaces it, as
		// pauseSavesAndLaunchRestores checks with 40.
		GameActivity.mTopScore = 0;
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// The game's clock starts near 0 under Robolectric; a phone's is far past the first step.
		idle(1000);
	}

	/**
	 * Runs every main-looper message due within the span, in time order, while moving the clock
	 * forward; this is the only way the game's timers advance here.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The 100 ms idle lets the timer handle the click; smallRules shows that a second click made
	 * before idling is dropped.
	 */
	private void tap(int id) {
		activity.findViewById(id).performClick();
		idle(100);
	}

	/** Starts play with a long piece, which is placed flat on cells 5 to 8. */
	private void playLong() {
		SephiaView.sephiaShape.mType = TYPE_LONG;
		tap(R.id.imagePause);
		// Cell 6 comes first because that slot is ELEM_BASE, the cell the gravity test follows as
		// the piece falls.
		assertArrayEquals(new int[] {6, 5, 7, 8}, SephiaView.sephiaShape.mElements);
	}

	/**
	 * Uses touch events instead of a click and does not idle, so callers idle long enough for the
	 * drop to finish (900 ms in these tests).
	 */
	private void pressDown() {
		View down = activity.findViewById(R.id.imageDown);
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Builds the menu the way the activity does and matches items by their title string; if no
	 * title matches, nothing is selected and the method only idles.
	 */
	private void selectMenu(int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(activity.getString(title))) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		idle(100);
	}

	private AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, so null here means no alert is on screen;
		// click() on null fails the test with a NullPointerException.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void click(int button) {
		dialog().getButton(button).performClick();
		idle(100);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean paused() {
		// The tests take a visible pause image to mean the game is paused.
		return activity.findViewById(R.id.imagePause).getVisibility() == View.VISIBLE;
	}

	private int source(MediaPlayer player) {
		return shadowOf(player).getSourceResId();
	}

	/** Blocks the start cell, so that the next piece can't be placed. */
	private void gameOver() {
		SephiaView.sephiaGrid.setCell(START_CELL, TYPE_T);
		// The tap starts play, the next piece can't be placed on the taken cell, and the finish
		// dialog must appear.
		tap(R.id.imagePause);
		assertNotNull(dialog());
	}

	/**
	 * Cell index is row * PLAYFIELD_COLS + col, and -1 marks an empty cell; fillRow(28, 3) fills
	 * row 28 except column 3.
	 */
	private void fillRow(int row, int... gaps) {
		for (int col = 0; col < PLAYFIELD_COLS; col++) {
			SephiaView.sephiaGrid.setCell(row * PLAYFIELD_COLS + col, TYPE_T);
		}
		for (int col : gaps) SephiaView.sephiaGrid.setCell(row * PLAYFIELD_COLS + col, -1);
	}

	@Test
	public void launchShowsThePausedGame() {
		ViewGroup field = activity.findViewById(R.id.tetrisLayout);
		assertTrue(field.getChildAt(0) instanceof SephiaView);
		assertTrue(field.getChildAt(0).getWidth() > 0);
		assertEquals("0", text(R.id.textScore));
		assertEquals("00:00", text(R.id.textDurasi));
		assertEquals("0", text(R.id.textTopScore));
		assertNotNull(activity.findViewById(R.id.imageLogo));
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertTrue(paused());
		// While paused the clock doesn't count, so two idle seconds still show 00:00.
		idle(2000);
		assertEquals("00:00", text(R.id.textDurasi));
	}

	@Test
	public void pauseTapPlaysAndFocusLossPauses() {
		// After a game over, the tap restarts the game first.
		GameActivity.mCurrentScore = 7;
		// Close leaves isGameOver set, which is the case the next tap must handle by restarting.
		gameOver();
		click(DialogInterface.BUTTON_NEGATIVE);
		tap(R.id.imagePause);
		assertFalse(paused());
		assertFalse(SephiaView.sephiaShape.isGameOver);
		assertEquals(0, GameActivity.mCurrentScore);
		assertTrue(GameActivity.mMusicPlayer.isPlaying());
		assertEquals(R.raw.snd_background, source(GameActivity.mMusicPlayer));

		// Losing focus both pauses and releases the music player.
		controller.windowFocusChanged(false);
		assertTrue(paused());
		assertNull(GameActivity.mMusicPlayer);
	}

	@Test
	public void controlsMoveTurnAndDropThePiece() {
		playLong();
		tap(R.id.imageLeft);
		assertArrayEquals(new int[] {5, 4, 6, 7}, SephiaView.sephiaShape.mElements);
		assertEquals(R.raw.snd_swap, source(GameActivity.mSoundPlayer));
		tap(R.id.imageRight);
		assertArrayEquals(new int[] {6, 5, 7, 8}, SephiaView.sephiaShape.mElements);
		tap(R.id.imageRotateLeft);
		assertEquals(OR_NORTH, SephiaView.sephiaShape.mOrientation);
		// Negative cells lie above the top row: after the turn the standing piece reaches above
		// the field.
		assertArrayEquals(new int[] {6, -9, 21, -24}, SephiaView.sephiaShape.mElements);

		pressDown();
		idle(900);
		// The piece falls to the bottom of column 6, taking every row from 26 down.
		for (int row = 26; row < PLAYFIELD_ROWS; row++) {
			assertEquals(TYPE_LONG, SephiaView.sephiaGrid.getCell(row * PLAYFIELD_COLS + 6));
		}
	}

	@Test
	public void gravityClearsRowsAndScores() {
		// The gaps at columns 5 to 8 fit the flat long piece exactly, and the S block one row up
		// should drop into the bottom row once it is cleared.
		fillRow(PLAYFIELD_ROWS - 1, 5, 6, 7, 8);
		SephiaView.sephiaGrid.setCell((PLAYFIELD_ROWS - 2) * PLAYFIELD_COLS, TYPE_S);
		assertNull(activity.findViewById(R.id.imageLogo).getBackground());
		playLong();
		int next = SephiaView.sephiaShape.mNextType;
		assertNotNull(activity.findViewById(R.id.imageLogo).getBackground());

		// One step every GRAVITY_RATE ms at score 0.
		idle(800);
		// At 800 ms the base hasn't moved yet; by 1000 ms it has gone down one row, and one second
		// of play shows as 00:01.
		assertEquals(6, SephiaView.sephiaShape.mElements[ELEM_BASE]);
		idle(200);
		assertEquals(6 + C_DOWN, SephiaView.sephiaShape.mElements[ELEM_BASE]);
		assertEquals("00:01", text(R.id.textDurasi));

		// The row is cleared, the row above comes down, and a falling piece scores twice.
		pressDown();
		idle(900);
		assertEquals("2", text(R.id.textScore));
		assertEquals(R.raw.snd_complete, source(GameActivity.mSoundPlayer));
		assertEquals(TYPE_S, SephiaView.sephiaGrid.getCell((PLAYFIELD_ROWS - 1) * PLAYFIELD_COLS));
		assertEquals(-1, SephiaView.sephiaGrid.getCell((PLAYFIELD_ROWS - 1) * PLAYFIELD_COLS + 1));

		idle(1000);
		// The next piece enters at the start cell one step after the landing.
		assertEquals(next, SephiaView.sephiaGrid.getCell(START_CELL));
	}

	@Test
	public void gameOverShowsTheFinishDialog() {
		// A score of 0 doesn't beat the top score of 0, so the plain game-over message shows.
		GameActivity.mCurrentScore = 0;
		gameOver();
		assertEquals(activity.getString(R.string.text_gameover), shadowOf(dialog()).getMessage());
		assertTrue(paused());

		// Play again restarts, paused.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(SephiaView.sephiaShape.isGameOver);
		assertEquals(-1, SephiaView.sephiaGrid.getCell(START_CELL));
		assertTrue(paused());

		// A score above the top score becomes the top score; Close leaves the game over, paused.
		GameActivity.mCurrentScore = 5;
		gameOver();
		assertEquals(activity.getString(R.string.text_gameover_highscore), shadowOf(dialog()).getMessage());
		assertEquals(5, GameActivity.mTopScore);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(paused());
		assertTrue(SephiaView.sephiaShape.isGameOver);
	}

	@Test
	public void optionsMenuResetsAndCloses() {
		GameActivity.mCurrentScore = 3;
		// The play tap is undone: opening the reset confirmation leaves the game paused.
		tap(R.id.imagePause);
		selectMenu(R.string.text_reset);
		assertEquals(activity.getString(R.string.text_reset_confirm), shadowOf(dialog()).getMessage());
		assertTrue(paused());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, GameActivity.mCurrentScore);

		selectMenu(R.string.text_reset);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, GameActivity.mCurrentScore);
		assertTrue(paused());

		selectMenu(R.string.text_close);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksBeforeClosing() {
		// A down and up back key opens the same confirmation as onBackPressed below; Cancel keeps
		// the activity open.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.text_close_confirm), shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		tap(R.id.imagePause);
		activity.onBackPressed();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// The ended game's timer stops with its view.
		controller.pause().stop().destroy();
		// After destroy, two idle seconds must not change the duration.
		int duration = GameActivity.mCurrentDuration;
		idle(2000);
		assertEquals(duration, GameActivity.mCurrentDuration);
	}

	@Test
	public void pauseSavesAndLaunchRestores() {
		playLong();
		GameActivity.mCurrentScore = 12;
		GameActivity.mCurrentDuration = 65;
		GameActivity.mTopScore = 40;
		SephiaView.sephiaGrid.setCell(PLAYFIELD_ROWS * PLAYFIELD_COLS - 1, TYPE_BS);
		int next = SephiaView.sephiaShape.mNextType;
		// Focus loss pauses play, and the lifecycle calls that follow save the score, duration,
		// top score, grid and both pieces.
		controller.windowFocusChanged(false).pause().stop().destroy();

		GameActivity.mTopScore = 0;
		launch();
		assertEquals(12, GameActivity.mCurrentScore);
		assertEquals(65, GameActivity.mCurrentDuration);
		assertEquals(40, GameActivity.mTopScore);
		assertEquals(TYPE_BS, SephiaView.sephiaGrid.getCell(PLAYFIELD_ROWS * PLAYFIELD_COLS - 1));
		assertEquals(TYPE_LONG, SephiaView.sephiaGrid.getCell(5));
		assertEquals(TYPE_LONG, SephiaView.sephiaShape.mType);
		assertEquals(next, SephiaView.sephiaShape.mNextType);
		assertTrue(SephiaView.sephiaShape.isInited);
		assertArrayEquals(new int[] {6, 5, 7, 8}, SephiaView.sephiaShape.mElements);

		// A game saved by another package is not loaded.
		controller.pause().stop().destroy();
		// The "GAME" preference holds the name the saved game was written under; a different value
		// makes launch skip the load, so score and grid start empty.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("GAME", "other.game").commit();
		launch();
		assertEquals(0, GameActivity.mCurrentScore);
		assertEquals(-1, SephiaView.sephiaGrid.getCell(5));
	}

	@Test
	public void soundPlaysAndItsFailureIsCaught() {
		// A move while paused still plays the swap sound.
		tap(R.id.imageLeft);
		assertTrue(GameActivity.mSoundPlayer.isPlaying());
		assertEquals(R.raw.snd_swap, source(GameActivity.mSoundPlayer));

		// MediaPlayer.create fails for an unknown source; play goes on without music.
		controller.windowFocusChanged(false);
		// With the provider throwing, the music player can't be created, yet the tap still starts
		// play and mMusicPlayer stays null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			throw new IllegalArgumentException("unknown source");
		});
		tap(R.id.imagePause);
		assertFalse(paused());
		assertNull(GameActivity.mMusicPlayer);
	}

	@Test
	public void interstitialRestartsOnceAMinuteHasPassed() {
		// Moves the clock past a full minute; the positive button must still restart the game with
		// score 0.
		idle(60000);
		GameActivity.mCurrentScore = 9;
		gameOver();
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(SephiaView.sephiaShape.isGameOver);
		assertEquals(0, GameActivity.mCurrentScore);
	}

	@Test
	public void updatePointsClearsFullRows() {
		SephiaGrid grid = SephiaView.sephiaGrid;
		fillRow(29);
		fillRow(28, 3);
		grid.setCell(27 * PLAYFIELD_COLS, TYPE_S);
		// One full row scores 1; row 28 drops to 29, so its gap at column 3 is now in the bottom
		// row, and the S block moves from row 27 to 28.
		assertEquals(1, grid.updatePoints());
		assertEquals(-1, grid.getCell(29 * PLAYFIELD_COLS + 3));
		assertEquals(TYPE_S, grid.getCell(28 * PLAYFIELD_COLS));

		fillRow(29);
		fillRow(28);
		grid.setCell(26 * PLAYFIELD_COLS + 1, TYPE_L);
		grid.setCell(27 * PLAYFIELD_COLS + 2, TYPE_S);
		// Two full rows score 4, and every block above falls two rows: the L from 26 to 28, the S
		// from 27 to 29.
		assertEquals(4, grid.updatePoints());
		assertEquals(TYPE_L, grid.getCell(28 * PLAYFIELD_COLS + 1));
		assertEquals(TYPE_S, grid.getCell(29 * PLAYFIELD_COLS + 2));
		assertEquals(-1, grid.getCell(29 * PLAYFIELD_COLS));

		// With no full row nothing scores, and the drop sound is played instead of the completion
		// sound.
		assertEquals(0, grid.updatePoints());
		assertEquals(R.raw.snd_drop, source(GameActivity.mSoundPlayer));
	}

	@Test
	public void movesStopAtWallsAndLockedCells() {
		playLong();
		// Cell 9 blocks the move right (5–8 to 6–9) and cell 21 blocks the turn, so both are
		// refused and the piece stays as it was.
		SephiaView.sephiaGrid.setCell(9, TYPE_T);
		SephiaView.sephiaGrid.setCell(21, TYPE_T);
		tap(R.id.imageRight);
		tap(R.id.imageRotateLeft);
		assertArrayEquals(new int[] {6, 5, 7, 8}, SephiaView.sephiaShape.mElements);
		assertEquals(START_ORIENTATION, SephiaView.sephiaShape.mOrientation);
		SephiaView.sephiaGrid.setCell(9, -1);
		SephiaView.sephiaGrid.setCell(21, -1);

		// Five moves bring the leftmost cell from column 5 to column 0, so the sixth checks that
		// the wall stops it.
		for (int i = 0; i < 6; i++) tap(R.id.imageLeft);
		assertEquals(0, SephiaView.sephiaGrid.getColumn(SephiaView.sephiaShape.mElements[ELEM_1]));
		// A standing long piece at each wall.
		tap(R.id.imageRotateLeft);
		for (int i = 0; i < 2; i++) tap(R.id.imageLeft);
		// floorMod keeps negative cells above the field in the right column, where % would give a
		// negative remainder.
		for (int cell : SephiaView.sephiaShape.mElements) assertEquals(0, Math.floorMod(cell, PLAYFIELD_COLS));
		for (int i = 0; i < 15; i++) tap(R.id.imageRight);
		for (int cell : SephiaView.sephiaShape.mElements) assertEquals(PLAYFIELD_COLS - 1, Math.floorMod(cell, PLAYFIELD_COLS));
	}

	@Test
	public void landingPlacesTheNextPieceOnTheFollowingStep() {
		playLong();
		pressDown();
		idle(900);
		// Right after landing the next piece is not yet placed, so the start cell is still free.
		assertFalse(SephiaView.sephiaShape.isInited);
		assertEquals(-1, SephiaView.sephiaGrid.getCell(START_CELL));
		assertEquals(TYPE_LONG, SephiaView.sephiaGrid.getCell(29 * PLAYFIELD_COLS + 6));

		// The start cell is taken: the game is over, and the dialog shows once.
		SephiaView.sephiaGrid.setCell(START_CELL, TYPE_T);
		// The blocked start cell ends the game on a later step, and later steps don't show the
		// dialog again.
		idle(2000);
		assertTrue(SephiaView.sephiaShape.isGameOver);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void smallRules() {
		GameActivity.mCurrentScore = 950;
		playLong();
		// A score of 950 moves the game to GRAVITY_HIGH.
		assertEquals(SephiaView.GRAVITY_HIGH, GameActivity.mGravity);

		// A second tap before the timer handles the first is dropped.
		activity.findViewById(R.id.imageLeft).performClick();
		// Only the left move counts, so the base goes from column 6 to 5.
		activity.findViewById(R.id.imageRight).performClick();
		idle(50);
		assertEquals(5, SephiaView.sephiaShape.mElements[ELEM_BASE] % PLAYFIELD_COLS);

		// 125 seconds is 2 minutes and 5 seconds, shown as 02:05.
		GameActivity.mCurrentDuration = 125;
		GameActivity.updateStatistic();
		assertEquals("02:05", text(R.id.textDurasi));
	}
}
