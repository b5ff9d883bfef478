package com.solnetix.game.sephia;

import java.util.Random;

/**
 * The piece that SephiaView drives. Its cells are the base cell plus the three SHAPE_TABLE
 * offsets of its type and orientation, and they reach the field only through
 * SephiaView.sephiaGrid.tryToMoveCells.
 */
public class SephiaShape implements ISephiaConstants {

	public boolean isGameOver;
	public boolean isInited;
	public int mState;
	public int mType;
	public int mNextType;
	public int mOrientation;
	public int[] mElements = new int[MAX_ELEMENTS];

	private Random mRandom = new Random();

	public void init() {
		isGameOver = false;
		isInited = false;
		mState = STATE_USER;
		mOrientation = START_ORIENTATION;
		mType = mRandom.nextInt(TYPE_MAX_TYPES);
		mNextType = mRandom.nextInt(TYPE_MAX_TYPES);
		clearElements();
	}

	/**
	 * Places the piece when none stands in the grid, else moves it one row down. Returns true
	 * only when the piece has landed; the next one is placed on the following call, after the
	 * grid has cleared its full rows.
	 */
	public boolean addGravity() {
		if (!isInited) {
			if (moveCells(getCells(START_CELL, START_ORIENTATION), START_ORIENTATION)) {
				isInited = true;
				mState = STATE_USER;
				GameActivity.updateSpawn(mNextType);
			} else {
				isGameOver = true;
			}
			return false;
		}

		if (moveCells(getCellsBy(C_DOWN), mOrientation)) {
			return false;
		}

		// The landed cells now belong to the field.
		mState = STATE_LOCKED;
		clearElements();
		mType = mNextType;
		mNextType = mRandom.nextInt(TYPE_MAX_TYPES);
		mOrientation = START_ORIENTATION;
		isInited = false;
		return true;
	}

	public void update(int action) {
		if (!isInited || mState != STATE_USER) {
			return;
		}

		switch (action) {
			case ACTION_STRAFE_LEFT:
			case ACTION_STRAFE_RIGHT:
				int by = (action == ACTION_STRAFE_LEFT ? C_LEFT : C_RIGHT);
				int wall = (action == ACTION_STRAFE_LEFT ? 0 : PLAYFIELD_COLS - 1);
				// getColumn gives no real column above the field, and the grid lets a piece
				// standing in one column wrap, so each cell's column is checked here.
				for (int i = 0; i < mElements.length; i++) {
					if (Math.floorMod(mElements[i], PLAYFIELD_COLS) == wall) {
						return;
					}
				}
				moveCells(getCellsBy(by), mOrientation);
				break;
			case ACTION_ROTATE_L:
			case ACTION_ROTATE_R:
				int orientation = Math.floorMod(mOrientation + (action == ACTION_ROTATE_L ? ROT_LEFT : ROT_RIGHT), SHAPE_TABLE_ROWS_PER_TYPE);
				moveCells(getCells(mElements[ELEM_BASE], orientation), orientation);
				break;
			case ACTION_MAKE_FALL:
				mState = STATE_FALLING;
				break;
			default:
				break;
		}
	}

	public boolean IsFalling() {
		return mState == STATE_FALLING;
	}

	/**
	 * A landed shape takes the player's controls again; a falling piece keeps falling.
	 */
	public void resetState() {
		if (mState == STATE_LOCKED) {
			mState = STATE_USER;
		}
	}

	private void clearElements() {
		for (int i = 0; i < mElements.length; i++) {
			mElements[i] = DONT_CHECK_CELL;
		}
	}

	private int[] getCells(int base, int orientation) {
		int row = mType * SHAPE_TABLE_TYPE_OFFSET + orientation * SHAPE_TABLE_ELEMS_PER_ROW;
		return new int[] {
			base,
			base + SHAPE_TABLE[row + SHAPE_TABLE_ELEMS_1],
			base + SHAPE_TABLE[row + SHAPE_TABLE_ELEMS_2],
			base + SHAPE_TABLE[row + SHAPE_TABLE_ELEMS_3]
		};
	}

	private int[] getCellsBy(int offset) {
		int[] cells = mElements.clone();
		for (int i = 0; i < cells.length; i++) {
			cells[i] += offset;
		}
		return cells;
	}

	/**
	 * mElements and mOrientation change only when the grid takes the move.
	 */
	private boolean moveCells(int[] newCells, int orientation) {
		if (!SephiaView.sephiaGrid.tryToMoveCells(mElements, newCells, mType)) {
			return false;
		}
		mElements = newCells;
		mOrientation = orientation;
		return true;
	}
}
