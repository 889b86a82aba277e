package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;

import org.junit.Before;

/**
 * Starts MicroEmulator headless once, gives each test a fresh GameScreen as MyMIDlet creates it,
 * and drives it frame by frame as GameCanvas.run does, painting every frame.
 */
public abstract class GameTestSupport {
	static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT,
			RIGHT = GameCanvas.KEY_RIGHT, FIRE = GameCanvas.KEY_FIRE;
	/** Key codes -6 and -7: confirm and back. */
	static final int SOFT_CONFIRM = GameCanvas.KEY_SOFT_LEFT, SOFT_BACK = GameCanvas.KEY_SOFT_RIGHT;
	private static boolean emulatorReady;
	GameScreen screen;
	GameBoard board;
	Image frame = null;

	@Before
	public void startGame() throws Exception {
		startEmulator();
		for (String name : new String[] { "game", "other" }) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignored) {
			}
		}
		GameScreen.payMode = GameScreen.PAY_MODE_NEXT_LEVEL;
		GameScreen.maxLevel = 0;
		GameScreen.levelScores = new int[6];
		GameCanvas.running = true;
		GameCanvas.pressedKeys = 0;
		SmsPay.answer = SmsPay.FAILED;
		ImageTools.resetText();
		// the same damage and enemy moves in every run
		set(ImageTools.class, "random", new java.util.Random(7));
		screen = new GameScreen(new MyMIDlet());
		board = (GameBoard) get(screen, "battle");
		frame = Image.createImage(176, 220);
	}

	static synchronized void startEmulator() {
		if (emulatorReady) {
			return;
		}
		final org.microemu.DisplayComponent dc = new org.microemu.app.ui.noui.NoUiDisplayComponent();
		final org.microemu.device.InputMethod im = new org.microemu.device.j2se.J2SEInputMethod();
		org.microemu.EmulatorContext ctx = new org.microemu.EmulatorContext() {
			org.microemu.device.DeviceDisplay dd = new org.microemu.device.j2se.J2SEDeviceDisplay(this);
			org.microemu.device.FontManager fm = new org.microemu.device.j2se.J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() {
				return dc;
			}

			public org.microemu.device.InputMethod getDeviceInputMethod() {
				return im;
			}

			public org.microemu.device.DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public org.microemu.device.FontManager getDeviceFontManager() {
				return fm;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		org.microemu.app.Common common = new org.microemu.app.Common(ctx);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
						true, false), org.microemu.device.j2se.J2SEDevice.class);
		emulatorReady = true;
	}

	/** One frame with the given keys pressed, then its paint. */
	void press(int keys) {
		GameCanvas.pressedKeys = keys;
		screen.onFrame();
		GameCanvas.pressedKeys = 0;
		GameCanvas.frameCount++;
		screen.paint(frame.getGraphics());
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			press(0);
		}
	}

	/** Runs frames until GameScreen reaches the state, failing after limit frames. */
	void runUntil(int state, int limit) {
		for (int i = 0; GameScreen.state != state; i++) {
			if (i == limit) {
				throw new AssertionError("state " + GameScreen.state + " instead of " + state);
			}
			press(0);
		}
	}

	void toMenu() {
		runUntil(GameScreen.STATE_MENU, 200);
	}

	/** Reads a private int field of the battle. */
	int boardInt(String name) {
		return ((Integer) get(board, name)).intValue();
	}

	/** Starts level 0 from the menu and plays through its story, help and day banner. */
	void newGame() {
		toMenu();
		press(FIRE);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		press(0);
		press(FIRE);
		for (int i = 0; boardInt("state") == GameBoard.STATE_HELP && i < 20; i++) {
			press(FIRE);
		}
		runUntilBoard(GameBoard.STATE_CURSOR, 40);
	}

	void runUntilBoard(int state, int limit) {
		for (int i = 0; boardInt("state") != state; i++) {
			if (i == limit) {
				throw new AssertionError("battle state " + boardInt("state") + " instead of " + state);
			}
			press(0);
		}
	}

	/** Walks the cursor to the cell with the direction keys. */
	void cursorTo(int row, int col) {
		for (int i = 0; i < 40 && boardInt("cursorX") / 16 != col; i++) {
			press(boardInt("cursorX") / 16 < col ? RIGHT : LEFT);
		}
		for (int i = 0; i < 40 && boardInt("cursorY") / 16 != row; i++) {
			press(boardInt("cursorY") / 16 < row ? DOWN : UP);
		}
		assertEquals(col, boardInt("cursorX") / 16);
		assertEquals(row, boardInt("cursorY") / 16);
	}

	/** Selects the unit at from, moves it to to and waits for the action menu. */
	void move(int fromRow, int fromCol, int toRow, int toCol) {
		cursorTo(fromRow, fromCol);
		press(FIRE);
		assertEquals(GameBoard.STATE_SELECT_MOVE, boardInt("state"));
		cursorTo(toRow, toCol);
		press(FIRE);
		runUntilBoard(GameBoard.STATE_ACTION_MENU, 60);
	}

	/** The action codes the menu offers. */
	String actions() {
		IntList list = (IntList) get(board, "actionList");
		String codes = "";
		for (int i = 0; i < list.size; i++) {
			codes += list.data[i];
		}
		return codes;
	}

	/** Steps the action menu to the code and confirms it. */
	void act(int code) {
		IntList list = (IntList) get(board, "actionList");
		for (int i = 0; i < 8 && list.data[boardInt("actionIndex")] != code; i++) {
			press(DOWN);
		}
		assertEquals(code, list.data[boardInt("actionIndex")]);
		press(FIRE);
	}

	/** Moves the menu cursor down to the entry and confirms it. */
	void choose(int entry) {
		for (int i = 0; i < 5 && GameScreen.menuIndex != entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Opens the pause menu from the empty cell (0, 0) and confirms its item. */
	void pause(int item) {
		cursorTo(0, 0);
		press(FIRE);
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Calls a private method of the battle. */
	Object call(String name, Object[] args) {
		try {
			java.lang.reflect.Method[] methods = GameBoard.class.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(board, args);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		throw new IllegalArgumentException(name);
	}

	/** Reads a private field; a Class as owner reads a static one. */
	static Object get(Object owner, String name) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
