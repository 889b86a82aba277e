/*
 * Checks the battle rules on level 0's map: which cells a unit may reach, the cheapest path,
 * damage, ranged targets, capture, merging, boarding, building and healing. Most tests start a new
 * game, clear every unit and place only the units under test, so the rules see nothing else.
 * Private board methods and fields are reached by name through call, get and set.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The movement, combat, unit and terrain rules the battle rests on, on level 0's map. */
public class RulesTest extends GameTestSupport {
	private void clearUnits() {
		for (int row = 0; row < board.rows; row++) {
			for (int col = 0; col < board.cols; col++) {
				board.cells[row][col] = null;
			}
		}
	}

	private Cell place(int type, boolean player, int row, int col) {
		Cell unit = Cell.create(type, player);
		// Ready is set so the unit can be selected with FIRE.
		unit.ready = true;
		board.cells[row][col] = unit;
		return unit;
	}

	/** Selects the player's unit and returns the cells it may end on. */
	private boolean[][] reach(int row, int col) {
		cursorTo(row, col);
		press(FIRE);
		// The array is read before SOFT_BACK, while the selection is still active.
		boolean[][] reachable = (boolean[][]) get(board, "reachable");
		press(SOFT_BACK);
		return reachable;
	}

	@Test
	public void movementPassesOwnUnitsStopsAtEnemiesAndClosedTiles() {
		newGame();
		clearUnits();
		// a tank on the road above the bridge at (10, 5); the river is closed to tracks
		place(5, true, 8, 5);
		place(0, false, 9, 5);
		// The enemy infantry directly below blocks the tank from reaching the bridge.
		assertFalse(reach(8, 5)[10][5]);
		// A friendly unit in the same cell lets the tank pass through.
		place(0, true, 9, 5);
		boolean[][] reachable = reach(8, 5);
		assertTrue(reachable[11][5]);
		// (10, 4) is river, so the tank cannot end there.
		assertFalse(reachable[10][4]);
		// a capturer may end on the enemy but not walk on from it
		place(0, false, 9, 5);
		place(0, true, 8, 5);
		reachable = reach(8, 5);
		// The infantry may end on the enemy's cell, but nothing beyond it is reachable.
		assertTrue(reachable[9][5]);
		assertFalse(reachable[10][5]);
		// aircraft ignore occupants and terrain
		place(9, true, 8, 5);
		reachable = reach(8, 5);
		assertTrue(reachable[10][5]);
		// The aircraft reaches the bridge and the river cell alike.
		assertTrue(reachable[10][4]);
	}

	@Test
	public void findPathTakesTheCheapestOpenRoute() {
		newGame();
		clearUnits();
		Cell infantry = place(0, true, 0, 0);
		IntList path = (IntList) get(board, "path");
		IntList searchPath = (IntList) get(board, "searchPath");
		// The test's names call tile 11 closed and tile 7 forest; each is set in turn at (0, 1),
		// between the start and the goal.
		short[] closedThenForest = { 11, 7 };
		// Cells are numbered row times cols plus col, so on this 18-column map 18 to 20 are row 1:
		// the detour goes down, across and back up.
		int[][] expected = { { 0, 18, 19, 20, 2 }, { 0, 1, 2 } };
		for (int i = 0; i < 2; i++) {
			board.tileMap[0][1] = closedThenForest[i];
			set(board, "remainingMove", new Integer(-1));
			searchPath.clear();
			searchPath.push(0);
			board.findPath(0, 0, 0, 2, 5, infantry.moveType, infantry);
			assertEquals(expected[i].length, path.size);
			for (int step = 0; step < path.size; step++) {
				assertEquals(expected[i][step], path.data[step]);
			}
			// With 5 move points, the four-step detour leaves 1, while the forest route leaves 2,
			// so forest costs 2 here and the other tiles 1.
			assertEquals(i == 0 ? 1 : 2, boardInt("remainingMove"));
		}
	}

	private int damage(Cell attacker, int row, int col, Cell defender, int defenderRow, int defenderCol) {
		return ((Integer) call("calcDamage", new Object[] { attacker, new Integer(row), new Integer(col), defender,
				new Integer(defenderRow), new Integer(defenderCol) })).intValue();
	}

	@Test
	public void damageFollowsBonusArmourTerrainHealthAndDistance() {
		newGame();
		clearUnits();
		Cell antiTank = place(8, true, 5, 4);
		Cell tank = place(5, false, 5, 5);
		assertEquals(20, Cell.typeBonus(8, 5));
		assertEquals(0, Cell.typeBonus(0, 5));
		// 50 attack + 20 bonus - 15 armour against shells, scaled by 90 to 110 percent
		int full = damage(antiTank, 5, 4, tank, 5, 5);
		// 55 scaled by 90 to 110 percent gives 49.5 to 60.5, hence 49 to 60.
		assertTrue(full >= 49 && full <= 60);
		antiTank.health = 50;
		// At half health the damage halves: 27.5 scaled gives 24.75 to 30.25.
		int half = damage(antiTank, 5, 4, tank, 5, 5);
		assertTrue(half >= 24 && half <= 30);
		// forest adds 15 defence: infantry 45 - 10 - 15
		Cell infantry = place(0, true, 6, 3);
		Cell defender = place(0, false, 7, 3);
		int inForest = damage(infantry, 6, 3, defender, 7, 3);
		// 20 scaled by 90 to 110 percent gives 18 to 22.
		assertTrue(inForest >= 18 && inForest <= 22);
		// armour above the attack gives no damage, nor does a type outside targetMask
		assertEquals(0, damage(place(2, true, 5, 6), 5, 6, place(7, false, 5, 7), 5, 7));
		assertEquals(0, damage(infantry, 6, 3, place(9, false, 6, 4), 6, 4));
		// melee units hit adjacent cells only, ranged units never adjacent ones
		assertEquals(0, damage(infantry, 6, 3, defender, 8, 3));
		Cell mortar = place(3, true, 1, 1);
		assertEquals(0, damage(mortar, 1, 1, place(0, false, 1, 2), 1, 2));
		assertTrue(damage(mortar, 1, 1, place(0, false, 1, 3), 1, 3) > 0);
	}

	@Test
	public void rangedTargetsLieInTheRingBetweenMinAndMaxRange() {
		newGame();
		clearUnits();
		Cell mortar = place(3, true, 4, 4);
		place(0, false, 4, 5);
		place(0, false, 3, 6);
		place(0, false, 4, 1);
		place(0, false, 8, 4);
		place(0, true, 2, 4);
		call("findTargets", new Object[] { new Integer(4), new Integer(4), mortar });
		IntList targets = (IntList) get(board, "targetList");
		// From (4, 4), the unit at distance 1 is too close, the one at 4 is too far and the
		// friendly one is skipped, leaving the two at distance 3.
		assertEquals(2, targets.size);
		assertTrue(targets.contains(3 * board.cols + 6));
		assertTrue(targets.contains(4 * board.cols + 1));
	}

	private boolean rule(String name, int row, int col, Cell unit) {
		return ((Boolean) call(name, new Object[] { new Integer(row), new Integer(col), unit })).booleanValue();
	}

	@Test
	public void captureMergeAndBoardConditions() {
		newGame();
		clearUnits();
		Cell infantry = place(0, true, 0, 0);
		Cell enemy = place(0, false, 0, 1);
		// With the health Cell.create gives them, the capture is allowed.
		assertTrue(rule("canCapture", 0, 1, infantry));
		enemy.health = 100;
		infantry.health = 90;
		// With the enemy at 100 and the capturer at 90, the capture is refused.
		assertFalse(rule("canCapture", 0, 1, infantry));
		assertFalse(rule("canCapture", 0, 1, Cell.create(1, true)));
		Cell friend = place(0, true, 1, 0);
		friend.health = 40;
		infantry.health = 60;
		// 40 plus 60 makes 100, which is allowed; 50 plus 60 makes 110, which is refused.
		assertTrue(rule("canMerge", 1, 0, infantry));
		friend.health = 50;
		assertFalse(rule("canMerge", 1, 0, infantry));
		assertFalse(rule("canMerge", 0, 1, Cell.create(0, false)));
		// A unit of another type cannot merge with the infantry.
		assertFalse(rule("canMerge", 1, 0, Cell.create(1, true)));
		Cell carrier = place(6, true, 2, 0);
		assertTrue(rule("canBoard", 2, 0, infantry));
		assertFalse(rule("canBoard", 2, 0, Cell.create(5, true)));
		assertFalse(rule("canBoard", 2, 0, Cell.create(0, false)));
		carrier.cargo = Cell.create(2, true);
		// A carrier that already holds cargo takes no more.
		assertFalse(rule("canBoard", 2, 0, infantry));
	}

	@Test
	public void buildOnPlainAndHealUpToFull() {
		newGame();
		TileType[] tiles = board.tileTypes;
		Cell engineer = Cell.create(2, true);
		assertTrue(TileType.canBuild(tiles[0], engineer));
		assertFalse(TileType.canBuild(tiles[1], engineer));
		// buildResult returns a tile index, which is looked up in the same table.
		TileType built = tiles[TileType.buildResult(tiles[0], engineer)];
		assertEquals(12, built.nameIndex);
		assertEquals(20, built.defense);
		// the village at (3, 0) heals, the plain beside it does not
		assertTrue(TileType.canHeal(tiles[board.tileMap[3][0]], engineer));
		assertFalse(TileType.canHeal(tiles[0], engineer));
		// Both cells hold level 0's own units, so only their health is set here.
		board.cells[3][0].health = 95;
		board.cells[1][1].health = 50;
		set(board, "state", new Integer(GameBoard.STATE_DAY_START));
		runUntilBoard(GameBoard.STATE_CURSOR, 31);
		// The village heals 95 up to full at 100, while the unit on plain keeps its 50.
		assertEquals(100, board.cells[3][0].health);
		assertEquals(50, board.cells[1][1].health);
	}
}
