package game;

/**
 * A unit on the map. Its stats come from STATS by type; health and ready change in play.
 */
public class Cell {
	// Ability bits
	static final int ATTACK = 1, BUILD = 2, CAPTURE = 4, BOARD = 8, CARRIER = 0x10, WAIT = 0x20, MERGE = 0x40;
	// targetMask values: types 9 and 10 fly, the others stay on the ground
	static final int AIR = 1 << 9 | 1 << 10, GROUND = 0xfff & ~AIR, ALL = 0xfff;
	/**
	 * Per type: abilities, moveType (0 foot, 1 tracks, 2 wheels, 3 air), movePoints, attack,
	 * defense against attackClass 0 (bullets) and 1 (shells), attackClass, targetMask, minRange
	 * and maxRange.
	 */
	private static final int[][] STATS = {
			{ ATTACK | CAPTURE | BOARD | WAIT | MERGE, 0, 3, 45, 10, 5, 0, GROUND, 1, 1 }, // infantry
			{ ATTACK | BOARD | WAIT | MERGE, 0, 2, 55, 15, 5, 0, ALL, 1, 1 }, // machine gunners
			{ ATTACK | BUILD | BOARD | WAIT | MERGE, 0, 3, 30, 5, 5, 0, GROUND, 1, 1 }, // engineers
			{ ATTACK | BOARD | WAIT | MERGE, 0, 2, 50, 5, 5, 1, GROUND, 2, 3 }, // mortar
			{ ATTACK | WAIT | MERGE, 2, 6, 45, 25, 10, 0, GROUND, 1, 1 }, // armoured car
			{ ATTACK | WAIT | MERGE, 1, 5, 55, 30, 15, 1, GROUND, 1, 1 }, // light tank
			{ CARRIER | WAIT | MERGE, 1, 5, 0, 25, 10, 0, 0, 1, 1 }, // troop carrier
			{ ATTACK | WAIT | MERGE, 1, 4, 70, 40, 25, 1, GROUND, 1, 1 }, // heavy tank
			{ ATTACK | BOARD | WAIT | MERGE, 0, 2, 50, 10, 10, 1, GROUND, 1, 1 }, // anti-tank gun
			{ ATTACK | WAIT | MERGE, 3, 7, 55, 20, 30, 0, ALL, 1, 1 }, // fighter
			{ ATTACK | WAIT | MERGE, 3, 6, 70, 15, 30, 1, GROUND, 1, 1 }, // bomber
			{ ATTACK | WAIT | MERGE, 2, 3, 65, 5, 5, 1, GROUND, 2, 4 } }; // heavy artillery
	/** Per attacker type, the defender types it gets BONUS against. */
	private static final int[] BONUS_TARGETS = { 0, 1 << 0 | 1 << 2, 0, 0, 0, 0, 0, 0,
			1 << 4 | 1 << 5 | 1 << 6 | 1 << 7, 1 << 10, 0, 0 };
	private static final int BONUS = 20;

	public int type;
	public boolean player;
	public int health = 100;
	public boolean ready;
	public Cell cargo;
	public int abilities;
	public int moveType;
	public int movePoints;
	public int attack;
	public int[] defense;
	public int attackClass;
	public int targetMask;
	public int minRange;
	public int maxRange;
	public boolean attackOnlyInPlace;

	public static Cell create(int type, boolean player) {
		int[] stats = STATS[type];
		Cell unit = new Cell();
		unit.type = type;
		unit.player = player;
		unit.abilities = stats[0];
		unit.moveType = stats[1];
		unit.movePoints = stats[2];
		unit.attack = stats[3];
		unit.defense = new int[] { stats[4], stats[5] };
		unit.attackClass = stats[6];
		unit.targetMask = stats[7];
		unit.minRange = stats[8];
		unit.maxRange = stats[9];
		// Ranged units fire only from where they stood at the start of the turn.
		unit.attackOnlyInPlace = unit.minRange > 1;
		return unit;
	}

	public static int typeBonus(int attackerType, int defenderType) {
		return (BONUS_TARGETS[attackerType] & 1 << defenderType) != 0 ? BONUS : 0;
	}
}
