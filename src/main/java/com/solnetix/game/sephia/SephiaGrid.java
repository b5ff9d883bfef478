/*
 * Holds the playfield as a flat row-major array of block type IDs, with -1 for an empty cell, and
 * applies the grid rules: checking and applying a piece move, clearing full rows with scoring, and
 * painting tiles scaled to the view size. A piece is a set of cell positions; callers pass its
 * current and proposed positions to tryToMoveCells, and negative positions stand for cells above
 * the visible field. setBackGroundDimentions must run before paint, since it builds the scaled
 * bitmaps that paint draws. drawNextMove separately renders a small preview of a block type from
 * SHAPE_TABLE.
 */
package com.solnetix.game.sephia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SephiaGrid implements ISephiaConstants {

	/**
	 * One scaled bitmap per type ID, filled from GameActivity.icons by setBackGroundDimentions;
	 * entries stay null until then.
	 */
	private Bitmap[] mBitmaps = new Bitmap[ISephiaConstants.TYPE_MAX_TYPES];

	/**
	 * Index is row * PLAYFIELD_COLS + column, with row 0 at the top.
	 */
	private int[] mCells = new int[PLAYFIELD_COLS * PLAYFIELD_ROWS];
	private int mLeft;
	private int mTop;
	private int mRight;
	private int mBottom;
	private int mTileWidth;
	private int mTileHeight;

	public SephiaGrid() {
		init();
	}

	public void init() {
		for (int i = 0; i < mCells.length; i++) {
			mCells[i] = -1;
		}
	}

	/**
	 * Scans from the bottom row up; a full row is overwritten by the rows above it moving down
	 * one, and the same index is tested again, since the row that dropped in may be full too.
	 * Score is count * 2^(count-1): 1 row gives 1, 2 give 4, 3 give 12, 4 give 32, and with none
	 * (int)Math.pow(2, -1) is 0, so the result is 0.
	 */
	public int updatePoints() {
		int matchCount = 0;
		
		for (int row = PLAYFIELD_ROWS - 1; row >= 0; row--) {
			while (isRowComplete(row)) {
				++matchCount;
				if (row > 0) {
					collapseRow(row - 1);
				} else {
					// A full top row has nothing above it to drop, so it is only emptied.
					clearRow(0);
				}
			}
		}
		
		GameActivity.playSound(matchCount == 0 ? R.raw.snd_drop : R.raw.snd_complete);
		
		return matchCount * (int)Math.pow(2, matchCount - 1);
	}

	public void setBackGroundDimentions(int width, int height) {
		mTop = 0;
		mLeft = 0;
		// Integer division can leave mRight and mBottom short of the view size: a width of 305
		// over 10 columns gives 30-pixel tiles and mRight 300.
		mTileWidth = (width / PLAYFIELD_COLS);
		mTileHeight = (height / PLAYFIELD_ROWS);
		mRight = mLeft + (mTileWidth * PLAYFIELD_COLS);
		mBottom = mTop + (mTileHeight * PLAYFIELD_ROWS);
		
		// The bitmaps are rebuilt at the new tile size on every call.
		for(int i = 0; i < GameActivity.icons.length; i++) {
			mBitmaps[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(GameActivity.mPackageResources, GameActivity.icons[i]), mTileWidth, mTileHeight, false);
		}
		
	}

	public int getLength() {
		return mCells.length;
	}

	public int getCell(int position) {
		return mCells[position];
	}

	public void setCell(int position, int typeID) {
		mCells[position] = typeID;
	}

	public int getColumn(int position) {
		// Negative positions are above the field. For example, -1 gives column -2 and row -1 (see
		// getRow), and -15 gives row -1.
		return position < 0 ? -1 * ((Math.abs(position) % PLAYFIELD_COLS) + 1) : (position % PLAYFIELD_COLS);
	}

	/**
	 * Negative positions map to negative rows in blocks of PLAYFIELD_COLS: -1 through
	 * -PLAYFIELD_COLS give row -1, and the next PLAYFIELD_COLS positions give row -2.
	 */
	public int getRow(int position) {
		return position < 0 ? -1 * (((Math.abs(position) - 1) / PLAYFIELD_COLS) + 1) : (position / PLAYFIELD_COLS);
	}

	public boolean isCellValid(int position) {
		return position >= 0 && position < mCells.length;
	}

	public boolean isCellFree(int position) {
		return isCellValid(position) && mCells[position] == -1;
	}

	/**
	 * Shifts a copy of the proposed cells so the first lands on START_CELL, then compares each
	 * cell's row offset from the first cell before and after the shift; any difference rejects the
	 * move, because the cells no longer keep the same row layout against a fixed anchor.
	 */
	private boolean checkForRunOff(int[] curCells, int[] newCells) {
		int offset = 0;
		boolean valid = true;
		int[] newCellsSafe = newCells.clone();

		// Runs backwards so index 0 is rewritten last; every other entry is offset by the original
		// first value, and index 0 becomes exactly START_CELL.
		for (offset = newCellsSafe.length - 1; offset >= 0; --offset) {
			newCellsSafe[offset] -= newCellsSafe[0];
			newCellsSafe[offset] += START_CELL;
		}

		for (offset = 0; offset < newCells.length; ++offset) {
			int rowRaw = (getRow(newCells[offset]) - getRow(newCells[0]));
			int rowSafe = (getRow(newCellsSafe[offset]) - getRow(newCellsSafe[0]));
			valid = rowRaw == rowSafe;
			if (!valid) {
				break;
			}
		}

		return valid;
	}

	/**
	 * Each proposed cell not already part of the piece must be free or above the field; one
	 * occupied or out-of-range cell rejects the whole move. If every proposed cell already belongs
	 * to the piece, the flag stays false and nothing changes.
	 */
	public boolean tryToMoveCells(int[] curCells, int[] newCells, int typeID) {
		boolean acceptableMove = false;
		boolean moveIsMade = false;

		if (checkForRunOff(curCells, newCells)) {
			for (int i = 0; i < newCells.length; i++) {
				boolean thisIsOffMap = (newCells[i] < 0); 

				if (!isArrayContain(newCells[i], curCells)) {
					if (isCellFree(newCells[i]) || thisIsOffMap) {
						acceptableMove = true;
					} else {
						acceptableMove = false;
						break;
					}
				}
			}

			if (acceptableMove) {
				// Old cells are cleared before new ones are written, so cells shared by both
				// positions end up holding the type rather than -1.
				for (int i = 0; i < curCells.length; i++) {
					if (isCellValid(curCells[i])) {
						mCells[curCells[i]] = -1;
					}
				}
				for (int i = 0; i < newCells.length; i++) {
					boolean thisIsOffMap = newCells[i] < 0;

					// Cells above the field are not stored; they exist only in the caller's
					// position array.
					if (!thisIsOffMap) {
						mCells[newCells[i]] = typeID;
					}
				}
				moveIsMade = true;
			}
		}
		return moveIsMade;
	}

	public void paint(Canvas canvas, Paint paint) {
		// Filling with transparent means only occupied cells produce visible pixels.
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(mLeft, mTop, mRight, mBottom, paint);

		for (int i = 0; i < mCells.length; i++) {
			int typeID = mCells[i];
			if (typeID >= 0) {
				int l = mLeft + ((i % PLAYFIELD_COLS) * mTileWidth);
				int t = mTop + ((i / PLAYFIELD_COLS) * mTileHeight);

				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawBitmap(mBitmaps[typeID], l, t, paint);
			}
		}
	}

	private void collapseRow(int row) {
		// Copies each row one row down, starting from the lowest, so every destination has already
		// been moved before it is overwritten; each source is then cleared, leaving row 0 empty.
		for (int r = row; r >= 0; r--) {
			shiftRowBy(r, PLAYFIELD_COLS);
			clearRow(r);
		}
	}

	private void shiftRowBy(int row, int nBy) {
		for (int i = 0; i < PLAYFIELD_COLS; i++) {
			int index = (row * PLAYFIELD_COLS) + i;
			mCells[index + nBy] = mCells[index];
		}
	}

	private void clearRow(int row) {
		for (int i = 0; i < PLAYFIELD_COLS; i++) {
			mCells[(row * PLAYFIELD_COLS) + i] = -1;
		}
	}

	private boolean isRowComplete(int row) {
		for (int i = 0; i < PLAYFIELD_COLS; i++) {
			if (mCells[(row * PLAYFIELD_COLS) + i] == -1) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isArrayContain(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) return true;
		}
		return false;
	}

	/**
	 * Draws SHAPE_TABLE_ROWS_PER_TYPE white 5x5 squares on a 32x32 bitmap around the centre
	 * (16,16), on an 8-pixel grid, reading that many table entries from newType *
	 * SHAPE_TABLE_TYPE_OFFSET + SHAPE_TABLE_ROWS_PER_TYPE - 1.
	 */
	public Bitmap drawNextMove(int newType, Paint paint) {
		int next_element = newType * SHAPE_TABLE_TYPE_OFFSET + (SHAPE_TABLE_ROWS_PER_TYPE - 1);
		int startx = 16;
        int starty = 16;
        int tmpx = startx, tmpy = starty;
        Bitmap botDummy = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // The colour and style stay changed on the caller's Paint; paint() sets its own before
        // drawing.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        Canvas botCanvas = new Canvas(botDummy);

        for (int i = 0; i < SHAPE_TABLE_ROWS_PER_TYPE; i++) {
            // Each square is drawn before the entry with the same index is read, so the first
            // square sits at the centre and each entry places the next square relative to the
            // centre, not to the previous square.
            botCanvas.drawRect(tmpx, tmpy, tmpx + 5, tmpy + 5, paint);
            switch (SHAPE_TABLE[next_element + i]) {
                case C_UP + C_LEFT:
                    tmpx = startx - 8;
                    tmpy = starty - 8;
                    break;
                case C_UP:
                    tmpx = startx;
                    tmpy = starty - 8;
                    break;
                case C_UP + C_RIGHT:
                    tmpx = startx + 8;
                    tmpy = starty - 8;
                    break;
                case C_LEFT:
                    tmpx = startx - 8;
                    tmpy = starty;
                    break;
                case C_RIGHT:
                    tmpx = startx + 8;
                    tmpy = starty;
                    break;
                case 2 * C_RIGHT:
                    tmpx = startx - 16;
                    tmpy = starty;
                    break;
                case C_DOWN + C_LEFT:
                    tmpx = startx - 8;
                    tmpy = starty + 8;
                    break;
                case C_DOWN:
                    tmpx = startx;
                    tmpy = starty + 8;
                    break;
                case C_DOWN + C_RIGHT:
                    tmpx = startx + 8;
                    tmpy = starty + 8;
                    break;
                // An unmatched entry keeps the last position, so the next square is drawn over the
                // previous one.
                default:
                	break;
            }
        }
        return botDummy;
	}
}
