/*
 * Drives the game's screen state machine through the key and frame helpers of GameTestSupport and
 * checks the static state that GameScreen and GameCanvas share. Each test reaches the menu first,
 * then follows one branch: startup, the frame loop, menu wrapping, high scores, help, about or
 * quitting. Private fields such as scroll positions are read by name through get.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu and its screens, from the start of the MIDlet to quitting it. */
public class MenuTest extends GameTestSupport {
	@Test
	public void startShowsLogoSplashAnimationLoadingThenMenu() {
		// The assertion relies on each test beginning from a freshly started screen.
		assertEquals(GameScreen.STATE_LOGO, GameScreen.state);
		runUntil(GameScreen.STATE_SPLASH, 40);
		runUntil(GameScreen.STATE_SPLASH_ANIM, 40);
		runUntil(GameScreen.STATE_LOADING, 70);
		// Once loading is done, pressing key code 0 is enough to reach the menu.
		press(0);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		assertEquals(0, GameScreen.menuIndex);
		// Checks that loading filled the unit and terrain name tables at least up to these
		// indices.
		assertTrue(GameScreen.unitTexts[11].length() > 0);
		assertTrue(GameScreen.terrainTexts[13].length() > 0);
	}

	@Test
	public void frameLoopSleepsOutEachFrameAndHidingEndsKeyRepeat() throws Exception {
		// A one-element array lets the anonymous subclass below count frames, since a captured
		// local must be final.
		final int[] frames = { 0 };
		// Reporting the canvas as shown keeps the loop running, onFrame stops it after ten frames,
		// and the empty paint skips drawing.
		GameCanvas canvas = new GameCanvas(new MyMIDlet()) {
			public boolean isShown() {
				return true;
			}

			protected void onFrame() {
				if (++frames[0] == 10) {
					running = false;
				}
			}

			protected void paint(javax.microedition.lcdui.Graphics g) {
			}
		};
		long start = System.currentTimeMillis();
		canvas.run();
		// The minus one allows a millisecond of timer slack per frame; if frameDelay were 50, ten
		// frames must take at least 490 ms.
		assertTrue(System.currentTimeMillis() - start >= 10 * (GameCanvas.frameDelay - 1));
		// a direction key still down when the canvas is hidden repeats no more
		canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM4);
		canvas.hideNotify();
		// updateKeys is private, so it is reached through reflection.
		java.lang.reflect.Method updateKeys = GameCanvas.class.getDeclaredMethod("updateKeys");
		updateKeys.setAccessible(true);
		// Twelve updates check that no repeat appears on any later frame, not only on the first.
		for (int i = 0; i < 12; i++) {
			updateKeys.invoke(canvas);
			assertEquals(0, GameCanvas.pressedKeys);
		}
	}

	@Test
	public void menuSkipsLevelSelectWithoutSave() {
		toMenu();
		// With no save, DOWN from item 0 skips item 1 and lands on 2.
		press(DOWN);
		assertEquals(2, GameScreen.menuIndex);
		press(UP);
		assertEquals(0, GameScreen.menuIndex);
		// UP from item 0 wraps round to the last item, 4.
		press(UP);
		assertEquals(4, GameScreen.menuIndex);
	}

	@Test
	public void highScoresShowTotalRankAndScroll() {
		toMenu();
		GameScreen.levelScores[0] = 2000;
		GameScreen.levelScores[5] = 1650;
		// The two scores total 3650, which is the total passed here.
		assertEquals("中将", screen.getRank(3650));
		assertEquals("列兵", screen.getRank(0));
		choose(2);
		assertEquals(GameScreen.STATE_HISCORE, GameScreen.state);
		for (int i = 0; i < 10; i++) {
			press(DOWN);
		}
		// the lines that do not fit, by the font's height
		int limit = ((Integer) get(screen, "hiscoreScrollLimit")).intValue();
		// The limit is negative when every line fits, so the expected scroll is clamped at 0.
		assertEquals(Math.max(0, limit), ((Integer) get(screen, "hiscoreScroll")).intValue());
		press(UP);
		assertEquals(Math.max(0, limit - 1), ((Integer) get(screen, "hiscoreScroll")).intValue());
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
	}

	@Test
	public void helpTopicsScrollAndReturnToMenu() {
		toMenu();
		choose(3);
		assertEquals(GameScreen.STATE_HELP_MENU, GameScreen.state);
		press(FIRE);
		assertEquals(GameScreen.STATE_HELP_ENTRY, GameScreen.state);
		for (int i = 0; i < 30; i++) {
			press(DOWN);
		}
		int lines = ((String[][]) get(screen, "helpText"))[0].length;
		int perPage = ((Integer) get(screen, "helpLinesPerPage")).intValue();
		// Thirty presses pass the end, so the scroll must stop where the last page starts.
		assertEquals(Math.max(0, lines - perPage), ((Integer) get(screen, "helpScroll")).intValue());
		press(SOFT_BACK);
		// Topic 1 opens a different state from topic 0, and its scroll starts again at 0.
		press(DOWN);
		press(FIRE);
		assertEquals(GameScreen.STATE_HELP_MID, GameScreen.state);
		assertEquals(1, GameScreen.subMenuIndex);
		assertEquals(0, ((Integer) get(screen, "helpScroll")).intValue());
		press(SOFT_BACK);
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
	}

	@Test
	public void aboutHoldsItsTextAndScrollsToTheLastPage() {
		toMenu();
		choose(4);
		assertEquals(GameScreen.STATE_ABOUT, GameScreen.state);
		// Joined back together, the wrapped lines must equal resource text 8, so wrapping drops no
		// characters.
		String[] lines = (String[]) get(ImageTools.class, "lines");
		String text = "";
		for (int i = 0; i < lines.length; i++) {
			text += lines[i];
		}
		assertEquals(new Resource("/res/menu.bar").getText(8), text);
		// how many lines fit a page depends on the machine's font: DOWN stops on the last page
		int visible = ((Integer) get(ImageTools.class, "visibleLines")).intValue();
		assertTrue(visible > 0);
		// One press more than there are lines is sure to reach the last page.
		for (int i = 0; i <= lines.length; i++) {
			press(DOWN);
		}
		assertEquals(Math.max(0, lines.length - visible), ((Integer) get(ImageTools.class, "scrollIndex")).intValue());
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
	}

	@Test
	public void quitAsksThenEndsTheProgram() {
		toMenu();
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_QUIT_CONFIRM, GameScreen.state);
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		// Back opens the confirmation again, and FIRE then accepts it.
		press(SOFT_BACK);
		press(FIRE);
		assertFalse(GameCanvas.running);
		screen.run();
	}
}
