/*
 * Plays level 0 through GameTestSupport, which steps GameScreen one frame per key press and reads
 * GameBoard's private fields by reflection. Each test starts from a fresh screen, so most call
 * newGame to reach the cursor on day 1, then drive the board with cursorTo, move and act.
 * Positions are (row, col) into board.cells and reachable, while cursorX and cursorY are pixels,
 * 16 per cell. Several tests overwrite cells or health before acting, and enemy moves depend on
 * the Random seeded in startGame.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The battle of level 0, played from the menu with the keys. */
public class BattleTest extends GameTestSupport {
	@Test
	public void newGameShowsStoryHelpPagesAndDayBanner() {
		toMenu();
		press(FIRE);
		// After FIRE starts the game, one idle frame reaches the story.
		press(0);
		assertEquals(GameBoard.STATE_STORY, boardInt("state"));
		// The story scrolls by frame: five idle frames must leave storyOffset at -5.
		frames(5);
		assertEquals(-5, boardInt("storyOffset"));
		press(FIRE);
		assertEquals(GameBoard.STATE_HELP, boardInt("state"));
		// In help, FIRE pages textLine forward by 2 and UP pages back to 0.
		press(FIRE);
		assertEquals(2, boardInt("textLine"));
		press(UP);
		assertEquals(0, boardInt("textLine"));
		// DOWN keeps paging until help ends; the bound of 20 stops a stuck state from looping
		// forever.
		for (int i = 0; i < 20 && boardInt("state") == GameBoard.STATE_HELP; i++) {
			press(DOWN);
		}
		assertEquals(GameBoard.STATE_DAY_START, boardInt("state"));
		// The day banner ends by itself; runUntilBoard fails if it takes more than 31 frames.
		runUntilBoard(GameBoard.STATE_CURSOR, 31);
		assertEquals(1, board.day);
		// the cursor starts on the first player unit, the engineer at (1, 1)
		assertEquals(16, boardInt("cursorX"));
		assertEquals(16, boardInt("cursorY"));
	}

	@Test
	public void moveShowsRangeAndPathUndoesThenWaits() {
		newGame();
		// The player's infantry at (2, 3) has movePoints 3, which sets the range checked below.
		cursorTo(2, 3);
		press(FIRE);
		assertEquals(GameBoard.STATE_SELECT_MOVE, boardInt("state"));
		boolean[][] reachable = (boolean[][]) get(board, "reachable");
		// Both cells are three steps from (2, 3) and reachable; (6, 3) is four steps away and is
		// not.
		assertTrue(reachable[2][0]);
		assertTrue(reachable[5][3]);
		assertFalse(reachable[6][3]);
		cursorTo(2, 5);
		// The path to (2, 5) holds (2, 3), (2, 4) and (2, 5), so it includes the start cell.
		assertEquals(3, ((IntList) get(board, "path")).size);
		press(FIRE);
		assertEquals(GameBoard.STATE_MOVING, boardInt("state"));
		// While it moves, the unit is lifted off its start cell.
		assertNull(board.cells[2][3]);
		runUntilBoard(GameBoard.STATE_ACTION_MENU, 20);
		// Back from the action menu undoes the move and puts the infantry back at (2, 3).
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_SELECT_MOVE, boardInt("state"));
		assertEquals(0, board.cells[2][3].type);
		press(FIRE);
		runUntilBoard(GameBoard.STATE_ACTION_MENU, 20);
		// actions() joins the offered codes, so "05" means a menu of two entries.
		assertEquals("05", actions());
		act(GameBoard.ACTION_WAIT);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
		assertNull(board.cells[2][3]);
		// Waiting leaves the unit at (2, 5) and spends it for this turn.
		assertFalse(board.cells[2][5].ready);
	}

	@Test
	public void meleeAttackDealsDamageTakesCounterAndShowsResult() {
		newGame();
		// The unit at (6, 4) moves beside the enemy at (6, 7), and FIRE then strikes it.
		move(6, 4, 6, 6);
		assertEquals("05", actions());
		act(GameBoard.ACTION_ATTACK);
		assertEquals(GameBoard.STATE_SELECT_TARGET, boardInt("state"));
		press(FIRE);
		assertEquals(GameBoard.STATE_BATTLE_RESULT, boardInt("state"));
		// damageDealt is exactly the defender's lost health, and the seeded Random keeps it
		// between 40 and 50; the counter comes out of the attacker's health.
		assertEquals(100 - board.cells[6][7].health, board.damageDealt);
		assertTrue(board.damageDealt >= 40 && board.damageDealt <= 50);
		assertTrue(board.damageTaken > 0);
		assertEquals(100 - board.damageTaken, board.cells[6][6].health);
		runUntilBoard(GameBoard.STATE_CURSOR, 31);
	}

	@Test
	public void rangedAttackFromPlaceDestroysTargetWithExplosion() {
		newGame();
		// With 10 health left, the target at (2, 6) falls to one shot.
		board.cells[2][6].health = 10;
		// The unit at (3, 4) stays put: Cell.create sets attackOnlyInPlace for minRange above 1,
		// so it fires only from its start cell.
		move(3, 4, 3, 4);
		assertEquals("05", actions());
		act(GameBoard.ACTION_ATTACK);
		press(FIRE);
		assertEquals(0, board.cells[2][6].health);
		assertEquals(100, board.cells[3][4].health);
		// Another FIRE leaves the result for the destroyed-target state, and two more frames empty
		// the target's cell.
		press(FIRE);
		assertEquals(GameBoard.STATE_TARGET_DESTROYED, boardInt("state"));
		press(0);
		press(0);
		assertNull(board.cells[2][6]);
		runUntilBoard(GameBoard.STATE_CURSOR, 20);
	}

	@Test
	public void buildChangesTheTile() {
		newGame();
		// The engineer at (1, 1) acts where it stands.
		move(1, 1, 1, 1);
		assertEquals("15", actions());
		act(GameBoard.ACTION_BUILD);
		// BUILD_RESULT turns a plain (nameIndex 0) into tile 12, whose own nameIndex is also 12;
		// building spends the engineer's turn.
		assertEquals(12, board.tileMap[1][1]);
		assertEquals(12, board.tileTypes[board.tileMap[1][1]].nameIndex);
		assertFalse(board.cells[1][1].ready);
	}

	@Test
	public void captureTurnsTheEnemyToThePlayer() {
		newGame();
		// Moving onto the enemy infantry offers only capture, which converts that unit in place
		// and keeps its type.
		move(2, 3, 2, 6);
		assertEquals("2", actions());
		act(GameBoard.ACTION_CAPTURE);
		assertTrue(board.cells[2][6].player);
		assertEquals(0, board.cells[2][6].type);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
	}

	@Test
	public void boardThenUnload() {
		newGame();
		// The infantry at (4, 2) steps onto the carrier at (4, 1), becomes its cargo and empties
		// its own cell.
		move(4, 2, 4, 1);
		assertEquals("3", actions());
		act(GameBoard.ACTION_LOAD);
		Cell carrier = board.cells[4][1];
		assertEquals(0, carrier.cargo.type);
		assertNull(board.cells[4][2]);
		// Once the carrier is a row lower, unloading with FIRE drops the cargo back on (4, 1) and
		// empties the carrier.
		move(4, 1, 5, 1);
		assertEquals("45", actions());
		act(GameBoard.ACTION_UNLOAD);
		assertEquals(GameBoard.STATE_UNLOAD, boardInt("state"));
		press(FIRE);
		assertEquals(0, board.cells[4][1].type);
		assertNull(board.cells[5][1].cargo);
	}

	@Test
	public void hurtUnitsOfOneTypeMerge() {
		newGame();
		// Infantry at 40 and 50 health merge into one unit of 90 on the target cell, and the
		// mover's cell empties; (4, 2) is three steps away.
		board.cells[2][3].health = 40;
		board.cells[4][2].health = 50;
		move(2, 3, 4, 2);
		assertEquals("6", actions());
		act(GameBoard.ACTION_MERGE);
		assertEquals(90, board.cells[4][2].health);
		assertNull(board.cells[2][3]);
	}

	@Test
	public void enemyRangeAndUnitAndTerrainTexts() {
		newGame();
		// Selecting the enemy at (2, 6) shows its reach instead of moving it; (2, 3) is three
		// steps away.
		cursorTo(2, 6);
		press(FIRE);
		assertEquals(GameBoard.STATE_VIEW_RANGE, boardInt("state"));
		assertTrue(((boolean[][]) get(board, "reachable"))[2][3]);
		press(FIRE);
		assertEquals(GameBoard.STATE_VIEW_RANGE, boardInt("state"));
		// The first back closes the range view, and a second back on a unit opens its info text.
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_INFO, boardInt("state"));
		// Only the first three characters of the first shown line are compared, which checks that
		// the right text was picked.
		assertEquals(GameScreen.unitTexts[0].substring(0, 3), ((String[]) get(ImageTools.class, "lines"))[0].substring(0, 3));
		press(SOFT_BACK);
		// On the empty cell (0, 0), back shows the terrain text instead.
		cursorTo(0, 0);
		press(SOFT_BACK);
		assertEquals(GameScreen.terrainTexts[0].substring(0, 3), ((String[]) get(ImageTools.class, "lines"))[0].substring(0, 3));
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
	}

	@Test
	public void endTurnLetsEnemiesBuildCaptureAttackMoveThenHeals() {
		newGame();
		// The machine gunners at (3, 0) stand on a village, and starting at 50 health makes the
		// heal visible.
		board.cells[3][0].health = 50;
		// Pause item 0 ends the turn, and the enemy turn then runs on its own for up to 3000
		// frames.
		pause(0);
		runUntilBoard(GameBoard.STATE_ENEMY_TURN, 40);
		runUntilBoard(GameBoard.STATE_CURSOR, 3000);
		assertEquals(2, board.day);
		// capture: the enemy infantry took the player's infantry
		assertFalse(board.cells[2][3].player);
		// attack: the armoured car drove beside the mortar and hit it
		assertEquals(4, board.cells[3][5].type);
		assertTrue(board.cells[3][4].health < 100);
		// build: the engineer left a fortification
		int built = 0;
		// Counts engineers (type 2) standing on the built tile 12; exactly one must exist.
		for (int row = 0; row < board.rows; row++) {
			for (int col = 0; col < board.cols; col++) {
				if (board.tileMap[row][col] == 12 && board.cells[row][col] != null && board.cells[row][col].type == 2) {
					built++;
				}
			}
		}
		assertEquals(1, built);
		// move: the heavy tank left its cell
		assertNull(board.cells[13][15]);
		// heal: the machine gunners on the village
		assertEquals(60, board.cells[3][0].health);
	}

	/** Leaves only the two units on the map, the player's at (2, 3) and the enemy's at (2, 6). */
	private void onlyUnits(Cell unit, Cell enemy) {
		for (int row = 0; row < board.rows; row++) {
			for (int col = 0; col < board.cols; col++) {
				board.cells[row][col] = null;
			}
		}
		board.cells[2][3] = unit;
		board.cells[2][6] = enemy;
		// Cell.create leaves ready false, so it is set here to let the new enemy act in the coming
		// turn.
		enemy.ready = true;
	}

	@Test
	public void enemyCapturesOnlyWhatItOutweighsAndTakingTheLastUnitIsDefeat() {
		newGame();
		Cell infantry = Cell.create(0, true);
		Cell enemy = Cell.create(0, false);
		// At 90 health, the enemy infantry must not capture the full-health player infantry.
		enemy.health = 90;
		onlyUnits(infantry, enemy);
		pause(0);
		runUntilBoard(GameBoard.STATE_CURSOR, 600);
		assertTrue(infantry.player);
		// At 50 against a fresh enemy of 100 the capture happens, and losing the only unit means
		// defeat and then the menu.
		infantry.health = 50;
		onlyUnits(infantry, Cell.create(0, false));
		pause(0);
		runUntilBoard(GameBoard.STATE_DEFEAT, 600);
		assertFalse(infantry.player);
		runUntil(GameScreen.STATE_MENU, 60);
	}

	@Test
	public void defeatReturnsToMenu() {
		newGame();
		// Removes the player units in rows 0-8 and columns 0-7, keeping only the one at (6, 4), so
		// its loss ends the battle.
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 8; col++) {
				if (board.cells[row][col] != null && board.cells[row][col].player && (row != 6 || col != 4)) {
					board.cells[row][col] = null;
				}
			}
		}
		// With 1 health the attacker falls to the counter, and the second FIRE moves from the
		// result to the unit-destroyed state.
		board.cells[6][4].health = 1;
		move(6, 4, 6, 6);
		act(GameBoard.ACTION_ATTACK);
		press(FIRE);
		press(FIRE);
		assertEquals(GameBoard.STATE_UNIT_DESTROYED, boardInt("state"));
		runUntilBoard(GameBoard.STATE_DEFEAT, 20);
		runUntil(GameScreen.STATE_MENU, 60);
	}

	@Test
	public void saveThenContinueFromLevelSelect() {
		newGame();
		// Day, health and a loaded carrier are changed so that a reload can be told apart from a
		// fresh level.
		board.day = 3;
		board.cells[6][4].health = 70;
		move(4, 2, 4, 1);
		act(GameBoard.ACTION_LOAD);
		// Pause item 2 saves the battle.
		pause(2);
		assertEquals(GameBoard.STATE_SAVED, boardInt("state"));
		press(FIRE);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
		// Item 3 quits; the menu then rests on entry 1, which leads to level select, where FIRE on
		// the first level loads the save.
		pause(3);
		press(0);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		assertEquals(1, GameScreen.menuIndex);
		press(FIRE);
		assertEquals(GameScreen.STATE_LEVEL_SELECT, GameScreen.state);
		// The loaded battle brings back the day, the health and the carrier with its cargo, and
		// the cargo stays spent.
		press(FIRE);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		assertEquals(GameBoard.STATE_DAY_START, boardInt("state"));
		assertEquals(3, board.day);
		assertEquals(70, board.cells[6][4].health);
		assertEquals(0, board.cells[4][1].cargo.type);
		assertFalse(board.cells[4][1].cargo.ready);
		assertEquals(6, board.cells[4][1].type);
		assertNull(board.cells[4][2]);
		runUntilBoard(GameBoard.STATE_CURSOR, 31);
	}

	@Test
	public void levelSelectStopsAtTheUnlockedLevel() {
		toMenu();
		// With a save present and maxLevel 2, RIGHT stops at level 2: four presses, then LEFT and
		// RIGHT, end on 2.
		GameScreen.hasOtherSave = true;
		GameScreen.maxLevel = 2;
		choose(1);
		assertEquals(GameScreen.STATE_LEVEL_SELECT, GameScreen.state);
		for (int i = 0; i < 4; i++) {
			press(RIGHT);
		}
		press(LEFT);
		press(RIGHT);
		assertEquals(2, ((Integer) get(screen, "levelIndex")).intValue());
		press(FIRE);
		assertEquals(2, boardInt("level"));
		assertEquals(14, board.cols);
	}

	@Test
	public void pauseMenuHelpReturnsToBattleAndQuitToMenu() {
		newGame();
		// Pause item 1 opens the help menu; two backs return to the battle screen and a third
		// reaches the cursor.
		pause(1);
		assertEquals(GameScreen.STATE_HELP_MENU, GameScreen.state);
		press(FIRE);
		assertEquals(GameScreen.STATE_HELP_ENTRY, GameScreen.state);
		press(SOFT_BACK);
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
		// Quitting from the pause menu drops the board's cells.
		pause(3);
		press(0);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		assertNull(board.cells);
	}
}
