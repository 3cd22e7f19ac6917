/*
 * Shared constants for classes that implement this interface: three system fonts, row heights and
 * paddings, RGB colours, ASCII codes for digit keys, key codes, directions, states, items, rooms
 * and tile types. Several values are built from earlier ones, so changing one shifts the rest of
 * its chain.
 */
import javax.microedition.lcdui.Font;

public interface UiConstants {
	/**
	 * These fonts are created once, when the interface is first used.
	 */
	Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	static final int ROW_HEIGHT = 20;
	static final int ROW_HEIGHT_SMALL = 17;
	static final int ROW_HEIGHT_LARGE = 33;
	static final int PADDING_SMALL = 3;
	static final int PADDING_LARGE = 36;
	static final int PADDING_MEDIUM = 6;

	static final int COLOR_RED = 0xff0000;
	static final int COLOR_GREEN = 0x00ff00;
	static final int COLOR_BLUE = 0x0000ff;
	static final int COLOR_WHITE = 0xffffff;
	static final int COLOR_BLACK = 0x000000;

	public static final byte CHAR_0 = 0x30, CHAR_1 = 0x31, CHAR_2 = 0x32,
			CHAR_3 = 0x33, CHAR_4 = 0x34, CHAR_5 = 0x35, CHAR_6 = 0x36,
			CHAR_7 = 0x37, CHAR_8 = 0x38, CHAR_9 = 0x39;

	static final byte KEY_NONE = -1, KEY_SOFT_LEFT = -2, KEY_SOFT_RIGHT = -3,
			KEY_UP = -4, KEY_DOWN = -5, KEY_LEFT = -6, KEY_RIGHT = -7,
			KEY_FIRE = -8;
	static final byte KEY_HASH = 0x23; // #
	static final byte KEY_STAR = 0x2A; // *
	static final byte DIR_NONE = -1, DIR_UP = 0, DIR_DOWN = 1, DIR_LEFT = 2,
	DIR_RIGHT = 3, DIR_FIRE = 4;
	/**
	 * Directions take 0 to 4, so these states follow at 5 and 6.
	 */
	static final byte STATE_IDLE = DIR_FIRE + 1, // 5
	STATE_WALK = STATE_IDLE + 1; // 6

	static final byte STATE_TALK = 10;

	static final byte ITEM_KEY = 0x8;
	static final byte ITEM_MEDKIT = 0x9;

	/**
	 * With ITEM_MEDKIT at 9, rooms come out as 12 to 15, MAX_PATIENTS as 18, and tiles as 20, 21
	 * and 22.
	 */
	static final byte ROOM_WARD = ITEM_MEDKIT + 3;
	static final byte ROOM_OFFICE = ITEM_MEDKIT + 4;
	static final byte ROOM_HALL = ITEM_MEDKIT + 5;
	static final byte ROOM_EXIT = ITEM_MEDKIT + 6;

	static final byte MAX_PATIENTS = ROOM_WARD + 6;

	static final byte TILE_WALL = ROOM_EXIT + 5;
	static final byte TILE_FLOOR = TILE_WALL + 1;
	static final byte TILE_DOOR = TILE_FLOOR + 1;

}
