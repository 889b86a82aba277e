package game;

/**
 * A kind of map tile, loaded from /res/MapBase.dat. spriteIndex picks the picture in game image
 * 2 and nameIndex the terrain (0-13), which sets defense, healing and building from the tables
 * below.
 */
public class TileType {
	// By nameIndex: plain, road, forest, HQ, village, mountain, river, city, bridge, swamp, sea,
	// camp, fortification, ruins
	private static final int[] DEFENSE = { 0, 0, 15, 25, 10, 25, 0, 15, 0, 0, 0, 10, 20, 5 };
	private static final boolean[] HEALS = { false, false, false, true, true, false, false, true, false, false,
			false, true, false, false };
	/** The MapBase.dat index a builder turns the tile into, or -1: plain becomes fortification. */
	private static final int[] BUILD_RESULT = { 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	public int[] moveCost;
	public int defense;
	public int nameIndex;
	public int spriteIndex;
	public boolean hidden;

	/**
	 * A tile every move type crosses at cost 1.
	 */
	public static TileType createPlain(short nameIndex, short spriteIndex) {
		return create(spriteIndex, new int[] { 1, 1, 1, 1 }, nameIndex);
	}

	public static TileType create(short spriteIndex, int[] costs, short nameIndex) {
		TileType tile = new TileType();
		tile.spriteIndex = spriteIndex;
		tile.moveCost = costs;
		tile.nameIndex = nameIndex;
		tile.defense = DEFENSE[nameIndex];
		// A tile with no picture is left undrawn.
		tile.hidden = spriteIndex < 0;
		return tile;
	}

	public static boolean canBuild(TileType tile, Cell unit) {
		return BUILD_RESULT[tile.nameIndex] >= 0;
	}

	public static int buildResult(TileType tile, Cell unit) {
		return BUILD_RESULT[tile.nameIndex];
	}

	public static boolean canHeal(TileType tile, Cell unit) {
		return HEALS[tile.nameIndex];
	}
}
