/*
 * Plays battles to their end through GameTestSupport: winning by capture, storing the score, the
 * ending text, and the SMS pay prompts that unlock the next level or buy invincibility.
 * SmsPay.answer is reset to FAILED before each test and decides whether a payment succeeds, while
 * pay polls until a sending thread answers. Scores and the unlocked level are checked in the
 * record "other", read back as seven ints.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Victory, the paid next level, invincibility and the credits. */
public class LevelEndTest extends GameTestSupport {
	/** Leaves one enemy infantry beside the player's infantry and captures it. */
	private void winByCapture(int row, int col, int enemyRow, int enemyCol) {
		// Removes every enemy, so the one placed next is the last and capturing it wins.
		for (int r = 0; r < board.rows; r++) {
			for (int c = 0; c < board.cols; c++) {
				if (board.cells[r][c] != null && !board.cells[r][c].player) {
					board.cells[r][c] = null;
				}
			}
		}
		board.cells[enemyRow][enemyCol] = Cell.create(0, false);
		move(row, col, enemyRow, enemyCol);
		act(GameBoard.ACTION_CAPTURE);
		assertEquals(GameBoard.STATE_VICTORY, boardInt("state"));
		// The victory banner runs by itself into the score prompt within 51 frames.
		runUntilBoard(GameBoard.STATE_SAVE_SCORE, 51);
	}

	private int[] otherRecord() throws IOException {
		// Index 0 holds level 0's score and index 6 the unlocked level, as the tests below check.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ImageTools.loadData("other")));
		int[] values = new int[7];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** Pages through the ending text until the battle hands over. */
	private void readEnding() {
		assertEquals(GameBoard.STATE_END_TEXT, boardInt("state"));
		// Stops once the battle leaves the ending or the screen leaves the game; ten presses bound
		// the loop.
		for (int i = 0; i < 10 && boardInt("state") == GameBoard.STATE_END_TEXT
				&& GameScreen.state == GameScreen.STATE_GAME; i++) {
			press(FIRE);
		}
	}

	/** Pays on the preview and waits for the sending thread to answer. */
	private void pay(int expectedState) throws InterruptedException {
		assertEquals(GameScreen.STATE_PAY_PREVIEW, GameScreen.state);
		// SOFT_CONFIRM sends, and the answer comes on another thread, so this polls up to 200
		// times, 10 ms apart, while the state is STATE_SENDING.
		press(SOFT_CONFIRM);
		for (int i = 0; i < 200 && GameScreen.state == GameScreen.STATE_SENDING; i++) {
			Thread.sleep(10);
		}
		assertEquals(expectedState, GameScreen.state);
	}

	@Test
	public void victoryStoresScoreShowsEndingThenAsksToPayAndFails() throws Exception {
		newGame();
		winByCapture(2, 3, 2, 4);
		// base 9 for level 0 on day 1, and all 700 health of the 7 units left
		assertEquals(1000, boardInt("score"));
		// FIRE keeps the new score and stores it both in levelScores and in the record.
		press(FIRE);
		assertEquals(1000, GameScreen.levelScores[0]);
		assertEquals(1000, otherRecord()[0]);
		assertTrue(GameScreen.hasOtherSave);
		readEnding();
		assertEquals(GameScreen.STATE_PAY_PROMPT, GameScreen.state);
		assertEquals(GameScreen.PAY_MODE_NEXT_LEVEL, GameScreen.payMode);
		// One idle frame lets the prompt set its text, which is checked only by its opening
		// characters.
		press(0);
		assertTrue(((String[]) get(ImageTools.class, "lines"))[0].startsWith("想杀"));
		// startGame set SmsPay.answer to FAILED, so paying fails and maxLevel stays 0.
		pay(GameScreen.STATE_SEND_FAIL);
		assertTrue(((String[]) get(ImageTools.class, "lines"))[0].startsWith("发送失败"));
		press(SOFT_CONFIRM);
		assertEquals(GameScreen.STATE_SEND_FAIL_MORE, GameScreen.state);
		assertTrue(SmsPay.moreInfoText.startsWith(((String[]) get(ImageTools.class, "lines"))[0]));
		// Back from the failure details ends the battle: the menu shows and the board's cells are
		// dropped.
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		assertEquals(0, GameScreen.maxLevel);
		assertNull(board.cells);
	}

	@Test
	public void backKeepsOldScoreAndCancelReturnsToMenu() throws Exception {
		newGame();
		GameScreen.levelScores[0] = 1234;
		winByCapture(2, 3, 2, 4);
		// SOFT_BACK at the score prompt keeps the older 1234, both in memory and in the record.
		press(SOFT_BACK);
		assertEquals(1234, GameScreen.levelScores[0]);
		assertEquals(1234, otherRecord()[0]);
		readEnding();
		press(0);
		// Back at the pay prompt goes to the menu, whose entry 2 opens the high scores.
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_MENU, GameScreen.state);
		choose(2);
		assertEquals(GameScreen.STATE_HISCORE, GameScreen.state);
	}

	@Test
	public void invincibilityUnpaidShowsFailureThenChoiceThenBattle() throws Exception {
		newGame();
		// Pause item 4 opens the SMS choice, which starts on defense; DOWN switches it to attack.
		pause(4);
		assertEquals(GameScreen.STATE_SMS_CONFIRM, GameScreen.state);
		assertEquals(GameScreen.PAY_MODE_DEFENSE, GameScreen.payMode);
		press(DOWN);
		assertEquals(GameScreen.PAY_MODE_ATTACK, GameScreen.payMode);
		press(FIRE);
		press(0);
		assertTrue(((String[]) get(ImageTools.class, "lines"))[0].startsWith("攻击无敌"));
		pay(GameScreen.STATE_SEND_FAIL);
		// After a failed payment, back returns to the choice and then to the battle, and no
		// instant-kill day is set.
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_SMS_CONFIRM, GameScreen.state);
		press(SOFT_BACK);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		assertEquals(0, board.instantKillDay);
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
	}

	@Test
	public void paidNextLevelLoadsAndUnlocks() throws Exception {
		// Set before the battle so that the payment after victory succeeds: level 1 loads at once,
		// 16 columns wide, and maxLevel 1 is stored at index 6.
		SmsPay.answer = SmsPay.PAID;
		newGame();
		winByCapture(2, 3, 2, 4);
		press(FIRE);
		readEnding();
		press(0);
		pay(GameScreen.STATE_GAME);
		assertEquals(1, GameScreen.maxLevel);
		assertEquals(1, otherRecord()[6]);
		assertEquals(1, boardInt("level"));
		assertEquals(16, board.cols);
		press(0);
		assertEquals(GameBoard.STATE_STORY, boardInt("state"));
	}

	/** Buys an invincibility item from the pause menu and returns to the battle. */
	private void buy(int payMode) throws InterruptedException {
		SmsPay.answer = SmsPay.PAID;
		pause(4);
		// The choice starts on defense, so one DOWN reaches attack.
		if (GameScreen.payMode != payMode) {
			press(DOWN);
		}
		press(FIRE);
		press(0);
		// A paid purchase returns to the choice, and two backs reach the battle cursor.
		pay(GameScreen.STATE_SMS_CONFIRM);
		press(SOFT_BACK);
		press(SOFT_BACK);
		assertEquals(GameBoard.STATE_CURSOR, boardInt("state"));
	}

	@Test
	public void paidAttackInvincibilityKillsOutright() throws Exception {
		newGame();
		buy(GameScreen.PAY_MODE_ATTACK);
		// instantKillDay records day 1; the melee from (6, 6) then takes the enemy to 0 health,
		// and the attacker takes no counter damage.
		assertEquals(1, board.instantKillDay);
		move(6, 4, 6, 6);
		act(GameBoard.ACTION_ATTACK);
		press(FIRE);
		assertEquals(0, board.cells[6][7].health);
		assertEquals(100, board.cells[6][6].health);
	}

	@Test
	public void paidDefenceInvincibilityStopsEnemyDamage() throws Exception {
		newGame();
		buy(GameScreen.PAY_MODE_DEFENSE);
		// enemyNoDamageDay records day 1; in the enemy turn the armoured car still attacks the
		// mortar at (3, 4), which keeps 100 health.
		assertEquals(1, board.enemyNoDamageDay);
		pause(0);
		runUntilBoard(GameBoard.STATE_ENEMY_TURN, 40);
		runUntilBoard(GameBoard.STATE_CURSOR, 3000);
		assertEquals(4, board.cells[3][5].type);
		assertEquals(100, board.cells[3][4].health);
	}

	@Test
	public void lastLevelRollsCreditsThenMenu() throws Exception {
		toMenu();
		GameScreen.hasOtherSave = true;
		// maxLevel 5 lets five RIGHT presses reach the last level, 5.
		GameScreen.maxLevel = 5;
		choose(1);
		for (int i = 0; i < 5; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(5, boardInt("level"));
		press(0);
		press(FIRE);
		for (int i = 0; boardInt("state") == GameBoard.STATE_HELP && i < 20; i++) {
			press(FIRE);
		}
		runUntilBoard(GameBoard.STATE_CURSOR, 40);
		// The player unit at (3, 1) captures the lone enemy placed at (3, 2).
		winByCapture(3, 1, 3, 2);
		press(FIRE);
		readEnding();
		// After the last level's ending come the credits instead of the pay prompt; they scroll
		// one step a frame and end in the menu with the board cleared.
		assertEquals(GameBoard.STATE_CREDITS, boardInt("state"));
		frames(50);
		assertEquals(-50, boardInt("creditsOffset"));
		runUntil(GameScreen.STATE_MENU, 400);
		assertNull(board.cells);
	}
}
