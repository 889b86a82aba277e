/*
 * Runs one level of a turn-based tactics game on a grid of 16-pixel tiles: it loads the map and
 * units, advances the game one step per frame in update, and draws the same state in paint. A
 * single int state selects both the update handler and the drawing steps. Each handler reads
 * GameCanvas.pressedKeys and sets the next state, so the player flows from the cursor to move
 * selection, the walk, the action menu, targeting, the battle result and the explosions. The enemy
 * side reuses the same path, action and attack code, driven by updateEnemyTurn, which steers the
 * cursor to chosen cells instead of waiting for keys. Cells travel as row * cols + col in
 * IntLists, the unit being moved is lifted out of cells into movingUnit until its action ends,
 * terrain is cached in a wrapping off-screen image, and progress goes to the "game" and "other"
 * records.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {
	public static final int MODE_2 = 2;
	public static final int MODE_1 = 1;
	public static final int MODE_3 = 3;
	public static final int MODE_0 = 0;
	public static final int ID_0 = 0;
	public static final int ID_1 = 1;
	public static final int ID_2 = 2;
	public static final int ID_3 = 3;
	public static final int ID_4 = 4;
	public static final int ID_5 = 5;
	public static final int ID_6 = 6;
	public static final int ID_7 = 7;
	public static final int ID_8 = 8;
	public static final int ID_9 = 9;
	public static final int ID_10 = 10;
	public static final int ID_19 = 19;
	public static final int ID_20 = 20;
	public static final int ID_11 = 11;
	public static final int ID_12 = 12;
	public static final int ID_13 = 13;
	public static final int ID_14 = 14;
	public static final int ID_15 = 15;
	public static final int ID_16 = 16;
	public static final int ID_17 = 17;
	public static final int ID_18 = 18;
	public static final int KIND_1 = 1;
	public static final int KIND_4 = 4;
	public static final int KIND_0 = 0;
	public static final int KIND_6 = 6;
	public static final int KIND_3 = 3;
	public static final int KIND_8 = 8;
	public static final int KIND_11 = 11;
	public static final int KIND_10 = 10;
	public static final int KIND_5 = 5;
	public static final int KIND_12 = 12;
	public static final int KIND_7 = 7;
	public static final int KIND_13 = 13;
	public static final int KIND_2 = 2;
	public static final int KIND_9 = 9;
	public static final int KIND_14 = 14;
	// Text indexes: three texts per level (story, help, ending), then the credits
	public static final int TEXT_END_0 = 2;
	public static final int TEXT_END_1 = 5;
	public static final int TEXT_END_10 = 32;
	public static final int TEXT_END_11 = 35;
	public static final int TEXT_END_12 = 38;
	public static final int TEXT_END_13 = 41;
	public static final int TEXT_END_14 = 44;
	public static final int TEXT_END_15 = 47;
	public static final int TEXT_END_16 = 50;
	public static final int TEXT_END_17 = 53;
	public static final int TEXT_END_18 = 56;
	public static final int TEXT_END_2 = 8;
	public static final int TEXT_END_3 = 11;
	public static final int TEXT_END_4 = 14;
	public static final int TEXT_END_5 = 17;
	public static final int TEXT_END_6 = 20;
	public static final int TEXT_END_7 = 23;
	public static final int TEXT_END_8 = 26;
	public static final int TEXT_END_9 = 29;
	public static final int TEXT_STORY_0 = 0;
	public static final int TEXT_STORY_1 = 3;
	public static final int TEXT_STORY_10 = 30;
	public static final int TEXT_STORY_11 = 33;
	public static final int TEXT_STORY_12 = 36;
	public static final int TEXT_STORY_13 = 39;
	public static final int TEXT_STORY_14 = 42;
	public static final int TEXT_STORY_15 = 45;
	public static final int TEXT_STORY_16 = 48;
	public static final int TEXT_STORY_17 = 51;
	public static final int TEXT_STORY_18 = 54;
	public static final int TEXT_STORY_2 = 6;
	public static final int TEXT_STORY_3 = 9;
	public static final int TEXT_STORY_4 = 12;
	public static final int TEXT_STORY_5 = 15;
	public static final int TEXT_STORY_6 = 18;
	public static final int TEXT_STORY_7 = 21;
	public static final int TEXT_STORY_8 = 24;
	public static final int TEXT_STORY_9 = 27;
	public static final int TEXT_HELP_0 = 1;
	public static final int TEXT_HELP_1 = 4;
	public static final int TEXT_HELP_10 = 31;
	public static final int TEXT_HELP_11 = 34;
	public static final int TEXT_HELP_12 = 37;
	public static final int TEXT_HELP_13 = 40;
	public static final int TEXT_HELP_14 = 43;
	public static final int TEXT_HELP_15 = 46;
	public static final int TEXT_HELP_16 = 49;
	public static final int TEXT_HELP_17 = 52;
	public static final int TEXT_HELP_18 = 55;
	public static final int TEXT_HELP_2 = 7;
	public static final int TEXT_HELP_3 = 10;
	public static final int TEXT_HELP_4 = 13;
	public static final int TEXT_HELP_5 = 16;
	public static final int TEXT_HELP_6 = 19;
	public static final int TEXT_HELP_7 = 22;
	public static final int TEXT_HELP_8 = 25;
	public static final int TEXT_HELP_9 = 28;
	/**
	 * Follows the last level's three texts; updateEndText splits it into lines for the credits
	 * roll.
	 */
	public static final int TEXT_CREDITS = 57;
	/**
	 * Action codes double as the row of each item in image 7: drawActionMenu takes the source y as
	 * actionItemHeight * code, so ACTION_MERGE (6) is read from y 84.
	 */
	public static final int ACTION_CAPTURE = 2;
	public static final int ACTION_WAIT = 5;
	public static final int ACTION_BUILD = 1;
	public static final int ACTION_MERGE = 6;
	public static final int ACTION_UNLOAD = 4;
	public static final int ACTION_LOAD = 3;
	public static final int ACTION_NONE = -1;
	public static final int ACTION_ATTACK = 0;
	/**
	 * Map width in tiles; it also turns a cell index back into coordinates, with index / cols as
	 * the row and index % cols as the column. With cols 20 the index 47 is row 2, column 7.
	 */
	public int cols;
	public int pixelHeight;
	public int rows;
	public int pixelWidth;
	/**
	 * The map view covers 128 by 144 pixels, which is 8 columns by 9 rows of tiles; the 16 pixels
	 * below it, from y 144, hold the soft key bar.
	 */
	public static final int VIEW_HEIGHT = 144;
	public static final int VIEW_WIDTH = 128;
	/**
	 * Each value selects one branch in both update and paint. STATE_TARGET_DESTROYED and
	 * STATE_ENEMY_REMOVED share the value 16, so both names reach the same branches.
	 */
	public static final int STATE_INTRO = 0;
	public static final int STATE_END_TEXT = 23;
	public static final int STATE_TARGET_DESTROYED = 16;
	public static final int STATE_ENEMY_MOVING = 29;
	public static final int STATE_VIEW_RANGE = 6;
	public static final int STATE_ENEMY_ATTACK = 31;
	public static final int STATE_ENEMY_TURN = 27;
	public static final int STATE_ENEMY_CURSOR = 28;
	public static final int STATE_ENEMY_ACTION = 30;
	public static final int STATE_QUIT = 21;
	public static final int STATE_STORY = 1;
	public static final int STATE_DEFEAT = 25;
	public static final int STATE_UNIT_DESTROYED = 17;
	public static final int STATE_MOVING = 7;
	public static final int STATE_SAVED = 32;
	public static final int STATE_SAVE_SCORE = 34;
	public static final int STATE_SELECT_TARGET = 9;
	public static final int STATE_CURSOR = 4;
	public static final int STATE_SELECT_MOVE = 5;
	public static final int STATE_INFO = 37;
	public static final int STATE_DAY_START = 3;
	public static final int STATE_BATTLE_RESULT = 36;
	public static final int STATE_PAUSE_MENU = 19;
	public static final int STATE_HELP_PAGE = 22;
	public static final int STATE_PAUSE_PAGE = 20;
	public static final int STATE_ACTION_MENU = 8;
	public static final int STATE_HELP = 2;
	public static final int STATE_UNLOAD = 18;
	public static final int STATE_CREDITS = 35;
	public static final int STATE_VICTORY = 33;
	public static final int STATE_ENEMY_REMOVED = 16;
	/**
	 * Five digit slots for ImageTools.writeDigits, which returns the index of the first slot it
	 * used; callers draw from that index to the end of the array.
	 */
	private int[] digitBuffer;
	/**
	 * One direction code per path cell, with -1 standing for the start cell; drawPath rebuilds it
	 * on every frame.
	 */
	private IntList pathDirections;
	/**
	 * Source rectangles in image 3 for the route drawing: entry 0 for turns, entry 1 for straight
	 * pieces and, at half width, the stub on the start cell, and entry 2 for the arrow head.
	 */
	private int[][] arrowRects;
	/**
	 * Index into targetList of the target currently chosen; updateEnemyAction sets it to 0 for
	 * enemy attacks.
	 */
	private int targetIndex;
	private IntList targetList;
	/**
	 * When equal to day, resolveAttack sets the target's health straight to 0 on the player's
	 * turn; loadGame and resetLevelState set it to 0.
	 */
	int instantKillDay;
	private Graphics bufferGraphics;
	private int bufferHeight;
	/**
	 * Off-screen image of 160 by 176 pixels that drawTiles fills and drawMap copies out, with
	 * coordinates taken modulo its size.
	 */
	private Image buffer;
	private int bufferWidth;
	/**
	 * Number of 16-pixel sprites across gameImages[0]; sprite index s sits at column s %
	 * unitsPerRow and row s / unitsPerRow of that image.
	 */
	public int unitsPerRow;
	/**
	 * Unit grid indexed [row][col], where null marks an empty cell. A unit carried by another is
	 * held only in that unit's cargo field.
	 */
	public Cell[][] cells;
	private int[][] unitNameRects;
	/**
	 * Together with cachedTop, cachedLeft and cachedBottom, this is the tile range drawMap last
	 * drew into buffer, so later frames draw only the rows and columns that have newly come into
	 * view.
	 */
	private int cachedRight;
	private int cachedBottom;
	private int score;
	private int cachedLeft;
	private int cachedTop;
	/**
	 * Two frames of the map cursor in image 3, one 16 pixels and one 18 pixels square; drawCursor
	 * centres either on the tile.
	 */
	private int[][] cursorRects;
	private int cursorRate;
	/**
	 * Index into cursorRects, flipped between 0 and 1 by animateCursor.
	 */
	private int cursorFrame;
	private int cursorCounter;
	/**
	 * Cursor position in map pixels, moved 16 at a time by moveCursor, so cursorX / 16 is its
	 * column.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Turn counter that starts at 1; nextEnemy raises it after the last enemy acts, and
	 * updateVictory divides the level's base score by it.
	 */
	public int day;
	private int[][] bigDigitRects;
	private int dayBannerDelay;
	private int dayBannerCounter;
	/**
	 * When equal to day, enemy attacks deal no damage in resolveAttack, though the defender's
	 * counterattack still lands.
	 */
	int enemyNoDamageDay;
	private int textLine;
	private int linesPerPage;
	private String[] endLines;
	/**
	 * Choice made by updateEnemyTurn and carried out by updateEnemyAction: -1 none yet, 0 build, 1
	 * capture, 2 attack, 3 plain move.
	 */
	private int aiAction;
	/**
	 * Row and column byte pairs for the enemies found at the start of the enemy turn, so 400 bytes
	 * hold up to 200 enemies; the positions are taken before any of them moves.
	 */
	private byte[] enemyPositions;
	private int enemyCount;
	private int enemyIndex;
	/**
	 * Health the target lost in the last resolveAttack, shown by drawBattleResult.
	 */
	int damageDealt;
	private int aiTargetCol;
	private int aiTargetRow;
	/**
	 * Reachable cells of the current enemy, from which a random destination is drawn.
	 */
	private IntList candidateList;
	private int aiAttackDelay;
	private int aiAttackCounter;
	/**
	 * Number of 32-pixel frames in the explosion strip; explosionFrame runs from -1 up to this
	 * value.
	 */
	private int explosionFrames;
	private int explosionHeight;
	private int explosionWidth;
	private int explosionRate;
	private int explosionFrame;
	private int explosionCounter;
	/**
	 * First visible tile column, set by paint from viewX; with visEndCol it bounds drawUnits and
	 * drawReachable.
	 */
	private int viewCol;
	private int viewRow;
	private int[][] targetCursorRects;
	private int targetCursorRate;
	private int targetCursorFrame;
	private int targetCursorCounter;
	private int[][] pauseMenuRects;
	private int pauseMenuCount;
	private int pauseMenuIndex;
	private int[][] panelRects;
	private String[] storyLines;
	/**
	 * Pixels the story has scrolled upward, 0 or negative.
	 */
	private int storyOffset;
	private int[][] smallDigitRects;
	/**
	 * Set by resolveAttack on the player's turn: -1 the target was destroyed, 0 both units
	 * survived, 1 the attacker was destroyed; updateBattleResult picks the next state from it.
	 */
	int battleOutcome;
	/**
	 * Height of one icon row in image 5; drawBar takes icon n from y n * 13.
	 */
	public static int barRowHeight = 13;
	public static int barIconWidth = 25;
	private int visEndCol;
	private int visEndRow;
	/**
	 * Soft key icon drawn at the left of the bar, or -1 for none; paint sets it and rightIcon in
	 * every state branch before drawBar reads them.
	 */
	private int leftIcon;
	/**
	 * Index of the current level; it selects /res/<level>.dat, the three texts at level * 3, the
	 * aiGoals entry and the base score.
	 */
	private int level;
	/**
	 * Number of levels; the one at index levelCount - 1 rolls the credits after its ending text.
	 */
	private int levelCount;
	private int endDelayCounter;
	private int endDelay;
	/**
	 * Health the attacker lost in the last resolveAttack.
	 */
	int damageTaken;
	/**
	 * Goal cell {row, col} per level that biases random enemy moves toward it; {-1, -1} turns the
	 * bias off.
	 */
	private int[][] aiGoals;
	private int actionIndex;
	/**
	 * Action codes offered after a move, built by buildActions; actionIndex is the highlighted
	 * one.
	 */
	private IntList actionList;
	private int actionItemHeight;
	private int actionItemWidth;
	/**
	 * Cells the selected unit can end its move on, filled by computeReachable and sized rows by
	 * cols on each load.
	 */
	private boolean[][] reachable;
	private int[][] highlightRects;
	private int highlightRate;
	private int highlightFrame;
	private int highlightCounter;
	private int rightIcon;
	/**
	 * Top-left of the view in map pixels, changed 16 at a time by moveCursor.
	 */
	public int viewX;
	public int viewY;
	/**
	 * Cell indexes from the selected unit's start to the chosen end; path.data[0] holds the start
	 * and the walk states step through the rest.
	 */
	private IntList path;
	/**
	 * The unit currently walking or waiting for its action; it is out of cells meanwhile, and each
	 * action either puts it back on a cell or drops it.
	 */
	private Cell movingUnit;
	/**
	 * Frames between walk steps: a path of four cells moves at frames 4, 8 and 12, and the action
	 * menu opens at frame 16.
	 */
	private int moveStepDelay = 4;
	private int moveStep;
	private int moveStepCounter;
	/**
	 * Cell where movingUnit is drawn and acts; the walk updates it each step, and it later marks
	 * the attacker's cell for its explosion.
	 */
	private int movingCol;
	private int movingRow;
	/**
	 * Move points left at the end of path; extendPath spends and refunds it, and -1 lets findPath
	 * accept any complete route.
	 */
	private int remainingMove;
	/**
	 * Movement class used to index TileType.moveCost, copied from the selected unit.
	 */
	private int moveType;
	/**
	 * Cell of the unit picked for moving; during a walk this cell stays empty in cells while
	 * movingRow and movingCol follow the unit.
	 */
	private int selCol;
	private int selRow;
	/**
	 * Frames the battle result stays up, counted down by updateBattleResult and reset to 30 each
	 * time it runs out.
	 */
	int resultTimer;
	private int storyDuration;
	private int storyTimer;
	private IntList searchPath;
	/**
	 * Base score per level; updateVictory multiplies it by 100 and divides by day, so a base of 9
	 * won on day 3 gives 300.
	 */
	private int[] levelBaseScores;
	private String[] helpLines;
	private int state;
	public int tilesPerRow;
	/**
	 * Per-cell index into tileTypes; building a tile changes an entry in place.
	 */
	public short[][] tileMap;
	private int[][] terrainNameRects;
	/**
	 * Terrain kinds read from /res/MapBase.dat, giving sprite, name, defence and per-class move
	 * costs.
	 */
	public TileType[] tileTypes;
	/**
	 * Health the player's side started with, 100 per unit from the level file; it is the
	 * denominator of the health part of the score.
	 */
	private int totalHealth;
	/**
	 * True while the player acts and false for the whole enemy phase; resolveAttack and both
	 * explosion handlers choose their next state from it.
	 */
	private boolean playerTurn;
	/**
	 * Index into unloadList of the cell chosen for unloading.
	 */
	private int unloadIndex;
	private IntList unloadList;
	/**
	 * Makes drawMap redraw the whole cached range on its next call; it is set on load and after a
	 * tile is built.
	 */
	public boolean needsRedraw;
	private String[] creditLines;
	private int creditsOffset;

	/**
	 * Sets every sprite rectangle as {x, y, width, height} in its source image, along with the
	 * animation rates, delays and score tables. The level itself arrives later through startLevel
	 * or loadGame.
	 */
	public GameBoard() {
		leftIcon = -1;
		rightIcon = -1;
		actionItemWidth = 25;
		actionItemHeight = 14;
		actionList = new IntList();
		targetList = new IntList();
		targetCursorRects = new int[][]{{0, 16, 32, 32}, {0, 48, 32, 32}};
		targetCursorRate = 4;
		highlightRects = new int[][]{{0, 0, 16, 16}, {16, 0, 16, 16}};
		highlightRate = 4;
		cursorRate = 8;
		cursorRects = new int[][]{{32, 0, 16, 16}, {32, 16, 18, 18}};
		unloadList = new IntList();
		path = new IntList();
		pathDirections = new IntList();
		arrowRects = new int[][]{{32, 48, 16, 16}, {48, 48, 16, 16}, {48, 0, 16, 16}};
		smallDigitRects = new int[][]{{0, 0, 6, 7}, {6, 0, 6, 7}, {12, 0, 6, 7}, {18, 0, 6, 7}, {24, 0, 6, 7},
				{30, 0, 6, 7}, {36, 0, 6, 7}, {18, 7, 6, 7}, {24, 7, 6, 7}, {30, 7, 6, 7}, {0, 7, 8, 8},
				{8, 7, 8, 8}};
		unitNameRects = new int[][]{{0, 0, 25, 14}, {0, 14, 49, 14}, {0, 28, 25, 14}, {0, 42, 35, 14},
				{0, 56, 37, 14}, {0, 70, 37, 14}, {0, 84, 61, 14}, {0, 98, 49, 14}, {0, 112, 49, 14},
				{0, 126, 37, 14}, {0, 140, 37, 14}, {0, 154, 25, 14}};
		digitBuffer = new int[5];
		explosionFrame = -1;
		explosionCounter = 0;
		explosionRate = 2;
		explosionFrames = 7;
		explosionWidth = 32;
		explosionHeight = 32;
		terrainNameRects = new int[][]{{0, 0, 25, 14}, {0, 14, 25, 14}, {0, 28, 25, 14}, {0, 42, 37, 14},
				{0, 56, 25, 14}, {0, 70, 13, 14}, {0, 84, 25, 14}, {0, 98, 25, 14}, {0, 112, 25, 14},
				{0, 126, 25, 14}, {0, 140, 12, 13}, {0, 154, 13, 14}, {0, 168, 25, 14}, {0, 182, 25, 14}};
		panelRects = new int[][]{{0, 0, 40, 52}, new int[0], {9, 10, 27, 13}, new int[0], {0, 53, 13, 13},
				{13, 53, 13, 13}};
		linesPerPage = 2;
		bigDigitRects = new int[][]{{0, 30, 19, 26}, {19, 30, 19, 26}, {38, 30, 19, 26}, {57, 30, 19, 26},
				{76, 30, 19, 26}, {95, 30, 19, 26}, {114, 30, 19, 26}, {133, 30, 19, 26}, {152, 30, 19, 26},
				{171, 30, 19, 26}, {0, 0, 30, 29}, {31, 0, 30, 29}};
		dayBannerDelay = 30;
		pauseMenuRects = new int[][]{{0, 0, 61, 13}, {0, 28, 48, 13}, {0, 56, 24, 13}, {0, 84, 25, 13},
				{0, 112, 25, 14}, {0, 140, 49, 13}, {0, 14, 61, 13}, {0, 42, 48, 13}, {0, 70, 24, 13},
				{0, 98, 25, 13}, {0, 126, 25, 14}, {0, 154, 49, 13}};
		pauseMenuCount = 5;
		levelCount = 6;
		storyDuration = 16;
		searchPath = new IntList();
		enemyPositions = new byte[400];
		aiGoals = new int[][]{{14, 16}, {7, 15}, {2, 13}, {5, 15}, {10, 15}, {5, 9}, {15, 15}, {12, 12}, {5, 0},
				{8, 3}, {19, 25}, {10, 12}, {6, 7}, {5, 2}, {7, 14}, {14, 6}, {22, 8}, {9, 0}, {-1, -1}};
		candidateList = new IntList(100);
		aiAttackDelay = 20;
		endDelay = 50;
		levelBaseScores = new int[]{9, 6, 4, 14, 7, 9, 8, 17, 6, 8, 25, 10, 7, 6, 16, 8, 9, 5, 18};
		resultTimer = 30;
		instantKillDay = 0;
		enemyNoDamageDay = 0;
	}

	/**
	 * A unit with ability bit 4 may take over a cell held by a unit of the other side whose health
	 * is at most its own: 60 against 60 qualifies, 50 against 60 does not.
	 */
	private boolean canCapture(int row, int col, Cell unit) {
		Cell other = cells[row][col];
		if ((unit.abilities & 4) != 0 && other != null && unit.player != other.player && unit.health >= other.health) {
			return true;
		}
		return false;
	}

	/**
	 * A unit with ability bit 0x40 may join a unit of its own side and type if their health adds
	 * up to no more than 100, so 40 and 60 merge while 50 and 60 do not.
	 */
	private boolean canMerge(int row, int col, Cell unit) {
		Cell other = cells[row][col];
		if ((unit.abilities & 0x40) != 0 && other != null && unit.player == other.player && unit.type == other.type
				&& unit.health + other.health <= 100) {
			return true;
		}
		return false;
	}

	/**
	 * The cell must hold a carrier of the same side (ability bit 0x10) with an empty cargo slot,
	 * and the arriving unit needs ability bit 8.
	 */
	private boolean canBoard(int row, int col, Cell unit) {
		Cell other = cells[row][col];
		if (other != null && (other.abilities & 0x10) != 0 && other.cargo == null && (unit.abilities & 8) != 0
				&& other.player == unit.player) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether a search may step onto (row, col) given the route so far. A unit with
	 * ability bit 4 is judged by the cell it is leaving, trail.last(): it may not leave a cell
	 * held by the other side, so a route can end on such a cell but not pass through it. Any other
	 * unit may not enter a cell held by the other side unless its moveType is 3; its own side's
	 * cells stay open.
	 */
	private boolean canPass(Cell unit, int row, int col, IntList trail) {
		if ((unit.abilities & 4) != 0) {
			Cell other = cells[trail.last() / cols][trail.last() % cols];
			if (other != null && (other == null || other.player != unit.player)) {
				return false;
			}
			return true;
		}
		if (unit.moveType != 3 && cells[row][col] != null
				&& (cells[row][col] == null || cells[row][col].player != unit.player)) {
			return false;
		}
		return true;
	}

	/**
	 * Depth-first search over every loop-free route from (row, col) toward (destRow, destCol),
	 * trying up, down, left and right in that order. searchPath must already hold the route so
	 * far, starting with the start cell, and comes back unchanged; a tile cost of 0 blocks the
	 * step. A route that reaches the destination with more points left than remainingMove is
	 * copied into path, so path ends up with the route that keeps the most points, the earliest
	 * found among ties.
	 */
	public void findPath(int row, int col, int destRow, int destCol, int budget, int moveClass, Cell unit) {
		if (row - 1 >= 0 && !listContains(searchPath, row - 1, col) && canPass(unit, row - 1, col, searchPath)) {
			int cost = tileTypes[tileMap[row - 1][col]].moveCost[moveClass];
			// The tile may use up the whole budget: with 3 points left a cost-3 tile is still
			// entered.
			if (cost > 0 && budget - cost >= 0) {
				if (row - 1 == destRow && col == destCol) {
					if (budget - cost > remainingMove) {
						searchPath.push((row - 1) * cols + col);
						remainingMove = budget - cost;
						// Pushing, copying and popping gives path a snapshot that includes the
						// destination while leaving searchPath as it was.
						searchPath.copyTo(path);
						searchPath.pop();
					}
				} else if (budget - cost > 0) {
					searchPath.push((row - 1) * cols + col);
					findPath(row - 1, col, destRow, destCol, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
		// The next three blocks repeat the upward step for the cells below, to the left and to the
		// right.
		if (row + 1 < rows && !listContains(searchPath, row + 1, col) && canPass(unit, row + 1, col, searchPath)) {
			int cost = tileTypes[tileMap[row + 1][col]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				if (row + 1 == destRow && col == destCol) {
					if (budget - cost > remainingMove) {
						searchPath.push((row + 1) * cols + col);
						remainingMove = budget - cost;
						searchPath.copyTo(path);
						searchPath.pop();
					}
				} else if (budget - cost > 0) {
					searchPath.push((row + 1) * cols + col);
					findPath(row + 1, col, destRow, destCol, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
		if (col - 1 >= 0 && !listContains(searchPath, row, col - 1) && canPass(unit, row, col - 1, searchPath)) {
			int cost = tileTypes[tileMap[row][col - 1]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				if (row == destRow && col - 1 == destCol) {
					if (budget - cost > remainingMove) {
						searchPath.push(row * cols + col - 1);
						remainingMove = budget - cost;
						searchPath.copyTo(path);
						searchPath.pop();
					}
				} else if (budget - cost > 0) {
					searchPath.push(row * cols + col - 1);
					findPath(row, col - 1, destRow, destCol, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
		if (col + 1 < cols && !listContains(searchPath, row, col + 1) && canPass(unit, row, col + 1, searchPath)) {
			int cost = tileTypes[tileMap[row][col + 1]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				if (row == destRow && col + 1 == destCol) {
					if (budget - cost > remainingMove) {
						searchPath.push(row * cols + col + 1);
						remainingMove = budget - cost;
						searchPath.copyTo(path);
						searchPath.pop();
					}
				} else if (budget - cost > 0) {
					searchPath.push(row * cols + col + 1);
					findPath(row, col + 1, destRow, destCol, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
	}

	/**
	 * True only when the box lies strictly inside the area, so touching an edge fails: a box at x
	 * 0 in an area that starts at 0 is rejected. drawActionMenu uses this to push its menu away
	 * from the view's edges.
	 */
	public static boolean isInside(int x, int y, int width, int height, int areaX, int areaY, int areaWidth,
			int areaHeight) {
		if (x > areaX && y > areaY && x + width < areaX + areaWidth && y + height < areaY + areaHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Resumes from the "game" record. With no record, loadSave starts level 0 and returns false,
	 * and this method stops so startLevel's setup stands. Otherwise it loads the terrain kinds,
	 * rebuilds reachable and the buffer, puts the view and cursor at the map's top-left and opens
	 * at a player day start, skipping the story and help.
	 */
	public void loadGame() {
		instantKillDay = 0;
		enemyNoDamageDay = 0;
		if (!loadSave()) {
			return;
		}
		loadTileTypes();
		pixelWidth = 16 * cols;
		pixelHeight = 16 * rows;
		reachable = null;
		reachable = new boolean[rows][cols];
		createBuffer();
		viewX = 0;
		viewY = 0;
		cursorX = 0;
		cursorY = 0;
		needsRedraw = true;
		// The sprite sheets hold 16-pixel cells; these counts turn a sprite index into a source
		// position.
		unitsPerRow = GameScreen.gameImages[0].getWidth() / 16;
		tilesPerRow = GameScreen.gameImages[2].getWidth() / 16;
		// Story text wraps to 108 pixels, while help and ending text wrap to 78 because their box
		// starts right of the 40-pixel panel image. With fontWidth 6 that is 18 and 13 characters.
		storyLines = ImageTools.splitText(GameScreen.gameRes.getText(level * 3), 108 / GameScreen.fontWidth);
		helpLines = ImageTools.splitText(GameScreen.gameRes.getText(level * 3 + 1), 78 / GameScreen.fontWidth);
		endLines = ImageTools.splitText(GameScreen.gameRes.getText(level * 3 + 2), 78 / GameScreen.fontWidth);
		playerTurn = true;
		state = STATE_DAY_START;
	}

	/**
	 * Drops the off-screen buffer; createBuffer has to run again before drawMap is used.
	 */
	public void releaseBuffer() {
		buffer = null;
		bufferGraphics = null;
		System.gc();
	}

	/**
	 * Drops the level's data; any state that draws the map needs startLevel, restartLevel or
	 * loadGame to run first.
	 */
	public void releaseLevel() {
		tileTypes = null;
		tileMap = null;
		cells = null;
		reachable = null;
		storyLines = null;
		helpLines = null;
		endLines = null;
		System.gc();
	}

	/**
	 * Returns the health the attacker would take from the defender, or 0 when the defender's type
	 * is missing from targetMask, the defender is already at 0, or the distance does not suit the
	 * attacker. power adds Cell.typeBonus to attack and subtracts both the defender's armour for
	 * the attacker's attackClass and the defence of the tile the defender stands on, so the same
	 * unit is harder to hurt on better terrain.
	 */
	private int calcDamage(Cell attacker, int attackerRow, int attackerCol, Cell defender, int defenderRow,
			int defenderCol) {
		if ((attacker.targetMask & 1 << defender.type) == 0) {
			return 0;
		}
		int power = attacker.attack + Cell.typeBonus(attacker.type, defender.type)
				- defender.defense[attacker.attackClass] - tileTypes[tileMap[defenderRow][defenderCol]].defense;
		if (defender.health == 0) {
			return 0;
		}
		// Types 3 and 11 attack only from a distance, all others only from an adjacent cell
		if (isAdjacent(attackerRow, attackerCol, defenderRow, defenderCol) && (attacker.type == 3 || attacker.type == 11)) {
			return 0;
		}
		if (!isAdjacent(attackerRow, attackerCol, defenderRow, defenderCol) && attacker.type != 3 && attacker.type != 11) {
			return 0;
		}
		// The factor is 90 plus ImageTools.randomInt(21). With a factor of 100, power 40 and health 50
		// give 40 * 50 * 100 / 10000 = 20. A negative power gives a negative value, which is
		// clamped below.
		int damage = power * attacker.health * (90 + ImageTools.randomInt(21)) / 10000;
		if (damage < 0) {
			damage = 0;
		}
		return damage;
	}

	// Direction codes match the key bits: 1024 up, 2048 down, 4096 left, 8192 right
	private int direction(int fromRow, int fromCol, int toRow, int toCol) {
		if (fromRow - 1 == toRow && fromCol == toCol) {
			return 1024;
		}
		if (fromRow + 1 == toRow && fromCol == toCol) {
			return 2048;
		}
		if (fromRow == toRow && fromCol - 1 == toCol) {
			return 4096;
		}
		if (fromRow == toRow && fromCol + 1 == toCol) {
			return 8192;
		}
		// Cells that are not orthogonal neighbours give -1, which matches none of drawPath's
		// cases.
		return -1;
	}

	/**
	 * True while any cell holds a unit of the other side; the unit in movingUnit and units carried
	 * as cargo are not looked at.
	 */
	private boolean hasEnemies() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (cells[row][col] != null && !cells[row][col].player) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Player-side counterpart of hasEnemies; the explosion and capture handlers move to defeat
	 * once it returns false.
	 */
	private boolean hasPlayerUnits() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (cells[row][col] != null && cells[row][col].player) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean inBounds(int row, int col) {
		if (row >= 0 && row < rows && col >= 0 && col < cols) {
			return true;
		}
		return false;
	}

	/**
	 * Linear scan of the first size entries for the index row * cols + col; the searches call it
	 * at every step to keep their routes free of loops.
	 */
	private boolean listContains(IntList list, int row, int col) {
		for (int index = 0; index < list.size; index++) {
			if (list.data[index] == row * cols + col) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 160 by 176 pixels is 10 by 11 tiles, the same columns startCol to startCol + 9 and rows
	 * startRow to startRow + 10 that drawMap keeps cached, so each cached tile gets its own slot
	 * in the wrapping image.
	 */
	public void createBuffer() {
		bufferWidth = 160;
		bufferHeight = 176;
		buffer = null;
		bufferGraphics = null;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	/**
	 * Marks every unit on the board, and the unit each one carries, as able to act again; it runs
	 * when a side's turn begins and on level reset.
	 */
	private void readyAll() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (cells[row][col] != null) {
					cells[row][col].ready = true;
					if (cells[row][col].cargo != null) {
						cells[row][col].cargo.ready = true;
					}
				}
			}
		}
	}

	/**
	 * Prepares a freshly loaded level: view at the top-left, every unit ready, day 1, the texts
	 * split into lines, and state 0 so the story plays first.
	 */
	public void resetLevelState() {
		viewX = 0;
		viewY = 0;
		cursorX = 0;
		cursorY = 0;
		// Puts the cursor on the first player unit, in row order, within the first screen of 9
		// rows by 8 columns; setting row to 9 and breaking leaves both loops. The scan needs a map
		// of at least 9 rows and 8 columns.
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 8; col++) {
				Cell unit = cells[row][col];
				if (unit != null && unit.player) {
					cursorX = col * 16;
					cursorY = row * 16;
					row = 9;
					break;
				}
			}
		}
		needsRedraw = true;
		unitsPerRow = GameScreen.gameImages[0].getWidth() / 16;
		tilesPerRow = GameScreen.gameImages[2].getWidth() / 16;
		readyAll();
		storyLines = ImageTools.splitText(GameScreen.gameRes.getText(level * 3), 108 / GameScreen.fontWidth);
		helpLines = ImageTools.splitText(GameScreen.gameRes.getText(level * 3 + 1), 78 / GameScreen.fontWidth);
		endLines = ImageTools.splitText(GameScreen.gameRes.getText(level * 3 + 2), 78 / GameScreen.fontWidth);
		day = 1;
		instantKillDay = 0;
		enemyNoDamageDay = 0;
		playerTurn = true;
		state = STATE_INTRO;
	}

	/**
	 * Bounds-checked test that (row, col) holds a unit of the other side whose type bit is set in
	 * unit.targetMask.
	 */
	private boolean isTarget(int row, int col, Cell unit) {
		if (row >= 0 && row < rows && col >= 0 && col < cols && cells[row][col] != null
				&& cells[row][col].player != unit.player && (unit.targetMask & 1 << cells[row][col].type) != 0) {
			return true;
		}
		return false;
	}

	private boolean isAdjacent(int fromRow, int fromCol, int toRow, int toCol) {
		if (fromRow - 1 == toRow && fromCol == toCol || fromRow + 1 == toRow && fromCol == toCol
				|| fromRow == toRow && fromCol - 1 == toCol || fromRow == toRow && fromCol + 1 == toCol) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a level file: the row count, the column count, one short per tile in row order, then a
	 * count of player units with a (type, row, col) short triple for each, then the same for
	 * enemies. The two dimension reads run left to right, so the row count comes first. On any
	 * exception the trace is printed and the fields keep whatever was set so far.
	 */
	public void loadMap(DataInputStream stream) {
		try {
			tileMap = null;
			tileMap = new short[stream.readInt()][stream.readInt()];
			for (int row = 0; row < tileMap.length; row++) {
				for (int col = 0; col < tileMap[row].length; col++) {
					tileMap[row][col] = stream.readShort();
				}
			}
			cols = tileMap[0].length;
			rows = tileMap.length;
			pixelWidth = 16 * cols;
			pixelHeight = 16 * rows;
			cells = null;
			cells = new Cell[rows][cols];
			int playerCount = stream.readInt();
			// Counts 100 per player unit as the starting health total used in updateVictory's
			// score.
			totalHealth = playerCount * 100;
			for (int index = 0; index < playerCount; index++) {
				short type = stream.readShort();
				short row = stream.readShort();
				short col = stream.readShort();
				cells[row][col] = Cell.create(type, true);
			}
			int enemyTotal = stream.readInt();
			for (int index = 0; index < enemyTotal; index++) {
				short type = stream.readShort();
				short row = stream.readShort();
				short col = stream.readShort();
				cells[row][col] = Cell.create(type, false);
			}
			reachable = null;
			reachable = new boolean[rows][cols];
			stream.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads /res/MapBase.dat: the number of terrain kinds, how many of them come first as plain
	 * entries of two shorts, then for each remaining kind a cost count, that many move costs and
	 * two more shorts. An IOException leaves tileTypes partly filled and is not reported.
	 */
	public void loadTileTypes() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/MapBase.dat"));
			int total = stream.readInt();
			tileTypes = null;
			tileTypes = new TileType[total];
			int plainCount = stream.readInt();
			for (int index = 0; index < plainCount; index++) {
				short firstValue = stream.readShort();
				short secondValue = stream.readShort();
				// TileType.createPlain takes the two shorts in the reverse of their file order,
				// while TileType.create below takes them in file order.
				tileTypes[index] = TileType.createPlain(secondValue, firstValue);
			}
			for (int index = plainCount; index < total; index++) {
				int[] costs = new int[stream.readShort()];
				for (int costIndex = 0; costIndex < costs.length; costIndex++) {
					costs[costIndex] = stream.readShort();
				}
				short firstValue = stream.readShort();
				short secondValue = stream.readShort();
				tileTypes[index] = TileType.create(firstValue, costs, secondValue);
			}
			stream.close();
			return;
		} catch (IOException ex) {}
	}

	/**
	 * Follows the cursor to (row, col) while a move is being chosen. Unreachable cells are
	 * ignored, so the path keeps its old end. Returning to the start resets the path to that one
	 * cell with the full movePoints. Stepping back onto the cell before the end pops the end and
	 * refunds its cost: with 5 left, entering a cost-2 tile leaves 3, and stepping back restores
	 * 5. A new adjacent cell within budget that canPass allows is appended. Anything else (a
	 * jump, a step back into the path, leaving an enemy's cell, or overspending) drops the drawn
	 * route and asks recomputePath for the cheapest one, with remainingMove at -1 so any route
	 * found wins.
	 */
	private void extendPath(int row, int col) {
		// Cells outside the reachable set are ignored, so the drawn route keeps its old end.
		if (reachable[row][col]) {
			if (selCol == col && selRow == row) {
				path.clear();
				remainingMove = cells[selRow][selCol].movePoints;
				moveType = cells[selRow][selCol].moveType;
				path.push(row * cols + col);
			} else if (row != path.last() / cols || col != path.last() % cols) {
				if (isAdjacent(path.last() / cols, path.last() % cols, row, col)) {
					int cost = tileTypes[tileMap[row][col]].moveCost[moveType];
					// A size of 3 or more is needed because stepping back onto the start of a
					// two-cell path is already handled by the reset branch above.
					if (path.size >= 3 && path.data[path.size - 2] / cols == row && path.data[path.size - 2] % cols == col) {
						remainingMove += tileTypes[tileMap[path.last() / cols][path.last() % cols]].moveCost[moveType];
						path.pop();
					} else if (remainingMove - cost >= 0) {
						if (!listContains(path, row, col) && canPass(cells[selRow][selCol], row, col, path)) {
							remainingMove -= cost;
							path.push(row * cols + col);
						} else {
							remainingMove = -1;
							recomputePath(row, col);
						}
					} else {
						remainingMove = -1;
						recomputePath(row, col);
					}
				} else {
					remainingMove = -1;
					recomputePath(row, col);
				}
			}
		}
	}

	/**
	 * Moves the cursor one tile in the direction of key bit 1024, 2048, 4096 or 8192 and returns
	 * false when the map edge stops it. The view scrolls a tile once the cursor comes within a
	 * tile of its edge and stops at the map's edge: on a 320-pixel-tall map, stepping down to
	 * cursorY 112 at viewY 0 leaves 128 - 112 = 16, so viewY becomes 16, and viewY stops growing
	 * at 176, where the 144-pixel view meets the bottom.
	 */
	public boolean moveCursor(int direction) {
		if (direction == 1024) {
			if (cursorY >= 16) {
				cursorY -= 16;
				if (viewY >= 16 && cursorY - viewY <= 16) {
					viewY -= 16;
				}
				return true;
			}
		} else if (direction == 2048) {
			if (cursorY < pixelHeight - 16) {
				cursorY += 16;
				if (viewY + 144 - 16 <= pixelHeight - 32 && viewY + 144 - 16 - cursorY <= 16) {
					viewY += 16;
				}
				return true;
			}
		} else if (direction == 4096) {
			if (cursorX >= 16) {
				cursorX -= 16;
				if (viewX >= 16 && cursorX - viewX <= 16) {
					viewX -= 16;
				}
				return true;
			}
		} else if (direction == 8192 && cursorX < pixelWidth - 16) {
			cursorX += 16;
			if (viewX + 128 - 16 <= pixelWidth - 32 && viewX + 128 - 16 - cursorX <= 16) {
				viewX += 16;
			}
			return true;
		}
		return false;
	}

	/**
	 * Loads a level from scratch: the terrain kinds, then /res/<level>.dat, a new buffer and the
	 * reset that starts the story.
	 */
	public void startLevel(int level) {
		System.gc();
		this.level = level;
		loadTileTypes();
		loadMap(new DataInputStream(getClass()
				.getResourceAsStream("/res/" + level + ".dat")));
		createBuffer();
		resetLevelState();
	}

	/**
	 * Hands the turn to the next enemy in enemyPositions; after the last one the day count rises
	 * and the player's turn starts with every unit ready again.
	 */
	private void nextEnemy() {
		enemyIndex++;
		if (enemyIndex >= enemyCount) {
			state = STATE_DAY_START;
			day++;
			playerTurn = true;
			readyAll();
		} else {
			state = STATE_ENEMY_TURN;
		}
	}

	/**
	 * Reloads the current level's map and units, keeping the tileTypes already loaded, and
	 * restarts from the story.
	 */
	public void restartLevel() {
		loadMap(new DataInputStream(getClass()
				.getResourceAsStream("/res/" + level + ".dat")));
		createBuffer();
		resetLevelState();
	}

	/**
	 * Draws the current state each frame. It first turns the view offset into the visible tile
	 * range, at most 8 columns by 9 rows clipped to the map, then layers terrain, highlights,
	 * units, overlays and the soft key bar for the state. Each branch sets leftIcon and rightIcon
	 * before drawBar reads them, with -1 leaving that corner empty.
	 */
	public void paint(Graphics graphics) {
		viewCol = viewX / 16;
		viewRow = viewY / 16;
		visEndCol = viewCol + 8 - 1;
		visEndRow = viewRow + 9 - 1;
		visEndCol = Math.min(cols - 1, visEndCol);
		visEndRow = Math.min(rows - 1, visEndRow);
		switch (state) {
			case STATE_INTRO:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				break;
			case STATE_STORY:
				drawStory(graphics);
				break;
			case STATE_HELP:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawHelp(graphics);
				break;
			case STATE_DAY_START:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawDayBanner(graphics);
				break;
			case STATE_CURSOR:
				leftIcon = 3;
				// Right icon 5 over a unit and 6 over empty ground; drawBar pairs either one with
				// icon 7 at the far right.
				if (cells[cursorY / 16][cursorX / 16] != null) {
					rightIcon = 5;
				} else {
					rightIcon = 6;
				}
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawStatusPanel(graphics);
				break;
			case STATE_SELECT_MOVE:
				leftIcon = 0;
				rightIcon = 1;
				drawMap(graphics);
				drawReachable(graphics);
				drawUnits(graphics);
				drawPath(graphics);
				drawBar(graphics);
				break;
			case STATE_VIEW_RANGE:
				leftIcon = -1;
				rightIcon = 1;
				drawMap(graphics);
				drawReachable(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				break;
			case STATE_MOVING:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				break;
			case STATE_ACTION_MENU:
				leftIcon = 0;
				rightIcon = 1;
				drawMap(graphics);
				drawUnits(graphics);
				drawActionMenu(graphics);
				drawBar(graphics);
				break;
			case STATE_SELECT_TARGET:
				leftIcon = 0;
				rightIcon = 1;
				drawMap(graphics);
				drawTargets(graphics);
				drawUnits(graphics);
				drawTargetCursor(graphics);
				drawBar(graphics);
				break;
			case STATE_TARGET_DESTROYED:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawTargetExplosion(graphics);
				drawBar(graphics);
				break;
			case STATE_UNIT_DESTROYED:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawUnitExplosion(graphics);
				drawBar(graphics);
				break;
			case STATE_UNLOAD:
				leftIcon = 0;
				rightIcon = 1;
				drawMap(graphics);
				drawUnits(graphics);
				drawUnloadCursor(graphics);
				drawBar(graphics);
				break;
			case STATE_PAUSE_MENU:
				leftIcon = 0;
				rightIcon = 2;
				drawMap(graphics);
				drawUnits(graphics);
				drawPauseMenu(graphics);
				drawBar(graphics);
				break;
			case STATE_PAUSE_PAGE:
				leftIcon = -1;
				rightIcon = 2;
				drawMap(graphics);
				drawUnits(graphics);
				drawPauseSubpage(graphics);
				drawBar(graphics);
				break;
			case STATE_QUIT:
				leftIcon = 0;
				rightIcon = 2;
				drawMap(graphics);
				drawUnits(graphics);
				drawPauseMenu(graphics);
				drawBar(graphics);
				break;
			case STATE_HELP_PAGE:
				leftIcon = -1;
				rightIcon = 2;
				drawMap(graphics);
				drawUnits(graphics);
				drawHelpPage(graphics);
				drawBar(graphics);
				break;
			case STATE_END_TEXT:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawEndText(graphics);
				break;
			case STATE_DEFEAT:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawDefeat(graphics);
				break;
			case STATE_ENEMY_TURN:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				break;
			case STATE_ENEMY_CURSOR:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				break;
			case STATE_ENEMY_MOVING:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				break;
			case STATE_ENEMY_ACTION:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				break;
			case STATE_ENEMY_ATTACK:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawTargetCursor(graphics);
				drawBar(graphics);
				break;
			case STATE_SAVED:
				leftIcon = 0;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawSaved(graphics);
				drawBar(graphics);
				break;
			case STATE_VICTORY:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawVictory(graphics);
				break;
			case STATE_SAVE_SCORE:
				leftIcon = 0;
				rightIcon = 1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawScorePrompt(graphics);
				break;
			case STATE_CREDITS:
				leftIcon = -1;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawCredits(graphics);
				break;
			case STATE_BATTLE_RESULT:
				leftIcon = 3;
				rightIcon = -1;
				drawMap(graphics);
				drawUnits(graphics);
				drawBattleResult(graphics);
				drawBar(graphics);
				break;
			case STATE_INFO:
				leftIcon = -1;
				rightIcon = 2;
				drawMap(graphics);
				drawUnits(graphics);
				drawBar(graphics);
				drawInfo(graphics);
				break;
			default:
				break;
		}
		// The map cursor goes on top of everything, only in the three states where the player
		// moves it.
		if (state == STATE_CURSOR || state == STATE_SELECT_MOVE || state == STATE_VIEW_RANGE) {
			drawCursor(graphics);
		}
	}

	/**
	 * Each target cell gets the same blinking highlight frame as reachable cells.
	 */
	private void drawTargets(Graphics graphics) {
		for (int index = 0; index < targetList.size; index++) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[3], highlightRects[highlightFrame][0],
					highlightRects[highlightFrame][1], highlightRects[highlightFrame][2],
					highlightRects[highlightFrame][3], targetList.data[index] % cols * 16 - viewX,
					targetList.data[index] / cols * 16 - viewY);
		}
	}

	/**
	 * Shows the text that updateCursor passed to ImageTools.setText in a 108 by 40 box at the top;
	 * updateInfo scrolls it.
	 */
	private void drawInfo(Graphics graphics) {
		ImageTools.fillWithMask(graphics, 0, 0, 128, 50, 1711276032);
		graphics.setColor(16777215);
		ImageTools.drawTextPage(graphics, GameScreen.fontHeight, 10, 5, 108, 40, true);
	}

	/**
	 * Marks a unit's tile with small digits: health in tens at the bottom-right, a marker at the
	 * bottom-left once it has acted, and a marker at the top-right while it carries cargo. Health
	 * 47 shows 4, anything under 10 shows 1, and full health 100 shows no digit, since rect 10 is
	 * the acted marker rather than a digit.
	 */
	private void drawUnitStatus(Graphics graphics, Cell unit, int row, int col) {
		int healthDigit = unit.health / 10;
		if (healthDigit == 0) {
			healthDigit = 1;
		}
		if (healthDigit != 10) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[4], smallDigitRects[healthDigit][0], smallDigitRects[healthDigit][1],
					smallDigitRects[healthDigit][2], smallDigitRects[healthDigit][3],
					(col + 1) * 16 - smallDigitRects[healthDigit][2] - viewX,
					(row + 1) * 16 - smallDigitRects[healthDigit][3] - viewY);
		}
		if (!unit.ready) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[4], smallDigitRects[10][0], smallDigitRects[10][1],
					smallDigitRects[10][2], smallDigitRects[10][3], col * 16 - viewX,
					(row + 1) * 16 - smallDigitRects[10][3] - viewY);
		}
		if (unit.cargo != null) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[4], smallDigitRects[11][0], smallDigitRects[11][1],
					smallDigitRects[11][2], smallDigitRects[11][3],
					(col + 1) * 16 - smallDigitRects[healthDigit][2] - viewX, row * 16 - viewY);
		}
	}

	/**
	 * Draws the units of the visible range column by column, the player's side from image 0 and
	 * the other side from image 1. The unit in movingUnit is not in cells, so it is drawn
	 * separately at movingRow and movingCol.
	 */
	private void drawUnits(Graphics graphics) {
		for (int col = viewCol; col <= visEndCol; col++) {
			for (int row = viewRow; row <= visEndRow; row++) {
				Cell unit = cells[row][col];
				if (unit != null) {
					int sprite = unit.type;
					if (unit.player) {
						ImageTools.drawClippedImage(graphics, GameScreen.gameImages[0], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16,
								16, 16, col * 16 - viewX, row * 16 - viewY);
					} else {
						ImageTools.drawClippedImage(graphics, GameScreen.gameImages[1], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16,
								16, 16, col * 16 - viewX, row * 16 - viewY);
					}
					drawUnitStatus(graphics, unit, row, col);
				}
			}
		}
		if (movingUnit != null) {
			int sprite = movingUnit.type;
			if (movingUnit.player) {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[0], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16, 16, 16,
						movingCol * 16 - viewX, movingRow * 16 - viewY);
			} else {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[1], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16, 16, 16,
						movingCol * 16 - viewX, movingRow * 16 - viewY);
			}
			drawUnitStatus(graphics, movingUnit, movingRow, movingCol);
		}
	}

	/**
	 * (16 - width) / 2 centres the frame on the tile, so the 18-pixel frame starts one pixel up
	 * and left.
	 */
	private void drawCursor(Graphics graphics) {
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[3], cursorRects[cursorFrame][0], cursorRects[cursorFrame][1],
				cursorRects[cursorFrame][2], cursorRects[cursorFrame][3],
				cursorX - viewX + (16 - cursorRects[cursorFrame][2]) / 2,
				cursorY - viewY + (16 - cursorRects[cursorFrame][3]) / 2);
	}

	/**
	 * Shows the two damage totals from resolveAttack centred in a band across the middle of the
	 * view, then restores the earlier colour.
	 */
	private void drawBattleResult(Graphics graphics) {
		ImageTools.fillWithMask(graphics, 0, 52, 128, 40, 1711276032);
		int color = graphics.getColor();
		graphics.setColor(-1);
		int height = GameScreen.font.getHeight();
		String text = "\u6740\u654c\uff1a" + damageDealt + "\u3002 \u81ea\u6b7b\uff1a" + damageTaken;
		graphics.drawString(text, (128 - GameScreen.font.stringWidth(text)) / 2, 52 + (40 - height) / 2, 0);
		graphics.setColor(color);
	}

	/**
	 * Shows two lines of the level's ending text per page, beside the 40-pixel panel image at the
	 * bottom of the view; textLine is the first line of the page and updateEndText moves it.
	 */
	private void drawEndText(Graphics graphics) {
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[10], panelRects[0][0], panelRects[0][1], panelRects[0][2],
				panelRects[0][3], 0, 144 - panelRects[0][3]);
		int x = panelRects[0][2];
		int y = 144 - panelRects[0][3];
		ImageTools.fillWithMask(graphics, x, y, 128 - panelRects[0][2], panelRects[0][3], 1711276032);
		graphics.setColor(16777215);
		if (textLine < endLines.length) {
			graphics.setColor(16777215);
			graphics.drawString(endLines[textLine], x + 5, y + 4, 0);
		}
		if (textLine + 1 < endLines.length) {
			graphics.setColor(16777215);
			graphics.drawString(endLines[textLine + 1], x + 5, y + 4 + 25, 0);
		}
	}

	/**
	 * Frame n of the explosion is the 32-pixel square at x 32 * n of image 8, centred on the
	 * target tile and reaching 8 pixels past it on each side.
	 */
	private void drawTargetExplosion(Graphics graphics) {
		int row = targetList.data[targetIndex] / cols;
		int col = targetList.data[targetIndex] % cols;
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[8], explosionWidth * explosionFrame, 0, explosionWidth, explosionHeight,
				col * 16 + (16 - explosionWidth) / 2 - viewX, row * 16 + (16 - explosionHeight) / 2 - viewY);
	}

	/**
	 * Scrolls the story upward: line n sits at 160 + storyOffset + n * font height, and only lines
	 * overlapping the 160-pixel screen are drawn. Levels 14 and 15 show only the black screen.
	 */
	private void drawStory(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(16777215);
		if (level != 14 && level != 15) {
			for (int line = 0; line < storyLines.length; line++) {
				int y = 160 + storyOffset + line * GameScreen.font.getHeight();
				if (y + GameScreen.font.getHeight() >= 0 && y < 160) {
					graphics.drawString(storyLines[line], 7, y, 0);
				}
			}
			return;
		}
	}

	/**
	 * Draws information about the cursor's cell on the half of the view away from the cursor: a
	 * unit panel from y 64 when a unit stands there, a terrain panel 40 pixels lower, and a bar at
	 * the top with the turn icon and the day number.
	 */
	private void drawStatusPanel(Graphics graphics) {
		Cell unit = cells[cursorY / 16][cursorX / 16];
		int top = 64;
		int panelWidth = 65;
		int panelHeight = 40;
		int barY = 0;
		int barWidth = 75;
		int panelX;
		int barX;
		// A cursor less than 64 pixels from the view's left puts the panels against the right
		// edge.
		if (cursorX - viewX < 64) {
			panelX = 128 - panelWidth;
			barX = 128 - barWidth;
		} else {
			panelX = 0;
			barX = 0;
		}
		if (unit != null) {
			ImageTools.fillWithMask(graphics, panelX, top, panelWidth, panelHeight, 1711276032);
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[6], unitNameRects[unit.type][0], unitNameRects[unit.type][1],
					unitNameRects[unit.type][2], unitNameRects[unit.type][3],
					panelX + (panelWidth - unitNameRects[unit.type][2]) / 2, top + 3);
			int sprite = unit.type;
			if (unit.player) {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[0], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16, 16, 16,
						panelX + (panelWidth - 16) / 2, top + 20);
			} else {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[1], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16, 16, 16,
						panelX + (panelWidth - 16) / 2, top + 20);
			}
			// writeDigits leaves the health digits at the end of digitBuffer; drawing from the
			// first used slot prints 100 as three digits side by side.
			int healthFirst = ImageTools.writeDigits(unit.health, digitBuffer);
			for (int digit = healthFirst; digit < digitBuffer.length; digit++) {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[4], smallDigitRects[digitBuffer[digit]][0],
						smallDigitRects[digitBuffer[digit]][1], smallDigitRects[digitBuffer[digit]][2],
						smallDigitRects[digitBuffer[digit]][3],
						panelX + 42 + (digit - healthFirst) * smallDigitRects[digitBuffer[digit]][2], top + 29);
			}
		}
		ImageTools.fillWithMask(graphics, panelX, top + 40, panelWidth, panelHeight, 1711276032);
		TileType tile = tileTypes[tileMap[cursorY / 16][cursorX / 16]];
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[9], terrainNameRects[tile.nameIndex][0],
				terrainNameRects[tile.nameIndex][1], terrainNameRects[tile.nameIndex][2],
				terrainNameRects[tile.nameIndex][3], panelX + (panelWidth - terrainNameRects[tile.nameIndex][2]) / 2,
				top + 40 + 3);
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[2], tile.spriteIndex % tilesPerRow * 16,
				tile.spriteIndex / tilesPerRow * 16, 16, 16, panelX + (panelWidth - 16) / 2, top + 40 + 20);
		// Tile defence is shown as the single digit defence / 5, so a defence of 10 shows 2.
		int defenseIcon = tile.defense / 5;
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[4], smallDigitRects[defenseIcon][0], smallDigitRects[defenseIcon][1],
				smallDigitRects[defenseIcon][2], smallDigitRects[defenseIcon][3], panelX + 42, top + 40 + 29);
		ImageTools.fillWithMask(graphics, barX, barY, barWidth, panelRects[2][3] + 2, 1711276032);
		if (playerTurn) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[10], panelRects[2][0], panelRects[2][1], panelRects[2][2],
					panelRects[2][3], barX, barY + 1);
		} else {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[10], panelRects[3][0], panelRects[3][1], panelRects[3][2],
					panelRects[3][3], barX, barY + 1);
		}
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[10], panelRects[4][0], panelRects[4][1], panelRects[4][2],
				panelRects[4][3], barX + 28, barY + 1);
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[10], panelRects[5][0], panelRects[5][1], panelRects[5][2],
				panelRects[5][3], barX + 61, barY + 1);
		int dayFirst = ImageTools.writeDigits(day, digitBuffer);
		// Centres the day's digits in an 18-pixel slot that starts 42 pixels into the bar: day 7
		// is one 6-pixel digit, so it starts at 42 + (18 - 6) / 2 = 48.
		int digitX = 42 + (18 - (digitBuffer.length - dayFirst) * smallDigitRects[0][2]) / 2;
		for (int digit = dayFirst; digit < digitBuffer.length; digit++) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[4], smallDigitRects[digitBuffer[digit]][0],
					smallDigitRects[digitBuffer[digit]][1], smallDigitRects[digitBuffer[digit]][2],
					smallDigitRects[digitBuffer[digit]][3], barX + digitX, barY + 5);
			digitX += smallDigitRects[digitBuffer[digit]][2];
		}
	}

	/**
	 * Fills the 16-pixel strip below the view and draws the soft key icons from image 5, each 25
	 * by 13 and taken from row index * 13. Icons 5 and 6 sit one slot in from the right, with icon
	 * 7 in the right-hand slot.
	 */
	private void drawBar(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 144, 128, 16);
		if (leftIcon != -1) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[5], 0, barRowHeight * leftIcon, barIconWidth, barRowHeight, 0, 144);
		}
		if (rightIcon != -1) {
			if (rightIcon != 5 && rightIcon != 6) {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[5], 0, barRowHeight * rightIcon, barIconWidth, barRowHeight,
						128 - barIconWidth, 144);
			} else {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[5], 0, barRowHeight * rightIcon, barIconWidth, barRowHeight,
						128 - barIconWidth * 2, 144);
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[5], 0, barRowHeight * 7, barIconWidth, barRowHeight,
						128 - barIconWidth, 144);
			}
		}
	}

	/**
	 * Dims a band across the middle and centres image 12 on the 128 by 144 view.
	 */
	private void drawDefeat(Graphics graphics) {
		ImageTools.fillWithMask(graphics, 0, 52, 128, 40, 1711276032);
		graphics.drawImage(GameScreen.gameImages[12], (128 - GameScreen.gameImages[12].getWidth()) / 2,
				(144 - GameScreen.gameImages[12].getHeight()) / 2, 0);
	}

	// The tile buffer wraps around; only newly visible columns and rows are redrawn
	private void drawMap(Graphics graphics) {
		// The cached range is one column and one row wider than the 8 by 9 tiles on screen: 10
		// columns and 11 rows.
		int startCol = viewX / 16;
		int endCol = startCol + 8 + 1;
		int startRow = viewY / 16;
		int endRow = startRow + 9 + 1;
		// A full redraw of the range, used after a load or when a built tile changes the map.
		if (needsRedraw) {
			needsRedraw = false;
			drawTiles(startCol, startRow, endCol, endRow);
			cachedLeft = startCol;
			cachedTop = startRow;
			cachedRight = endCol;
			cachedBottom = endRow;
		}
		// After a horizontal scroll only the new columns are drawn: going from columns 0 to 9 to
		// columns 1 to 10 draws just column 10, into the buffer slots column 0 used.
		if (cachedLeft != startCol) {
			int fromCol;
			int toCol;
			if (cachedLeft < startCol) {
				fromCol = cachedRight + 1;
				toCol = endCol;
			} else {
				fromCol = startCol;
				toCol = cachedLeft - 1;
			}
			drawTiles(fromCol, startRow, toCol, endRow);
			cachedLeft = startCol;
			cachedRight = endCol;
		}
		// The same for rows after a vertical scroll.
		if (cachedTop != startRow) {
			int fromRow;
			int toRow;
			if (cachedTop < startRow) {
				fromRow = cachedBottom + 1;
				toRow = endRow;
			} else {
				fromRow = startRow;
				toRow = cachedTop - 1;
			}
			drawTiles(startCol, fromRow, endCol, toRow);
			cachedTop = startRow;
			cachedBottom = endRow;
		}
		// Copies the view out of the wrapping buffer in one, two or four pieces, depending on
		// whether the 128 by 144 window crosses the buffer's right or bottom edge. With viewX 48,
		// srcX is 48 and wrapX is 176 % 160 = 16, so 112 columns come from x 48 and the last 16
		// from x 0.
		int srcX = viewX % bufferWidth;
		int srcY = viewY % bufferHeight;
		int wrapX = (viewX + 128) % bufferWidth;
		int wrapY = (viewY + 144) % bufferHeight;
		if (wrapX > srcX) {
			if (wrapY > srcY) {
				ImageTools.drawClippedImage(graphics, buffer, srcX, srcY, 128, 144, 0, 0);
			} else {
				ImageTools.drawClippedImage(graphics, buffer, srcX, srcY, 128, 144 - wrapY, 0, 0);
				ImageTools.drawClippedImage(graphics, buffer, srcX, 0, 128, wrapY, 0, 144 - wrapY);
			}
		} else if (wrapY > srcY) {
			ImageTools.drawClippedImage(graphics, buffer, srcX, srcY, 128 - wrapX, 144, 0, 0);
			ImageTools.drawClippedImage(graphics, buffer, 0, srcY, wrapX, 144, 128 - wrapX, 0);
		} else {
			ImageTools.drawClippedImage(graphics, buffer, srcX, srcY, 128 - wrapX, 144 - wrapY, 0, 0);
			ImageTools.drawClippedImage(graphics, buffer, srcX, 0, 128 - wrapX, wrapY, 0, 144 - wrapY);
			ImageTools.drawClippedImage(graphics, buffer, 0, srcY, wrapX, 144 - wrapY, 128 - wrapX, 0);
			ImageTools.drawClippedImage(graphics, buffer, 0, 0, wrapX, wrapY, 128 - wrapX, 144 - wrapY);
		}
	}

	/**
	 * The attacker's own explosion, centred on movingRow and movingCol, where resolveAttack put it
	 * back.
	 */
	private void drawUnitExplosion(Graphics graphics) {
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[8], explosionWidth * explosionFrame, 0, explosionWidth, explosionHeight,
				movingCol * 16 + (16 - explosionWidth) / 2 - viewX, movingRow * 16 + (16 - explosionHeight) / 2 - viewY);
	}

	/**
	 * Places the action list beside the unit that just moved. It tries right of the unit at its
	 * row, then raises the box so its bottom meets the unit's bottom, then moves it left of the
	 * unit, then back to the unit's row, keeping the first placement strictly inside the view.
	 * Item n is row code * 14 of image 7, taken from the left column when selected and from the
	 * next 25-pixel column otherwise.
	 */
	private void drawActionMenu(Graphics graphics) {
		if (state == STATE_ACTION_MENU || state == STATE_ENEMY_ACTION) {
			int x = (movingCol + 1) * 16 - viewX;
			int y = movingRow * 16 - viewY;
			int width = 10 + actionItemWidth;
			int height = 5 + actionList.size * actionItemHeight;
			if (!isInside(x, y, width, height, 0, 0, 128, 144)) {
				y = movingRow * 16 - height + 16 - viewY;
			}
			if (!isInside(x, y, width, height, 0, 0, 128, 144)) {
				x = movingCol * 16 - width - viewX;
			}
			if (!isInside(x, y, width, height, 0, 0, 128, 144)) {
				y = movingRow * 16 - viewY;
			}
			ImageTools.fillWithMask(graphics, x, y, width, height, 1711276032);
			for (int item = 0; item < actionList.size; item++) {
				if (item != actionIndex) {
					ImageTools.drawClippedImage(graphics, GameScreen.gameImages[7], actionItemWidth, actionItemHeight * actionList.data[item],
							actionItemWidth, actionItemHeight, x + 5, y + 2 + item * actionItemHeight);
				}
			}
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[7], 0, actionItemHeight * actionList.data[actionIndex],
					actionItemWidth, actionItemHeight, x + 5, y + 2 + actionIndex * actionItemHeight);
			return;
		}
	}

	/**
	 * Highlights every reachable cell in the visible range with the current blink frame.
	 */
	private void drawReachable(Graphics graphics) {
		for (int col = viewCol; col <= visEndCol; col++) {
			for (int row = viewRow; row <= visEndRow; row++) {
				if (reachable[row][col]) {
					ImageTools.drawClippedImage(graphics, GameScreen.gameImages[3], highlightRects[highlightFrame][0],
							highlightRects[highlightFrame][1], highlightRects[highlightFrame][2],
							highlightRects[highlightFrame][3], col * 16 - viewX, row * 16 - viewY);
				}
			}
		}
	}

	/**
	 * Draws the chosen route as arrow pieces. Consecutive path cells are first turned into
	 * direction codes; then a half-width stub goes on the start cell toward the first step, a
	 * straight piece where the direction stays, a corner where it changes, and an arrow head on
	 * the last cell, each with a transform code for ImageTools.drawImageRegion. The selected unit
	 * is drawn again last so the route does not cover it.
	 */
	private void drawPath(Graphics graphics) {
		pathDirections.clear();
		pathDirections.push(-1);
		for (int step = 1; step < path.size; step++) {
			int dir = direction(path.data[step - 1] / cols, path.data[step - 1] % cols, path.data[step] / cols,
					path.data[step] % cols);
			pathDirections.push(dir);
		}
		if (pathDirections.size > 1) {
			// The stub is half a straight piece; for a first step down or right it is moved 8
			// pixels so it lies on the half of the start tile facing the next cell.
			switch (pathDirections.data[1]) {
				case 1024:
					ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[1][0], arrowRects[1][1],
							arrowRects[1][2] / 2, arrowRects[1][3], 5, path.data[0] % cols * 16 - viewX,
							path.data[0] / cols * 16 - viewY);
					break;
				case 2048:
					ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[1][0], arrowRects[1][1],
							arrowRects[1][2] / 2, arrowRects[1][3], 5, path.data[0] % cols * 16 - viewX,
							path.data[0] / cols * 16 - viewY + 8);
					break;
				case 4096:
					ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[1][0], arrowRects[1][1],
							arrowRects[1][2] / 2, arrowRects[1][3], 0, path.data[0] % cols * 16 - viewX,
							path.data[0] / cols * 16 - viewY);
					break;
				case 8192:
					ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[1][0], arrowRects[1][1],
							arrowRects[1][2] / 2, arrowRects[1][3], 0, path.data[0] % cols * 16 - viewX + 8,
							path.data[0] / cols * 16 - viewY);
					break;
				default:
					break;
			}
		}
		int transform = 0;
		for (int step = 1; step < pathDirections.size; step++) {
			// The last cell gets the arrow head, turned by the direction that led into it.
			if (step + 1 >= pathDirections.size) {
				switch (pathDirections.data[step]) {
					case 1024:
						transform = 6;
						break;
					case 2048:
						transform = 5;
						break;
					case 4096:
						transform = 3;
						break;
					case 8192:
						transform = 0;
						break;
					default:
						break;
				}
				ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[2][0], arrowRects[2][1], arrowRects[2][2],
						arrowRects[2][3], transform, path.data[step] % cols * 16 - viewX,
						path.data[step] / cols * 16 - viewY);
			} else if (pathDirections.data[step] != pathDirections.data[step + 1]) {
				// A corner piece: the pair of incoming and outgoing directions picks its
				// transform.
				switch (pathDirections.data[step + 1]) {
					case 1024:
						if (pathDirections.data[step] == 4096) {
							transform = 6;
							break;
						}
						if (pathDirections.data[step] == 8192) {
							transform = 3;
						}
						break;
					case 2048:
						if (pathDirections.data[step] == 4096) {
							transform = 0;
							break;
						}
						if (pathDirections.data[step] == 8192) {
							transform = 5;
						}
						break;
					case 4096:
						if (pathDirections.data[step] == 1024) {
							transform = 5;
							break;
						}
						if (pathDirections.data[step] == 2048) {
							transform = 3;
						}
						break;
					case 8192:
						if (pathDirections.data[step] == 1024) {
							transform = 0;
							break;
						}
						if (pathDirections.data[step] == 2048) {
							transform = 6;
						}
						break;
					default:
						break;
				}
				ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[0][0], arrowRects[0][1], arrowRects[0][2],
						arrowRects[0][3], transform, path.data[step] % cols * 16 - viewX,
						path.data[step] / cols * 16 - viewY);
			} else {
				// A straight piece; up and down share one transform, left and right the other.
				switch (pathDirections.data[step]) {
					case 1024:
						transform = 5;
						break;
					case 2048:
						transform = 5;
						break;
					case 4096:
						transform = 0;
						break;
					case 8192:
						transform = 0;
						break;
					default:
						break;
				}
				ImageTools.drawImageRegion(graphics, GameScreen.gameImages[3], arrowRects[1][0], arrowRects[1][1], arrowRects[1][2],
						arrowRects[1][3], transform, path.data[step] % cols * 16 - viewX,
						path.data[step] / cols * 16 - viewY);
			}
		}
		int sprite = cells[selRow][selCol].type;
		if (cells[selRow][selCol].player) {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[0], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16, 16, 16,
					selCol * 16 - viewX, selRow * 16 - viewY);
		} else {
			ImageTools.drawClippedImage(graphics, GameScreen.gameImages[1], sprite % unitsPerRow * 16, sprite / unitsPerRow * 16, 16, 16,
					selCol * 16 - viewX, selRow * 16 - viewY);
		}
		drawUnitStatus(graphics, cells[selRow][selCol], selRow, selCol);
	}

	/**
	 * Lists the score just earned, the stored score for this level and a question, centred on the
	 * widest line and stacked 4 pixels apart; updateScorePrompt handles the answer.
	 */
	private void drawScorePrompt(Graphics graphics) {
		ImageTools.fillWithMask(graphics, 0, 0, 128, 144, 1711276032);
		String[] lines = {"\u5f53\u524d\u5173\u5361\u5f97\u5206:" + score,
				"\u76ee\u524d\u6700\u9ad8\u5206:" + GameScreen.levelScores[level],
				"\u662f\u5426\u5b58\u50a8\u65b0\u7684\u5206\u6570\uff1f"};
		int maxWidth = 0;
		for (int line = 0; line < lines.length; line++) {
			int stringWidth = GameCanvas.font.stringWidth(lines[line]);
			if (stringWidth > maxWidth) {
				maxWidth = stringWidth;
			}
		}
		int x = (128 - maxWidth) / 2;
		int y = (144 - GameScreen.font.getHeight() * 3 - 8) / 2;
		for (int line = 0; line < lines.length; line++) {
			graphics.setColor(16777215);
			graphics.drawString(lines[line], x, y, 0);
			y += GameScreen.font.getHeight() + 4;
		}
	}

	/**
	 * Notice shown after saveGame until updateSaved sees any key.
	 */
	private void drawSaved(Graphics graphics) {
		ImageTools.fillWithMask(graphics, 42, 61, 43, 21, 1711276032);
		graphics.drawImage(GameScreen.gameImages[13], (128 - GameScreen.gameImages[13].getWidth()) / 2,
				(144 - GameScreen.gameImages[13].getHeight()) / 2, 0);
	}

	/**
	 * The 32-pixel target frame is centred on the 16-pixel tile, so it starts 8 pixels up and left
	 * of it.
	 */
	private void drawTargetCursor(Graphics graphics) {
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[3], targetCursorRects[targetCursorFrame][0],
				targetCursorRects[targetCursorFrame][1], targetCursorRects[targetCursorFrame][2],
				targetCursorRects[targetCursorFrame][3],
				targetList.data[targetIndex] % cols * 16 - viewX + (16 - targetCursorRects[targetCursorFrame][2]) / 2,
				targetList.data[targetIndex] / cols * 16 - viewY + (16 - targetCursorRects[targetCursorFrame][3]) / 2);
	}

	/**
	 * The banner shows only on the player's day start; the enemy side's pass through state 3 shows
	 * just the map.
	 */
	private void drawDayBanner(Graphics graphics) {
		if (!playerTurn) {
			return;
		}
		ImageTools.fillWithMask(graphics, 0, (144 - (GameCanvas.font.getHeight() + 6)) / 2, 128,
				GameCanvas.font.getHeight() + 6, 1711276032);
		graphics.setColor(255, 255, 255);
		String text = "\u7b2c" + day + "\u5929";
		graphics.drawString(text, (128 - GameCanvas.font.stringWidth(text)) / 2,
				(144 - GameCanvas.font.getHeight()) / 2, 0);
	}

	/**
	 * Lists pauseMenuCount items 16 pixels apart; item n comes from y n * 28 of image 11, and its
	 * highlighted form from 14 pixels lower.
	 */
	private void drawPauseMenu(Graphics graphics) {
		int x = 26;
		int y = 28;
		ImageTools.fillWithMask(graphics, x, y, 75, 88, 1711276032);
		for (int item = 0; item < pauseMenuCount; item++) {
			if (item != pauseMenuIndex) {
				ImageTools.drawClippedImage(graphics, GameScreen.gameImages[11], 0, item * 28, 61, 14, x + 6, y + 6 + item * 16);
			}
		}
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[11], 0, pauseMenuIndex * 28 + 14, 61, 14, x + 6,
				y + 6 + pauseMenuIndex * 16);
	}

	private void drawHelpPage(Graphics graphics) {
		ImageTools.fillWithMask(graphics, -1, 2, 130, 140, 1711276032);
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[11], pauseMenuRects[2][0], pauseMenuRects[2][1], pauseMenuRects[2][2],
				pauseMenuRects[2][3], (128 - pauseMenuRects[2][2]) / 2, 32);
	}

	private void drawPauseSubpage(Graphics graphics) {}

	/**
	 * Same layout as drawEndText, with the level's help lines instead of its ending.
	 */
	private void drawHelp(Graphics graphics) {
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[10], panelRects[0][0], panelRects[0][1], panelRects[0][2],
				panelRects[0][3], 0, 144 - panelRects[0][3]);
		int x = panelRects[0][2];
		int y = 144 - panelRects[0][3];
		ImageTools.fillWithMask(graphics, x, y, 128 - panelRects[0][2], panelRects[0][3], 1711276032);
		graphics.setColor(16777215);
		if (textLine < helpLines.length) {
			graphics.setColor(16777215);
			graphics.drawString(helpLines[textLine], x + 5, y + 4, 0);
		}
		if (textLine + 1 < helpLines.length) {
			graphics.setColor(16777215);
			graphics.drawString(helpLines[textLine + 1], x + 5, y + 4 + 25, 0);
		}
	}

	/**
	 * The unload cursor reuses the target frame, centred on the chosen cell of unloadList.
	 */
	private void drawUnloadCursor(Graphics graphics) {
		ImageTools.drawClippedImage(graphics, GameScreen.gameImages[3], targetCursorRects[targetCursorFrame][0],
				targetCursorRects[targetCursorFrame][1], targetCursorRects[targetCursorFrame][2],
				targetCursorRects[targetCursorFrame][3],
				unloadList.data[unloadIndex] % cols * 16 - viewX + (16 - targetCursorRects[targetCursorFrame][2]) / 2,
				unloadList.data[unloadIndex] / cols * 16 - viewY + (16 - targetCursorRects[targetCursorFrame][3]) / 2);
	}

	/**
	 * Scrolls the credits like the story, line n at 160 + creditsOffset + n * font height, with
	 * the clip keeping text out of the bottom 20 pixels.
	 */
	private void drawCredits(Graphics graphics) {
		graphics.setClip(0, 0, 128, 140);
		for (int line = 0; line < creditLines.length; line++) {
			int y = 160 + creditsOffset + line * GameScreen.font.getHeight();
			if (y + GameScreen.font.getHeight() >= 0 && y < 160) {
				graphics.setColor(16777215);
			}
			graphics.drawString(creditLines[line], 10, y, 0);
		}
	}

	/**
	 * Dims a band across the middle and centres image 14 on the view.
	 */
	private void drawVictory(Graphics graphics) {
		ImageTools.fillWithMask(graphics, 0, 52, 128, 40, 1711276032);
		graphics.drawImage(GameScreen.gameImages[14], (128 - GameScreen.gameImages[14].getWidth()) / 2,
				(144 - GameScreen.gameImages[14].getHeight()) / 2, 0);
	}

	/**
	 * Reads the "game" record that saveGame writes: a level byte, a day short, row and column
	 * bytes, one byte per tile, a unit count, then per unit its type, side, health, ready flag,
	 * row, column and an optional cargo of type, side and health, and finally totalHealth. With no
	 * record it starts level 0 and returns false; once a record exists it returns true.
	 */
	private boolean loadSave() {
		byte[] data = ImageTools.loadData("game");
		if (data == null) {
			startLevel(0);
			return false;
		}
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			level = stream.readByte();
			day = stream.readShort();
			rows = stream.readByte();
			cols = stream.readByte();
			tileMap = new short[rows][cols];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					tileMap[row][col] = stream.readByte();
				}
			}
			cells = new Cell[rows][cols];
			short unitCount = stream.readShort();
			for (int index = 0; index < unitCount; index++) {
				Cell unit = Cell.create(stream.readByte(), stream.readBoolean());
				unit.health = stream.readByte();
				unit.ready = stream.readBoolean();
				// Row and column come after the unit's own fields in the record, so the unit is
				// created before its cell is known.
				cells[stream.readByte()][stream.readByte()] = unit;
				if (stream.readBoolean()) {
					Cell cargo = Cell.create(stream.readByte(), stream.readBoolean());
					cargo.health = stream.readByte();
					unit.cargo = cargo;
				}
			}
			totalHealth = stream.readInt();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Writes the "other" record (every high score, then maxLevel) and the "game" record laid
	 * out as in loadSave, then shows the saved notice in state 32.
	 */
	private void saveGame() {
		ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
		DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
		ByteArrayOutputStream gameBytes = new ByteArrayOutputStream();
		DataOutputStream gameOut = new DataOutputStream(gameBytes);
		try {
			for (int index = 0; index < GameScreen.levelScores.length; index++) {
				scoreOut.writeInt(GameScreen.levelScores[index]);
			}
			scoreOut.writeInt(GameScreen.maxLevel);
			ImageTools.saveData(scoreBytes.toByteArray(), "other");
			scoreOut.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			gameOut.writeByte(level);
			gameOut.writeShort(day);
			gameOut.writeByte(rows);
			gameOut.writeByte(cols);
			// The unit count comes before the unit records, so a first pass counts units while
			// writing the tiles.
			int unitCount = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// Each tile index is written as one byte, matching loadSave's readByte.
					gameOut.writeByte(tileMap[row][col]);
					if (cells[row][col] != null) {
						unitCount++;
					}
				}
			}
			gameOut.writeShort(unitCount);
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					if (cells[row][col] != null) {
						Cell unit = cells[row][col];
						gameOut.writeByte(unit.type);
						gameOut.writeBoolean(unit.player);
						gameOut.writeByte(unit.health);
						gameOut.writeBoolean(unit.ready);
						gameOut.writeByte(row);
						gameOut.writeByte(col);
						// This flag tells loadSave whether cargo data follows; the cargo's ready
						// flag is not stored.
						gameOut.writeBoolean(unit.cargo != null);
						if (unit.cargo != null) {
							Cell cargo = unit.cargo;
							gameOut.writeByte(cargo.type);
							gameOut.writeBoolean(cargo.player);
							gameOut.writeByte(cargo.health);
						}
					}
				}
			}
			gameOut.writeInt(totalHealth);
			ImageTools.saveData(gameBytes.toByteArray(), "game");
			GameScreen.hasGameSave = true;
			GameScreen.hasOtherSave = true;
			gameOut.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		state = STATE_SAVED;
	}

	// Collects enemies inside the diamond between the unit's minimum and maximum range
	private void findTargets(int row, int col, Cell unit) {
		// The mask is a square of side maxRange * 2 + 1 centred on the unit. Rows from the top and
		// bottom grow 1, 3, 5 cells wide toward the middle, marking the diamond of cells within
		// maxRange steps: maxRange 3 gives a 7 by 7 mask whose middle row is fully marked.
		int size = unit.maxRange * 2 + 1;
		boolean[][] mask = new boolean[size][size];
		int width = 1;
		for (int maskRow = 0; maskRow < size / 2 + 1; maskRow++) {
			int start = (size - width) / 2;
			for (int maskCol = start; maskCol < start + width; maskCol++) {
				mask[maskRow][maskCol] = true;
				mask[size - maskRow - 1][maskCol] = true;
			}
			width += 2;
		}
		// Clears a smaller diamond of the cells closer than minRange, kept on the same middle cell
		// by the offset maxRange - minRange + 1. With maxRange 3 and minRange 2 it has radius 1
		// and offset 2, leaving targets 2 or 3 steps away; minRange 1 clears only the unit's own
		// cell.
		int innerSize = (unit.minRange - 1) * 2 + 1;
		int innerWidth = 1;
		for (int maskRow = 0; maskRow < innerSize / 2 + 1; maskRow++) {
			int start = (innerSize - innerWidth) / 2;
			for (int maskCol = start; maskCol < start + innerWidth; maskCol++) {
				mask[maskRow + unit.maxRange - unit.minRange + 1][maskCol + unit.maxRange - unit.minRange + 1] = false;
				mask[innerSize - maskRow - 1 + unit.maxRange - unit.minRange + 1][maskCol + unit.maxRange
						- unit.minRange + 1] = false;
			}
			innerWidth += 2;
		}
		// Mask cell (r, c) stands for map cell (row - maxRange + r, col - maxRange + c); targets
		// are pushed in row order, so entry 0 is the topmost, then leftmost.
		targetList.clear();
		for (int maskRow = 0; maskRow < mask.length; maskRow++) {
			for (int maskCol = 0; maskCol < mask[maskRow].length; maskCol++) {
				if (mask[maskRow][maskCol] && inBounds(row - unit.maxRange + maskRow, col - unit.maxRange + maskCol)
						&& isTarget(row - unit.maxRange + maskRow, col - unit.maxRange + maskCol, unit)) {
					targetList.push((row - unit.maxRange + maskRow) * cols + col - unit.maxRange + maskCol);
				}
			}
		}
	}

	/**
	 * Fills reachable for the unit at (selRow, selCol) and resets remainingMove and moveType to
	 * the unit's full movement. The start counts as reachable and seeds searchPath, so
	 * markReachable never steps back onto it.
	 */
	private void computeReachable() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				reachable[row][col] = false;
			}
		}
		remainingMove = cells[selRow][selCol].movePoints;
		moveType = cells[selRow][selCol].moveType;
		reachable[selRow][selCol] = true;
		searchPath.clear();
		searchPath.push(selRow * cols + selCol);
		markReachable(selRow, selCol, remainingMove, moveType, cells[selRow][selCol]);
		searchPath.pop();
	}

	/**
	 * Lists the carrier's empty neighbours, in the order up, right, down, left, whose terrain the
	 * cargo can move on (move cost not 0).
	 */
	private void findUnloadCells(int row, int col, Cell unit) {
		unloadList.clear();
		if (row - 1 >= 0 && cells[row - 1][col] == null && tileTypes[tileMap[row - 1][col]].moveCost[unit.cargo.moveType] != 0) {
			unloadList.push((row - 1) * cols + col);
		}
		if (col + 1 < cols && cells[row][col + 1] == null && tileTypes[tileMap[row][col + 1]].moveCost[unit.cargo.moveType] != 0) {
			unloadList.push(row * cols + col + 1);
		}
		if (row + 1 < rows && cells[row + 1][col] == null && tileTypes[tileMap[row + 1][col]].moveCost[unit.cargo.moveType] != 0) {
			unloadList.push((row + 1) * cols + col);
		}
		if (col - 1 >= 0 && cells[row][col - 1] == null && tileTypes[tileMap[row][col - 1]].moveCost[unit.cargo.moveType] != 0) {
			unloadList.push(row * cols + col - 1);
		}
	}

	/**
	 * Recursive range search: distance counts steps from the starting cell, and each cell reached
	 * in at least minRange and at most maxRange steps that isTarget accepts enters targetList
	 * once. searchPath keeps a branch off its own cells, so the walk covers every loop-free route
	 * of up to maxRange steps.
	 */
	private void findTargetsInRange(int row, int col, int distance, Cell unit) {
		distance++;
		if (inBounds(row - 1, col) && !listContains(searchPath, row - 1, col) && distance <= unit.maxRange) {
			searchPath.push((row - 1) * cols + col);
			if (distance >= unit.minRange && (!targetList.contains((row - 1) * cols + col) && isTarget(row - 1, col, unit))) {
				targetList.push((row - 1) * cols + col);
			}
			findTargetsInRange(row - 1, col, distance, unit);
			searchPath.pop();
		}
		if (inBounds(row, col + 1) && !listContains(searchPath, row, col + 1) && distance <= unit.maxRange) {
			searchPath.push(row * cols + col + 1);
			if (distance >= unit.minRange && (!targetList.contains(row * cols + col + 1) && isTarget(row, col + 1, unit))) {
				targetList.push(row * cols + col + 1);
			}
			findTargetsInRange(row, col + 1, distance, unit);
			searchPath.pop();
		}
		if (inBounds(row + 1, col) && !listContains(searchPath, row + 1, col) && distance <= unit.maxRange) {
			searchPath.push((row + 1) * cols + col);
			if (distance >= unit.minRange && (!targetList.contains((row + 1) * cols + col) && isTarget(row + 1, col, unit))) {
				targetList.push((row + 1) * cols + col);
			}
			findTargetsInRange(row + 1, col, distance, unit);
			searchPath.pop();
		}
		if (inBounds(row, col - 1) && !listContains(searchPath, row, col - 1) && distance <= unit.maxRange) {
			searchPath.push(row * cols + col - 1);
			if (distance >= unit.minRange && (!targetList.contains(row * cols + col - 1) && isTarget(row, col - 1, unit))) {
				targetList.push(row * cols + col - 1);
			}
			findTargetsInRange(row, col - 1, distance, unit);
			searchPath.pop();
		}
	}

	/**
	 * Replaces path with the route to (destRow, destCol) that keeps the most move points. The
	 * caller must lower remainingMove first, as extendPath does with -1, since findPath only takes
	 * routes that leave more than that.
	 */
	private void recomputePath(int destRow, int destCol) {
		searchPath.clear();
		searchPath.push(selRow * cols + selCol);
		findPath(selRow, selCol, destRow, destCol, cells[selRow][selCol].movePoints, cells[selRow][selCol].moveType,
				cells[selRow][selCol]);
		searchPath.pop();
	}

	/**
	 * Builds the menu for movingUnit at (movingRow, movingCol). The unit is out of cells, so that
	 * cell still shows any unit it would join, and boarding, capture and merge each stand alone
	 * when possible. Otherwise the list may hold attack, build, unload and wait in that order, and
	 * actionIndex restarts at 0.
	 */
	private void buildActions() {
		actionList.clear();
		actionIndex = 0;
		if (canBoard(movingRow, movingCol, movingUnit)) {
			actionList.push(ACTION_LOAD);
		} else if (canCapture(movingRow, movingCol, movingUnit)) {
			actionList.push(ACTION_CAPTURE);
		} else if (canMerge(movingRow, movingCol, movingUnit)) {
			actionList.push(ACTION_MERGE);
		} else {
			// A unit with attackOnlyInPlace may attack only when it ends on its start cell;
			// ability bit 1 is needed in any case, and findTargets fills targetList for the later
			// target choice.
			if ((!movingUnit.attackOnlyInPlace || movingUnit.attackOnlyInPlace && movingCol == selCol && movingRow == selRow)
					&& (movingUnit.abilities & 1) != 0) {
				findTargets(movingRow, movingCol, movingUnit);
				if (!targetList.isEmpty()) {
					actionList.push(ACTION_ATTACK);
				}
			}
			if ((movingUnit.abilities & 2) != 0 && TileType.canBuild(tileTypes[tileMap[movingRow][movingCol]], movingUnit)) {
				actionList.push(ACTION_BUILD);
			}
			if ((movingUnit.abilities & 0x10) != 0 && movingUnit.cargo != null) {
				findUnloadCells(movingRow, movingCol, movingUnit);
				if (!unloadList.isEmpty()) {
					actionList.push(ACTION_UNLOAD);
				}
			}
			if ((movingUnit.abilities & 0x20) != 0) {
				actionList.push(ACTION_WAIT);
			}
		}
	}

	/**
	 * Marks every cell the unit can end on within budget, with the same steps and rules as
	 * findPath. A cell is marked as soon as any route reaches it within budget, and the search
	 * continues only from cells with points left. Visited cells are not closed, so a cell reached
	 * along several routes is explored again along each.
	 */
	private void markReachable(int row, int col, int budget, int moveClass, Cell unit) {
		if (inBounds(row - 1, col) && !listContains(searchPath, row - 1, col) && canPass(unit, row - 1, col, searchPath)) {
			int cost = tileTypes[tileMap[row - 1][col]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				reachable[row - 1][col] = true;
				if (budget - cost > 0) {
					searchPath.push((row - 1) * cols + col);
					markReachable(row - 1, col, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
		if (inBounds(row + 1, col) && !listContains(searchPath, row + 1, col) && canPass(unit, row + 1, col, searchPath)) {
			int cost = tileTypes[tileMap[row + 1][col]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				reachable[row + 1][col] = true;
				if (budget - cost > 0) {
					searchPath.push((row + 1) * cols + col);
					markReachable(row + 1, col, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
		if (inBounds(row, col - 1) && !listContains(searchPath, row, col - 1) && canPass(unit, row, col - 1, searchPath)) {
			int cost = tileTypes[tileMap[row][col - 1]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				reachable[row][col - 1] = true;
				if (budget - cost > 0) {
					searchPath.push(row * cols + col - 1);
					markReachable(row, col - 1, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
		if (inBounds(row, col + 1) && !listContains(searchPath, row, col + 1) && canPass(unit, row, col + 1, searchPath)) {
			int cost = tileTypes[tileMap[row][col + 1]].moveCost[moveClass];
			if (cost > 0 && budget - cost >= 0) {
				reachable[row][col + 1] = true;
				if (budget - cost > 0) {
					searchPath.push(row * cols + col + 1);
					markReachable(row, col + 1, budget - cost, moveClass, unit);
					searchPath.pop();
				}
			}
		}
	}

	/**
	 * Advances the current state by one frame; animateCursor runs after every state so the cursor
	 * keeps blinking.
	 */
	public void update() {
		switch (state) {
			case STATE_INTRO:
				state = STATE_STORY;
				break;
			case STATE_STORY:
				updateStory();
				break;
			case STATE_HELP:
				updateHelp();
				break;
			case STATE_DAY_START:
				updateDayStart();
				break;
			case STATE_CURSOR:
				updateCursor();
				break;
			case STATE_SELECT_MOVE:
				updateSelectMove();
				break;
			case STATE_VIEW_RANGE:
				updateViewRange();
				break;
			case STATE_MOVING:
				updateMoving();
				break;
			case STATE_ACTION_MENU:
				updateActionMenu();
				break;
			case STATE_SELECT_TARGET:
				updateTargetSelect();
				break;
			case STATE_TARGET_DESTROYED:
				updateTargetExplosion();
				break;
			case STATE_UNIT_DESTROYED:
				updateUnitExplosion();
				break;
			case STATE_UNLOAD:
				updateUnload();
				break;
			case STATE_PAUSE_MENU:
				updatePauseMenu();
				break;
			case STATE_PAUSE_PAGE:
				updatePauseSubpage();
				break;
			// Quitting frees the buffer and the level and hands control to GameScreen's menu.
			case STATE_QUIT:
				releaseBuffer();
				releaseLevel();
				GameScreen.refreshMenuIndex();
				GameScreen.state = GameScreen.STATE_MENU;
				break;
			case STATE_HELP_PAGE:
				updateHelpPage();
				break;
			case STATE_END_TEXT:
				updateEndText();
				break;
			case STATE_DEFEAT:
				updateDefeat();
				break;
			case STATE_ENEMY_TURN:
				updateEnemyTurn();
				break;
			case STATE_ENEMY_CURSOR:
				updateEnemyCursor();
				break;
			case STATE_ENEMY_MOVING:
				updateEnemyMove();
				break;
			case STATE_ENEMY_ACTION:
				updateEnemyAction();
				break;
			case STATE_ENEMY_ATTACK:
				updateEnemyAttack();
				break;
			case STATE_SAVED:
				updateSaved();
				break;
			case STATE_VICTORY:
				updateVictory();
				break;
			case STATE_SAVE_SCORE:
				updateScorePrompt();
				break;
			case STATE_CREDITS:
				updateCredits();
				break;
			case STATE_BATTLE_RESULT:
				updateBattleResult();
				break;
			case STATE_INFO:
				updateInfo();
				break;
			default:
				break;
		}
		animateCursor();
	}

	/**
	 * Key bit 0x8000 closes the text and returns to the cursor; bits 1024 and 4 scroll it up and
	 * bits 2048 and 256 scroll it down.
	 */
	private void updateInfo() {
		if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
			ImageTools.resetText();
			state = STATE_CURSOR;
		}
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 4) != 4) {
			if ((GameCanvas.pressedKeys & 0x800) == 2048 || (GameCanvas.pressedKeys & 0x100) == 256) {
				ImageTools.scrollDown();
			}
		} else {
			ImageTools.scrollUp();
		}
	}

	/**
	 * Draws map tiles into buffer for the inclusive ranges given, placing tile (row, col) at (col
	 * * 16, row * 16) modulo the buffer size. Cells outside the map and tile kinds marked hidden
	 * are skipped.
	 */
	private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		int y = startRow * 16 % bufferHeight;
		for (int row = startRow; row <= endRow; row++) {
			int x = startCol * 16 % bufferWidth;
			for (int col = startCol; col <= endCol; col++) {
				short tile = -1;
				if (row >= 0 && row < rows && col >= 0 && col < cols) {
					tile = tileMap[row][col];
				}
				if (tile >= 0 && tileTypes[tile].hidden) {
					tile = -1;
				}
				if (tile >= 0) {
					int srcY = tileTypes[tile].spriteIndex / tilesPerRow * 16;
					int srcX = tileTypes[tile].spriteIndex % tilesPerRow * 16;
					ImageTools.drawClippedImage(bufferGraphics, GameScreen.gameImages[2], srcX, srcY, 16, 16, x, y);
				}
				x += 16;
				if (x >= bufferWidth) {
					x -= bufferWidth;
				}
			}
			y += 16;
			if (y >= bufferHeight) {
				y -= bufferHeight;
			}
		}
	}

	/**
	 * Switches between the two cursor frames every cursorRate frames, 8 as set in the constructor.
	 */
	private void animateCursor() {
		cursorCounter++;
		if (cursorCounter >= cursorRate) {
			cursorCounter = 0;
			cursorFrame = (cursorFrame + 1) % 2;
		}
	}

	/**
	 * Waits out resultTimer, or ends it at once on key bit 0x40000 or 0x20, then continues from
	 * battleOutcome: an explosion for whichever unit was destroyed, or the cursor when both
	 * survived.
	 */
	private void updateBattleResult() {
		resultTimer--;
		if ((GameCanvas.pressedKeys & 0x40000) == 262144 || (GameCanvas.pressedKeys & 0x20) == 32) {
			resultTimer = 0;
		}
		if (resultTimer == 0) {
			resultTimer = 30;
			switch (battleOutcome) {
				case -1:
					state = STATE_TARGET_DESTROYED;
					break;
				case 0:
					state = STATE_CURSOR;
					break;
				case 1:
					state = STATE_UNIT_DESTROYED;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Pages through the ending text two lines at a time on any of four keys. After the last page
	 * the level at index levelCount - 1 splits the credits text and rolls it; the other levels go
	 * on to nextLevel.
	 */
	private void updateEndText() {
		if ((GameCanvas.pressedKeys & 0x40000) == 262144 || (GameCanvas.pressedKeys & 0x20) == 32 || (GameCanvas.pressedKeys & 0x100) == 256
				|| (GameCanvas.pressedKeys & 0x800) == 2048) {
			if (textLine + linesPerPage < endLines.length) {
				textLine += linesPerPage;
			} else {
				textLine = 0;
				if (level == levelCount - 1) {
					state = STATE_CREDITS;
					creditLines = ImageTools.splitText(GameScreen.gameRes.getText(TEXT_CREDITS), 108 / GameScreen.fontWidth);
				} else {
					nextLevel();
				}
			}
		}
	}

	/**
	 * Frees the old map before loading. A level past GameScreen.maxLevel is not loaded here;
	 * control goes to GameScreen state 49 with payMode 2. Past the last level it returns to the menu,
	 * GameScreen state 13.
	 */
	private void nextLevel() {
		level++;
		if (level < levelCount) {
			tileMap = null;
			reachable = null;
			buffer = null;
			bufferGraphics = null;
			System.gc();
			if (level > GameScreen.maxLevel) {
				System.out.println("start for smsIndex = 2");
				GameScreen.payMode = GameScreen.PAY_MODE_NEXT_LEVEL;
				GameScreen.state = GameScreen.STATE_PAY_PROMPT;
			} else {
				restartLevel();
			}
		} else {
			releaseBuffer();
			releaseLevel();
			GameScreen.refreshMenuIndex();
			GameScreen.state = GameScreen.STATE_MENU;
		}
	}

	/**
	 * Advances the explosion one frame every explosionRate ticks. explosionFrame starts at -1, so
	 * the first advance reaches 0 and removes the target from cells; once it reaches 7 the
	 * explosion ends and the next state follows from who is left: victory, defeat, the player's
	 * cursor or the next enemy. With rate 2 that takes 16 frames.
	 */
	private void updateTargetExplosion() {
		explosionCounter++;
		if (explosionCounter >= explosionRate) {
			explosionCounter = 0;
			explosionFrame++;
			if (explosionFrame == 0) {
				int row = targetList.data[targetIndex] / cols;
				int col = targetList.data[targetIndex] % cols;
				cells[row][col] = null;
			} else if (explosionFrame >= explosionFrames) {
				explosionFrame = -1;
				if (!hasEnemies()) {
					state = STATE_VICTORY;
				} else if (!hasPlayerUnits()) {
					state = STATE_DEFEAT;
				} else if (playerTurn) {
					state = STATE_CURSOR;
				} else {
					nextEnemy();
				}
			}
		}
	}

	/**
	 * Enemy counterpart of updateMoving: the unit steps along path every moveStepDelay frames,
	 * then buildActions runs at the end cell and updateEnemyAction takes over.
	 */
	private void updateEnemyMove() {
		moveStepCounter++;
		if (moveStepCounter >= moveStepDelay) {
			moveStepCounter = 0;
			moveStep++;
			if (moveStep < path.size) {
				movingCol = path.data[moveStep] % cols;
				movingRow = path.data[moveStep] / cols;
			} else {
				state = STATE_ENEMY_ACTION;
				buildActions();
			}
		}
	}

	/**
	 * Viewing an enemy's range reuses move selection; its commit test needs a player unit, so only
	 * cursor moves and key bit 0x8000 have an effect.
	 */
	private void updateViewRange() {
		updateSelectMove();
	}

	/**
	 * Shows the target cursor for aiAttackDelay frames, 20, then resolves the attack on the target
	 * updateEnemyAction selected.
	 */
	private void updateEnemyAttack() {
		aiAttackCounter++;
		if (aiAttackCounter >= aiAttackDelay) {
			aiAttackCounter = 0;
			resolveAttack();
		}
		targetCursorCounter++;
		if (targetCursorCounter >= targetCursorRate) {
			targetCursorCounter = 0;
			targetCursorFrame = (targetCursorFrame + 1) % targetCursorRects.length;
		}
		highlightCounter++;
		if (highlightCounter >= highlightRate) {
			highlightCounter = 0;
			highlightFrame = (highlightFrame + 1) % highlightRects.length;
		}
	}

	// Moves the cursor onto the next enemy unit, then picks its action: build, capture, attack or plain move
	private void updateEnemyTurn() {
		byte row = enemyPositions[enemyIndex * 2];
		byte col = enemyPositions[enemyIndex * 2 + 1];
		// The cursor walks one tile per frame, first along the row, then along the column, until
		// it rests on the enemy.
		if (cursorX > col * 16) {
			moveCursor(4096);
		} else if (cursorX < col * 16) {
			moveCursor(8192);
		} else if (cursorY > row * 16) {
			moveCursor(1024);
		} else if (cursorY < row * 16) {
			moveCursor(2048);
		} else {
			selCol = cursorX / 16;
			selRow = cursorY / 16;
			// Only a ready unit gets a fresh reachable set and path; the choices below read
			// reachable either way.
			if (cells[selRow][selCol] != null && cells[selRow][selCol].ready) {
				if (!cells[selRow][selCol].player) {
					state = STATE_ENEMY_CURSOR;
				}
				path.clear();
				path.push(selRow * cols + selCol);
				computeReachable();
			}
			aiAction = -1;
			// A builder takes the first reachable empty cell, in row order, where
			// TileType.canBuild allows this unit to build. Setting r to rows and breaking ends
			// both loops.
			if ((cells[selRow][selCol].abilities & 2) != 0) {
				for (int r = 0; r < rows; r++) {
					int c = 0;
					while (c < cols) {
						if (!reachable[r][c] || cells[r][c] != null
								|| !TileType.canBuild(tileTypes[tileMap[r][c]], cells[selRow][selCol])) {
							c++;
							continue;
						}
						aiTargetRow = r;
						aiTargetCol = c;
						r = rows;
						aiAction = 0;
						break;
					}
				}
			}
			// A capturer takes the first reachable cell, in row order, holding a unit it can
			// capture.
			if (aiAction == -1 && (cells[selRow][selCol].abilities & 4) != 0) {
				for (int r = 0; r < rows; r++) {
					int c = 0;
					while (c < cols) {
						if (!reachable[r][c] || !canCapture(r, c, cells[selRow][selCol])) {
							c++;
							continue;
						}
						aiTargetRow = r;
						aiTargetCol = c;
						r = rows;
						aiAction = 1;
						break;
					}
				}
			}
			if (aiAction == -1 && (cells[selRow][selCol].abilities & 1) != 0) {
				// A melee attacker takes the first reachable cell, in row order, that is empty or
				// its own and has a player unit it can target directly above, below, left or
				// right. Types 3 and 11 attack from a distance and do not move first, so they
				// attack only when findTargets finds targets from where they stand.
				if (cells[selRow][selCol].type != 3 && cells[selRow][selCol].type != 11) {
					for (int r = 0; r < rows; r++) {
						int c = 0;
						while (c < cols) {
							if (!reachable[r][c] || cells[r][c] != null && (selRow != r || selCol != c) || (!inBounds(r - 1, c)
									|| cells[r - 1][c] == null || !cells[r - 1][c].player
									|| (cells[selRow][selCol].targetMask & 1 << cells[r - 1][c].type) == 0) && (!inBounds(r + 1, c)
									|| cells[r + 1][c] == null || !cells[r + 1][c].player
									|| (cells[selRow][selCol].targetMask & 1 << cells[r + 1][c].type) == 0) && (!inBounds(r, c - 1)
									|| cells[r][c - 1] == null || !cells[r][c - 1].player
									|| (cells[selRow][selCol].targetMask & 1 << cells[r][c - 1].type) == 0) && (!inBounds(r, c + 1)
									|| cells[r][c + 1] == null || !cells[r][c + 1].player
									|| (cells[selRow][selCol].targetMask & 1 << cells[r][c + 1].type) == 0)) {
								c++;
								continue;
							}
							aiTargetRow = r;
							aiTargetCol = c;
							r = rows;
							aiAction = 2;
							break;
						}
					}
				} else {
					findTargets(selRow, selCol, cells[selRow][selCol]);
					if (targetList.size != 0) {
						aiTargetRow = selRow;
						aiTargetCol = selCol;
						aiAction = 2;
					}
				}
			}
			// Otherwise a random move: every reachable cell, the start included after
			// computeReachable, is a candidate.
			if (aiAction == -1) {
				candidateList.clear();
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						if (reachable[r][c]) {
							candidateList.push(r * cols + c);
						}
					}
				}
				int pick = ImageTools.randomInt(candidateList.size);
				// Try a few random cells and keep the one nearest to the level's goal
				if (aiGoals[level][0] != -1) {
					int bestDistance = Math.abs(candidateList.data[pick] / cols - aiGoals[level][0])
							+ Math.abs(candidateList.data[pick] % cols - aiGoals[level][1]);
					// Each of 15 more draws replaces the current pick when it is closer to the
					// goal, in rows plus columns, than the first pick was. With goal (14, 16), a
					// first pick at (10, 10) is 4 + 6 = 10 away, and a draw at (12, 15), 2 + 1 = 3
					// away, replaces it.
					for (int tries = 0; tries < 15; tries++) {
						int alternative = ImageTools.randomInt(candidateList.size);
						if (Math.abs(candidateList.data[alternative] / cols - aiGoals[level][0])
								+ Math.abs(candidateList.data[alternative] % cols - aiGoals[level][1]) < bestDistance) {
							pick = alternative;
						}
					}
				}
				aiTargetRow = candidateList.data[pick] / cols;
				aiTargetCol = candidateList.data[pick] % cols;
				// An occupied destination, such as another enemy's cell, keeps the unit where it
				// stands.
				if (cells[aiTargetRow][aiTargetCol] != null) {
					aiTargetRow = selRow;
					aiTargetCol = selCol;
				}
				aiAction = 3;
			}
			state = STATE_ENEMY_CURSOR;
		}
	}

	/**
	 * Steps the cursor one tile every second frame toward (aiTargetRow, aiTargetCol), column
	 * first, and feeds each new cell to extendPath so path grows as if a player steered it. On
	 * arrival the unit is lifted out of cells into movingUnit and the walk begins from step 0.
	 */
	private void updateEnemyCursor() {
		highlightCounter++;
		if (highlightCounter >= highlightRate) {
			highlightCounter = 0;
			highlightFrame = (highlightFrame + 1) % highlightRects.length;
		}
		if (GameCanvas.frameCount % 2 != 0) {
			return;
		}
		if (cursorX > aiTargetCol * 16) {
			moveCursor(4096);
			extendPath(cursorY / 16, cursorX / 16);
		} else if (cursorX < aiTargetCol * 16) {
			moveCursor(8192);
			extendPath(cursorY / 16, cursorX / 16);
		} else if (cursorY > aiTargetRow * 16) {
			moveCursor(1024);
			extendPath(cursorY / 16, cursorX / 16);
		} else if (cursorY < aiTargetRow * 16) {
			moveCursor(2048);
			extendPath(cursorY / 16, cursorX / 16);
		} else {
			state = STATE_ENEMY_MOVING;
			moveStep = 0;
			moveStepCounter = 0;
			movingUnit = cells[selRow][selCol];
			cells[selRow][selCol] = null;
			movingCol = selCol;
			movingRow = selRow;
		}
	}

	/**
	 * Acts every second frame on aiAction at the end of the walk. Build and move put the unit back
	 * on its cell as spent; capture turns the occupant to the enemy side and drops the capturing
	 * unit; attack hands over to updateEnemyAttack. The other cases end with nextEnemy, which sets
	 * the real next state, unless a capture leaves the player with no units.
	 */
	private void updateEnemyAction() {
		if (GameCanvas.frameCount % 2 != 0) {
			return;
		}
		switch (aiAction) {
			case 0:
				needsRedraw = true;
				tileMap[movingRow][movingCol] = (short) TileType.buildResult(tileTypes[tileMap[movingRow][movingCol]], movingUnit);
				movingUnit.ready = false;
				cells[movingRow][movingCol] = movingUnit;
				movingUnit = null;
				state = STATE_ENEMY_TURN;
				nextEnemy();
				break;
			case 1:
				{
					movingUnit = null;
					Cell captured = cells[movingRow][movingCol];
					captured.player = false;
					captured.ready = false;
					if (captured.cargo != null) {
						captured.cargo.player = false;
					}
					if (!hasPlayerUnits()) {
						state = STATE_DEFEAT;
						break;
					}
					state = STATE_ENEMY_TURN;
					nextEnemy();
					break;
				}
			// targetList was filled by buildActions when the walk ended, so index 0 is the first
			// target findTargets found from that cell.
			case 2:
				state = STATE_ENEMY_ATTACK;
				targetIndex = 0;
				break;
			case 3:
				movingUnit.ready = false;
				cells[movingRow][movingCol] = movingUnit;
				movingUnit = null;
				state = STATE_ENEMY_TURN;
				nextEnemy();
				break;
			default:
				break;
		}
	}

	/**
	 * Key bit 0x40000 or 0x20 skips to the help text. Otherwise the story scrolls up a pixel per
	 * frame until its last line has left the top: 10 lines of 12-pixel text end once the offset
	 * passes -(120 + 160), after 281 frames. Levels 14 and 15 wait storyDuration, 16 frames,
	 * instead.
	 */
	private void updateStory() {
		if ((GameCanvas.pressedKeys & 0x40000) == 262144 || (GameCanvas.pressedKeys & 0x20) == 32) {
			state = STATE_HELP;
			textLine = 0;
			storyOffset = 0;
			storyTimer = 0;
		}
		if (level != 14 && level != 15) {
			storyOffset--;
			if (storyOffset < -(storyLines.length * GameScreen.font.getHeight() + 160)) {
				state = STATE_HELP;
				textLine = 0;
				storyOffset = 0;
			}
		} else {
			storyTimer++;
			if (storyTimer >= storyDuration) {
				state = STATE_HELP;
				textLine = 0;
				storyOffset = 0;
				storyTimer = 0;
			}
		}
	}

	/**
	 * Shows the defeat notice for endDelay, 50 frames, then returns to the menu.
	 */
	private void updateDefeat() {
		endDelayCounter++;
		if (endDelayCounter >= endDelay) {
			endDelayCounter = 0;
			exitToMenu();
		}
	}

	/**
	 * Leaves for GameScreen's menu after freeing the buffer and the level.
	 */
	private void exitToMenu() {
		releaseBuffer();
		releaseLevel();
		GameScreen.refreshMenuIndex();
		GameScreen.state = GameScreen.STATE_MENU;
	}

	/**
	 * Same timing as updateTargetExplosion, but frame 0 removes the attacker at (movingRow,
	 * movingCol).
	 */
	private void updateUnitExplosion() {
		explosionCounter++;
		if (explosionCounter >= explosionRate) {
			explosionCounter = 0;
			explosionFrame++;
			if (explosionFrame == 0) {
				cells[movingRow][movingCol] = null;
			} else if (explosionFrame >= explosionFrames) {
				explosionFrame = -1;
				if (!hasEnemies()) {
					state = STATE_VICTORY;
				} else if (!hasPlayerUnits()) {
					state = STATE_DEFEAT;
				} else if (playerTurn) {
					state = STATE_CURSOR;
				} else {
					nextEnemy();
				}
			}
		}
	}

	/**
	 * Player walk: moveStep counts path cells from 0, the start; every moveStepDelay frames the
	 * drawn position moves to the next cell, and one step past the end opens the action menu built
	 * by buildActions.
	 */
	private void updateMoving() {
		moveStepCounter++;
		if (moveStepCounter >= moveStepDelay) {
			moveStepCounter = 0;
			moveStep++;
			if (moveStep < path.size) {
				movingCol = path.data[moveStep] % cols;
				movingRow = path.data[moveStep] / cols;
			} else {
				state = STATE_ACTION_MENU;
				buildActions();
			}
		}
	}

	/**
	 * Key bit 0x40000, 0x4000 or 0x20 stores score as this level's score before writing every
	 * level score and maxLevel to the "other" record; 0x8000 writes the record with the scores
	 * unchanged. Either way the ending text follows.
	 */
	private void updateScorePrompt() {
		if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x4000) != 16384 && (GameCanvas.pressedKeys & 0x20) != 32) {
			if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
				try {
					ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
					DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
					for (int index = 0; index < GameScreen.levelScores.length; index++) {
						scoreOut.writeInt(GameScreen.levelScores[index]);
					}
					scoreOut.writeInt(GameScreen.maxLevel);
					ImageTools.saveData(scoreBytes.toByteArray(), "other");
					GameScreen.hasOtherSave = true;
					scoreOut.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				state = STATE_END_TEXT;
			}
		} else {
			GameScreen.levelScores[level] = score;
			try {
				ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
				DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
				for (int index = 0; index < GameScreen.levelScores.length; index++) {
					scoreOut.writeInt(GameScreen.levelScores[index]);
				}
				scoreOut.writeInt(GameScreen.maxLevel);
				ImageTools.saveData(scoreBytes.toByteArray(), "other");
				GameScreen.hasOtherSave = true;
				scoreOut.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			state = STATE_END_TEXT;
		}
	}

	/**
	 * Any key leaves the saved notice for the cursor.
	 */
	private void updateSaved() {
		if (GameCanvas.pressedKeys != 0) {
			state = STATE_CURSOR;
		}
	}

	/**
	 * Bits 1024, 4096, 4 and 16 select the previous target and bits 2048, 8192, 64 and 256 the
	 * next, both wrapping; a confirm key resolves the attack and 0x8000 goes back to the action
	 * menu with movingUnit still held. The blink counters advance every frame.
	 */
	private void updateTargetSelect() {
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 0x1000) != 4096 && (GameCanvas.pressedKeys & 4) != 4
				&& (GameCanvas.pressedKeys & 0x10) != 16) {
			if ((GameCanvas.pressedKeys & 0x800) != 2048 && (GameCanvas.pressedKeys & 0x2000) != 8192 && (GameCanvas.pressedKeys & 0x40) != 64
					&& (GameCanvas.pressedKeys & 0x100) != 256) {
				if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x4000) != 16384
						&& (GameCanvas.pressedKeys & 0x20) != 32) {
					if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
						state = STATE_ACTION_MENU;
					}
				} else {
					resolveAttack();
				}
			} else {
				targetIndex = (targetIndex + 1) % targetList.size;
			}
		} else {
			targetIndex = (targetIndex - 1 + targetList.size) % targetList.size;
		}
		targetCursorCounter++;
		if (targetCursorCounter >= targetCursorRate) {
			targetCursorCounter = 0;
			targetCursorFrame = (targetCursorFrame + 1) % targetCursorRects.length;
		}
		highlightCounter++;
		if (highlightCounter >= highlightRate) {
			highlightCounter = 0;
			highlightFrame = (highlightFrame + 1) % highlightRects.length;
		}
	}

	/**
	 * Handles one key per frame, tested in the order up, down, left, right, confirm, 0x4000 and
	 * 0x8000. Confirm on a ready unit computes its range, to move a player unit or to view an
	 * enemy's; on a spent player unit or empty ground it opens the pause menu. Key bit 0x8000
	 * shows the text for the unit or terrain under the cursor.
	 */
	private void updateCursor() {
		// With MyMIDlet.cheatsEnabled set, key bit 512 wins the level at once.
		if (MyMIDlet.cheatsEnabled && (GameCanvas.pressedKeys & 0x200) == 512) {
			state = STATE_VICTORY;
			return;
		}
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 4) != 4) {
			if ((GameCanvas.pressedKeys & 0x800) != 2048 && (GameCanvas.pressedKeys & 0x100) != 256) {
				if ((GameCanvas.pressedKeys & 0x1000) != 4096 && (GameCanvas.pressedKeys & 0x10) != 16) {
					if ((GameCanvas.pressedKeys & 0x2000) != 8192 && (GameCanvas.pressedKeys & 0x40) != 64) {
						if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x20) != 32) {
							if ((GameCanvas.pressedKeys & 0x4000) == 16384) {
								pauseMenuIndex = 0;
								state = STATE_PAUSE_MENU;
							} else if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
								selCol = cursorX / 16;
								selRow = cursorY / 16;
								String description;
								if (cells[selRow][selCol] == null) {
									int nameIndex = tileTypes[tileMap[selRow][selCol]].nameIndex;
									description = GameScreen.terrainTexts[nameIndex];
								} else {
									int type = cells[selRow][selCol].type;
									description = GameScreen.unitTexts[type];
								}
								ImageTools.setText(GameScreen.fontWidth, GameScreen.fontHeight, 108, 40, description, true);
								state = STATE_INFO;
							}
						} else {
							selCol = cursorX / 16;
							selRow = cursorY / 16;
							if (cells[selRow][selCol] != null && cells[selRow][selCol].ready) {
								if (cells[selRow][selCol].player) {
									state = STATE_SELECT_MOVE;
								} else {
									state = STATE_VIEW_RANGE;
								}
								path.clear();
								path.push(selRow * cols + selCol);
								computeReachable();
							} else if (cells[selRow][selCol] != null && cells[selRow][selCol].player
									&& !cells[selRow][selCol].ready) {
								pauseMenuIndex = 0;
								state = STATE_PAUSE_MENU;
							} else if (cells[selRow][selCol] == null) {
								pauseMenuIndex = 0;
								state = STATE_PAUSE_MENU;
							}
						}
					} else {
						moveCursor(8192);
					}
				} else {
					moveCursor(4096);
				}
			} else {
				moveCursor(2048);
			}
		} else {
			moveCursor(1024);
		}
	}

	/**
	 * A direction key counts only when moveCursor succeeds; at the map edge the test falls through
	 * to the next key. A confirm commits only for a player unit whose cursor cell is reachable and
	 * is empty, the start cell, or a cell it may board, capture or merge with.
	 */
	private void updateSelectMove() {
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 4) != 4 || !moveCursor(1024)) {
			if ((GameCanvas.pressedKeys & 0x800) != 2048 && (GameCanvas.pressedKeys & 0x100) != 256 || !moveCursor(2048)) {
				if ((GameCanvas.pressedKeys & 0x1000) != 4096 && (GameCanvas.pressedKeys & 0x10) != 16 || !moveCursor(4096)) {
					if ((GameCanvas.pressedKeys & 0x2000) != 8192 && (GameCanvas.pressedKeys & 0x40) != 64 || !moveCursor(8192)) {
						if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x4000) != 16384
								&& (GameCanvas.pressedKeys & 0x20) != 32 || !cells[selRow][selCol].player
								|| !reachable[cursorY / 16][cursorX / 16] || cells[cursorY / 16][cursorX / 16] != null
								&& (cursorY / 16 != selRow || cursorX / 16 != selCol)
								&& !canBoard(cursorY / 16, cursorX / 16, cells[selRow][selCol])
								&& !canCapture(cursorY / 16, cursorX / 16, cells[selRow][selCol])
								&& !canMerge(cursorY / 16, cursorX / 16, cells[selRow][selCol])) {
							if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
								state = STATE_CURSOR;
							}
						} else {
							// Committing lifts the unit out of cells into movingUnit; updateMoving
							// walks it along path and the action menu later places it.
							state = STATE_MOVING;
							moveStep = 0;
							moveStepCounter = 0;
							movingUnit = cells[selRow][selCol];
							cells[selRow][selCol] = null;
							movingCol = selCol;
							movingRow = selRow;
						}
					} else {
						extendPath(cursorY / 16, cursorX / 16);
					}
				} else {
					extendPath(cursorY / 16, cursorX / 16);
				}
			} else {
				extendPath(cursorY / 16, cursorX / 16);
			}
		} else {
			extendPath(cursorY / 16, cursorX / 16);
		}
		highlightCounter++;
		if (highlightCounter >= highlightRate) {
			highlightCounter = 0;
			highlightFrame = (highlightFrame + 1) % highlightRects.length;
		}
	}

	/**
	 * Shows the day banner for dayBannerDelay, 30 frames. Then every unit of the side about to
	 * move heals 10, capped at 100, on terrain where TileType.canHeal allows it, so 95 becomes
	 * 100. The player side goes to the cursor; for the enemy side all its positions are recorded
	 * in row order and its turn starts with the first.
	 */
	private void updateDayStart() {
		dayBannerCounter++;
		if (dayBannerCounter >= dayBannerDelay) {
			dayBannerCounter = 0;
			if (playerTurn) {
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						Cell unit = cells[row][col];
						if (unit != null && unit.player && TileType.canHeal(tileTypes[tileMap[row][col]], unit)) {
							unit.health = unit.health + 10 > 100 ? 100 : unit.health + 10;
						}
					}
				}
				state = STATE_CURSOR;
				return;
			}
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Cell unit = cells[row][col];
					if (unit != null && !unit.player && TileType.canHeal(tileTypes[tileMap[row][col]], unit)) {
						unit.health = unit.health + 10 > 100 ? 100 : unit.health + 10;
					}
				}
			}
			state = STATE_ENEMY_TURN;
			enemyIndex = 0;
			enemyCount = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					if (cells[row][col] != null && !cells[row][col].player) {
						enemyPositions[enemyCount * 2] = (byte) row;
						enemyPositions[enemyCount * 2 + 1] = (byte) col;
						enemyCount++;
					}
				}
			}
			return;
		}
	}

	/**
	 * Item 0 ends the player's turn, so the enemy side heals and moves next from the day start.
	 * Item 2 saves, item 3 quits through state 21, and items 1 and 4 hand control to GameScreen with
	 * returnState 38. (index - 1 + count) % count wraps from 0 up to 4.
	 */
	private void updatePauseMenu() {
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 4) != 4) {
			if ((GameCanvas.pressedKeys & 0x800) != 2048 && (GameCanvas.pressedKeys & 0x100) != 256) {
				if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x4000) != 16384
						&& (GameCanvas.pressedKeys & 0x20) != 32) {
					if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
						state = STATE_CURSOR;
					}
				} else {
					switch (pauseMenuIndex) {
						case 0:
							state = STATE_DAY_START;
							// Clearing playerTurn before returning to the day start sends state 3
							// into its enemy branch, with every unit ready for the enemy phase.
							playerTurn = false;
							readyAll();
							break;
						case 1:
							GameScreen.returnState = GameScreen.STATE_GAME;
							GameScreen.subMenuIndex = 0;
							GameScreen.state = GameScreen.STATE_HELP_MENU;
							break;
						case 2:
							saveGame();
							break;
						case 3:
							state = STATE_QUIT;
							break;
						case 4:
							GameScreen.payMode = GameScreen.PAY_MODE_DEFENSE;
							GameScreen.returnState = GameScreen.STATE_GAME;
							GameScreen.state = GameScreen.STATE_SMS_CONFIRM;
							break;
						default:
							break;
					}
				}
			} else {
				pauseMenuIndex = (pauseMenuIndex + 1) % pauseMenuCount;
			}
		} else {
			pauseMenuIndex = (pauseMenuIndex - 1 + pauseMenuCount) % pauseMenuCount;
		}
	}

	/**
	 * Key bit 0x8000 goes back to the pause menu.
	 */
	private void updateHelpPage() {
		if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
			state = STATE_PAUSE_MENU;
		}
	}

	private void updatePauseSubpage() {
		if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
			state = STATE_PAUSE_MENU;
		}
	}

	/**
	 * Moves the selection with the up and down keys, wrapping. Key bit 0x8000 undoes the walk: the
	 * unit returns to its start cell and move selection resumes with the old path. A confirm key
	 * runs the chosen action at (movingRow, movingCol).
	 */
	private void updateActionMenu() {
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 4) != 4) {
			if ((GameCanvas.pressedKeys & 0x800) != 2048 && (GameCanvas.pressedKeys & 0x100) != 256) {
				if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
					state = STATE_SELECT_MOVE;
					cells[selRow][selCol] = movingUnit;
					movingUnit = null;
				} else if ((GameCanvas.pressedKeys & 0x40000) == 262144 || (GameCanvas.pressedKeys & 0x4000) == 16384
						|| (GameCanvas.pressedKeys & 0x20) == 32) {
					switch (actionList.data[actionIndex]) {
						case ACTION_ATTACK:
							state = STATE_SELECT_TARGET;
							targetIndex = 0;
							break;
						case ACTION_BUILD:
							// A built tile changes the cached terrain, so needsRedraw forces a
							// full redraw of the buffer.
							needsRedraw = true;
							tileMap[movingRow][movingCol] = (short) TileType.buildResult(tileTypes[tileMap[movingRow][movingCol]], movingUnit);
							movingUnit.ready = false;
							cells[movingRow][movingCol] = movingUnit;
							movingUnit = null;
							state = STATE_CURSOR;
							break;
						case ACTION_CAPTURE:
							{
								// The capturing unit leaves the board; the captured unit and its
								// cargo join the player's side, spent for this turn.
								movingUnit = null;
								Cell captured = cells[movingRow][movingCol];
								captured.player = true;
								captured.ready = false;
								if (captured.cargo != null) {
									captured.cargo.player = true;
								}
								if (!hasEnemies()) {
									state = STATE_VICTORY;
									break;
								}
								state = STATE_CURSOR;
								break;
							}
						case ACTION_LOAD:
							movingUnit.ready = false;
							// The unit becomes the carrier's cargo and is no longer drawn until it
							// is unloaded.
							cells[movingRow][movingCol].cargo = movingUnit;
							movingUnit = null;
							state = STATE_CURSOR;
							break;
						case ACTION_UNLOAD:
							state = STATE_UNLOAD;
							unloadIndex = 0;
							break;
						case ACTION_WAIT:
							movingUnit.ready = false;
							cells[movingRow][movingCol] = movingUnit;
							movingUnit = null;
							state = STATE_CURSOR;
							break;
						case ACTION_MERGE:
							{
								// The units combine into the one already on the cell; canMerge
								// kept the sum at 100 or less.
								Cell merged = cells[movingRow][movingCol];
								merged.ready = false;
								merged.health += movingUnit.health;
								movingUnit = null;
								state = STATE_CURSOR;
								break;
							}
						default:
							break;
					}
				}
			} else {
				actionIndex = (actionIndex + 1) % actionList.size;
			}
		} else {
			actionIndex = (actionIndex - 1 + actionList.size) % actionList.size;
		}
	}

	/**
	 * Confirm or down keys page forward two lines, up pages back unless on the first page, and
	 * after the last page the first day starts.
	 */
	private void updateHelp() {
		if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x20) != 32 && (GameCanvas.pressedKeys & 0x800) != 2048
				&& (GameCanvas.pressedKeys & 0x100) != 256) {
			if (((GameCanvas.pressedKeys & 0x400) == 1024 || (GameCanvas.pressedKeys & 4) == 4) && textLine > 0) {
				textLine -= linesPerPage;
			}
		} else if (textLine + linesPerPage < helpLines.length) {
			textLine += linesPerPage;
		} else {
			textLine = 0;
			state = STATE_DAY_START;
		}
	}

	/**
	 * Chooses among unloadList cells the way updateTargetSelect chooses among targets. A confirm
	 * key places the cargo on the chosen cell and the spent carrier on its own cell; 0x8000
	 * returns to the action menu.
	 */
	private void updateUnload() {
		if ((GameCanvas.pressedKeys & 0x400) != 1024 && (GameCanvas.pressedKeys & 0x1000) != 4096 && (GameCanvas.pressedKeys & 4) != 4
				&& (GameCanvas.pressedKeys & 0x10) != 16) {
			if ((GameCanvas.pressedKeys & 0x800) != 2048 && (GameCanvas.pressedKeys & 0x2000) != 8192 && (GameCanvas.pressedKeys & 0x40) != 64
					&& (GameCanvas.pressedKeys & 0x100) != 256) {
				if ((GameCanvas.pressedKeys & 0x40000) != 262144 && (GameCanvas.pressedKeys & 0x4000) != 16384
						&& (GameCanvas.pressedKeys & 0x20) != 32) {
					if ((GameCanvas.pressedKeys & 0x8000) == 32768) {
						state = STATE_ACTION_MENU;
					}
				} else {
					int destination = unloadList.data[unloadIndex];
					cells[destination / cols][destination % cols] = movingUnit.cargo;
					movingUnit.cargo = null;
					movingUnit.ready = false;
					cells[movingRow][movingCol] = movingUnit;
					movingUnit = null;
					state = STATE_CURSOR;
				}
			} else {
				unloadIndex = (unloadIndex + 1) % unloadList.size;
			}
		} else {
			unloadIndex = (unloadIndex - 1 + unloadList.size) % unloadList.size;
		}
		targetCursorCounter++;
		if (targetCursorCounter >= targetCursorRate) {
			targetCursorCounter = 0;
			targetCursorFrame = (targetCursorFrame + 1) % targetCursorRects.length;
		}
	}

	/**
	 * Rolls the credits a pixel per frame; once all lines have passed, nextLevel runs, which after
	 * the last level returns to the menu.
	 */
	private void updateCredits() {
		creditsOffset--;
		if (creditsOffset < -(creditLines.length * GameScreen.font.getHeight() + 160)) {
			textLine = 0;
			creditsOffset = 0;
			nextLevel();
		}
	}

	/**
	 * After endDelay frames computes the level score and asks whether to store it: base * 100 /
	 * day + remaining player health * 100 / totalHealth, in integer division. A base of 9 won on
	 * day 3 with 150 of 200 health left gives 300 + 75 = 375.
	 */
	private void updateVictory() {
		endDelayCounter++;
		if (endDelayCounter >= endDelay) {
			endDelayCounter = 0;
			state = STATE_SAVE_SCORE;
			int remainingHealth = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Cell unit = cells[row][col];
					if (unit != null && unit.player) {
						remainingHealth += unit.health;
					}
				}
			}
			score = levelBaseScores[level] * 100 / day + remainingHealth * 100 / totalHealth;
			return;
		}
	}

	/**
	 * Fights movingUnit at (movingRow, movingCol) against the targetList entry at targetIndex. A
	 * normal exchange damages the target and, if it survives, lets it strike back with its reduced
	 * health, since calcDamage scales by the attacker's health. On the enemy's turn when
	 * enemyNoDamageDay equals day the attack does no damage but the counter still comes; on the
	 * player's turn when instantKillDay equals day the target drops to 0 with no counter.
	 */
	private void resolveAttack() {
		int targetRow = targetList.data[targetIndex] / cols;
		int targetCol = targetList.data[targetIndex] % cols;
		Cell target = cells[targetRow][targetCol];
		int attackerHealth = movingUnit.health;
		int targetHealth = target.health;
		if (!this.playerTurn) {
			if (enemyNoDamageDay == day) {
				if (target.health != 0) {
					int counterDamage = calcDamage(target, targetRow, targetCol, movingUnit, movingRow, movingCol);
					movingUnit.health = movingUnit.health - counterDamage > 0 ? movingUnit.health - counterDamage : 0;
				}
			} else {
				int damage = calcDamage(movingUnit, movingRow, movingCol, target, targetRow, targetCol);
				target.health = target.health - damage > 0 ? target.health - damage : 0;
				if (target.health != 0) {
					int counterDamage = calcDamage(target, targetRow, targetCol, movingUnit, movingRow, movingCol);
					movingUnit.health = movingUnit.health - counterDamage > 0 ? movingUnit.health - counterDamage : 0;
				}
			}
		} else if (instantKillDay == day) {
			target.health = 0;
		} else {
			int damage = calcDamage(movingUnit, movingRow, movingCol, target, targetRow, targetCol);
			target.health = target.health - damage > 0 ? target.health - damage : 0;
			if (target.health != 0) {
				int counterDamage = calcDamage(target, targetRow, targetCol, movingUnit, movingRow, movingCol);
				movingUnit.health = movingUnit.health - counterDamage > 0 ? movingUnit.health - counterDamage : 0;
			}
		}
		// These totals are what drawBattleResult shows.
		damageTaken = attackerHealth - movingUnit.health;
		damageDealt = targetHealth - target.health;
		movingUnit.ready = false;
		// The attacker goes back onto its cell spent, even at 0 health, so the explosion states
		// can find and remove it there.
		cells[movingRow][movingCol] = movingUnit;
		movingUnit = null;
		// Attacker and target cannot both reach 0, since only a surviving target strikes back. The
		// player's side sees the battle result first; the enemy's goes straight to the explosion
		// or the next enemy.
		if (cells[movingRow][movingCol].health == 0) {
			if (this.playerTurn) {
				state = STATE_BATTLE_RESULT;
				battleOutcome = 1;
			} else {
				state = STATE_UNIT_DESTROYED;
			}
		} else if (target.health == 0) {
			if (this.playerTurn) {
				state = STATE_BATTLE_RESULT;
				battleOutcome = -1;
			} else {
				state = STATE_TARGET_DESTROYED;
			}
		} else if (this.playerTurn) {
			state = STATE_BATTLE_RESULT;
			battleOutcome = 0;
		} else {
			nextEnemy();
		}
	}
}
