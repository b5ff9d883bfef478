/*
 * Shared constants for a 15-by-30 playfield stored row-major in a flat array, so moving one row
 * means adding or subtracting PLAYFIELD_COLS and moving one column means adding or subtracting 1.
 * The action, state, orientation and type codes are consecutive ints, each built by adding one to
 * the previous. SHAPE_TABLE holds three cell offsets per block type and orientation. SephiaGrid
 * implements this interface so it can use the constants without qualification.
 */
package com.solnetix.game.sephia;

public interface ISephiaConstants {
	/**
	 * PLAYFIELD_COLS feeds the direction offsets and every SHAPE_TABLE entry, so changing it
	 * changes them all.
	 */
	public static final int PLAYFIELD_COLS = 15;
	public static final int PLAYFIELD_ROWS = 30;
	
	/**
	 * Offsets added to a cell index. C_UP = -15 lands one row higher, so C_UP + C_LEFT = -16 is
	 * the upper-left neighbour.
	 */
	public static final int C_UP = -PLAYFIELD_COLS;
	public static final int C_DOWN = PLAYFIELD_COLS;
	public static final int C_LEFT = -1;
	public static final int C_RIGHT = 1;
	public static final int C_CENTER = 0;
	
	public static final int ROT_LEFT = -1;
	public static final int ROT_RIGHT = 1;
	
	public static final int STATE_USER = 0;
	public static final int STATE_LOCKED = 1;
	public static final int STATE_FALLING = STATE_LOCKED + 1;
	
	/**
	 * Index 6 lies in the top row, columns 0 to 14; SephiaGrid's run-off check shifts pieces to
	 * this cell when comparing rows.
	 */
	public static final int START_CELL = 6;
	public static final int START_ORIENTATION = 1;
	
	public static final int ACTION_NONE = 0;
	public static final int ACTION_STRAFE_LEFT = ACTION_NONE + 1;
	public static final int ACTION_STRAFE_RIGHT= ACTION_STRAFE_LEFT + 1;
	public static final int ACTION_ROTATE_L = ACTION_STRAFE_RIGHT + 1;
	public static final int ACTION_ROTATE_R = ACTION_ROTATE_L + 1;
	public static final int ACTION_MAKE_FALL = ACTION_ROTATE_R + 1;
	
	public static final int DONT_CHECK_CELL = -1000;
	public static final int ELEM_BASE = 0;
	public static final int ELEM_1 = ELEM_BASE + 1;
	public static final int ELEM_2 = ELEM_1 + 1;
	public static final int ELEM_3 = ELEM_2 + 1;
	/**
	 * ELEM_BASE plus ELEM_1 to ELEM_3 makes four cells per piece: one base cell and the three
	 * offsets per orientation row.
	 */
	public static final int MAX_ELEMENTS = ELEM_3 + 1;
	
	public static final int OR_NORTH = 0;
	public static final int OR_EAST = OR_NORTH + 1;
	public static final int OR_SOUTH = OR_EAST + 1;
	public static final int OR_WEST = OR_SOUTH + 1;
	
	public static final int TYPE_LONG = 0;
	public static final int TYPE_BL = TYPE_LONG + 1;
	public static final int TYPE_L = TYPE_BL + 1;
	public static final int TYPE_SQUARE = TYPE_L + 1;
	public static final int TYPE_S = TYPE_SQUARE + 1;
	public static final int TYPE_BS = TYPE_S + 1;
	public static final int TYPE_T = TYPE_BS + 1;
	public static final int TYPE_MAX_TYPES = TYPE_T + 1;
	
	/**
	 * Each orientation row holds three offsets (SHAPE_TABLE_ELEMS_PER_ROW = 3) and four
	 * orientations make up a type block, so SHAPE_TABLE_TYPE_OFFSET = 12 and an entry sits at type
	 * * 12 + orientation * 3 + element.
	 */
	public static final int SHAPE_TABLE_ELEMS_1 = 0;
	public static final int SHAPE_TABLE_ELEMS_2 = SHAPE_TABLE_ELEMS_1 + 1;
	public static final int SHAPE_TABLE_ELEMS_3 = SHAPE_TABLE_ELEMS_2 + 1;
	public static final int SHAPE_TABLE_ELEMS_PER_ROW = SHAPE_TABLE_ELEMS_3 + 1;
	public static final int SHAPE_TABLE_ROWS_PER_TYPE = 4;
	public static final int SHAPE_TABLE_TYPE_OFFSET = SHAPE_TABLE_ROWS_PER_TYPE * SHAPE_TABLE_ELEMS_PER_ROW;

	/**
	 * Seven blocks of 12 entries, in TYPE_ order, with each source line holding two orientations.
	 * For TYPE_LONG, orientation 0 is -15, 15, -30 (a vertical line), and orientation 1 starts at
	 * index 3 with C_LEFT, C_RIGHT, 2 * C_RIGHT (a horizontal line).
	 */
	public static final int[] SHAPE_TABLE = {
		-PLAYFIELD_COLS, PLAYFIELD_COLS, -2 * PLAYFIELD_COLS, C_LEFT, C_RIGHT, 2 * C_RIGHT,
		-PLAYFIELD_COLS, PLAYFIELD_COLS, 2 * PLAYFIELD_COLS, C_LEFT, C_RIGHT, 2 * C_LEFT,
		
		-PLAYFIELD_COLS, PLAYFIELD_COLS, -PLAYFIELD_COLS + C_RIGHT, C_LEFT, C_RIGHT, PLAYFIELD_COLS + C_RIGHT,
		-PLAYFIELD_COLS, PLAYFIELD_COLS, PLAYFIELD_COLS + C_LEFT, C_LEFT, C_RIGHT, -PLAYFIELD_COLS + C_LEFT,
		
		-PLAYFIELD_COLS, PLAYFIELD_COLS, -PLAYFIELD_COLS + C_LEFT, C_LEFT, C_RIGHT, -PLAYFIELD_COLS + C_RIGHT,
		-PLAYFIELD_COLS, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT, C_LEFT, C_RIGHT, PLAYFIELD_COLS + C_LEFT,
		
		C_RIGHT, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT, C_RIGHT, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT,
		C_RIGHT, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT, C_RIGHT, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT,
		
		PLAYFIELD_COLS + C_LEFT, PLAYFIELD_COLS, C_RIGHT, -PLAYFIELD_COLS, C_RIGHT, PLAYFIELD_COLS + C_RIGHT,
		PLAYFIELD_COLS + C_LEFT, PLAYFIELD_COLS, C_RIGHT, -PLAYFIELD_COLS, C_RIGHT, PLAYFIELD_COLS + C_RIGHT,
		
		C_LEFT, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT, -PLAYFIELD_COLS + C_RIGHT, C_RIGHT, PLAYFIELD_COLS,
		C_LEFT, PLAYFIELD_COLS, PLAYFIELD_COLS + C_RIGHT, -PLAYFIELD_COLS + C_RIGHT, C_RIGHT, PLAYFIELD_COLS,
		
		-PLAYFIELD_COLS, PLAYFIELD_COLS, C_RIGHT, C_LEFT, PLAYFIELD_COLS, C_RIGHT,
		C_LEFT, PLAYFIELD_COLS, -PLAYFIELD_COLS, C_LEFT, -PLAYFIELD_COLS, C_RIGHT
	};
}
