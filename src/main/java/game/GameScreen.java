/*
 * Runs the game's front end as a single state machine driven by the static field state: onFrame
 * reads the pressed-key bit mask once per tick and changes state, and paint draws whatever state
 * is current. Startup goes logo, splash and animation, then a loading tick that drops the logo
 * images, loads menu text and game images and reads the "other" and "game" save records, and then
 * the main menu. The menu leads to play (handed to GameBoard), level select, scores, help and
 * about. The SMS payment screens share one paged-text buffer in ImageTools: setText fills it,
 * paint draws it, and scrollUp, scrollDown and resetText move or clear it. A payment runs on a
 * background thread that writes state when it finishes.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas and screen state machine. onFrame advances the current state once per tick and
 * paint draws it. All layout assumes a fixed 128x128 screen with a header image on top and a
 * 16-pixel soft-key bar at the bottom.
 */
class GameScreen extends GameCanvas {
	/**
	 * Filled by splitString from a '#'-separated menu string, so that string must hold at most 14
	 * segments.
	 */
	public static String terrainTexts[] = new String[14];
	private static String helpText[][] = new String[2][];
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight, fontWidth;
	// State to return to when leaving the help menu
	public static int returnState;

	// Game states
	public static final int STATE_LOGO = 4;
	public static final int STATE_SPLASH = 7;
	public static final int STATE_SPLASH_ANIM = 10;
	public static final int STATE_MENU = 13;
	public static final int STATE_HELP_MENU = 19;
	public static final int STATE_HELP_ENTRY = 22;
	public static final int STATE_HELP_MID = 25;
	public static final int STATE_HELP_LATE = 28;
	public static final int STATE_HELP_END = 31;
	public static final int STATE_ABOUT = 34;
	public static final int STATE_EXIT = 37;
	public static final int STATE_GAME = 38;
	public static final int STATE_QUIT_CONFIRM = 39;
	public static final int STATE_HISCORE = 40;
	public static final int STATE_LEVEL_SELECT = 41;
	public static final int STATE_LOADING = 42;
	public static final int STATE_SMS_CONFIRM = 48;
	public static final int STATE_PAY_PROMPT = 49;
	public static final int STATE_PAY_PREVIEW = 50;
	public static final int STATE_SENDING = 51;
	public static final int STATE_SEND_FAIL = 52;
	public static final int STATE_SEND_FAIL_MORE = 53;
	public static int state;
	// Help topics
	public static final int HELP_TOPIC_ENTRY = 0;
	public static final int HELP_TOPIC_MID = 1;
	public static final int HELP_TOPIC_LATE = 2;
	public static final int HELP_TOPIC_END = 3;
	public static int subMenuIndex;
	private int selection, optionCount = 2;
	private int frameCounter, idleFrames, helpLinesPerPage = 5;

	private int hiscoreScrollLimit = 16;
	private int hiscoreScroll;
	/**
	 * Sorted in descending order and paired by index with rankNames; the final 0 means every
	 * non-negative total maps to a rank.
	 */
	private int[] scoreThresholds = { 4000, 3800, 3700, 3600, 3500, 3300, 3200,
			3100, 3000, 2850, 2700, 2500, 2300, 2100, 1900, 1500, 1200, 950, 0 };
	/**
	 * One rank name per threshold; both arrays hold 19 entries.
	 */
	private String[] rankNames = { "元帅", "大将", "上将", "中将", "少将", "大校",
			"上校", "中校", "少校", "大尉", "上尉", "中尉", "少尉", "士官", "军士长", "上士",
			"中士", "下士", "列兵" };
	// Logo and splash animation
	public static Resource logoRes;
	public static Image logoImages[];
	private int animFrame;
	// Payment modes
	public static final int PAY_MODE_DEFENSE = 0;
	public static final int PAY_MODE_ATTACK = 1;
	public static final int PAY_MODE_NEXT_LEVEL = 2;
	public static int payMode = PAY_MODE_NEXT_LEVEL;
	public static Resource gameRes;
	public static Image gameImages[];
	private GameBoard battle = new GameBoard();

	public static Resource menuRes;
	public static Image uiImages[];

	// UI rectangles
	private int buttonRects[][] = { { 0, 34, 39, 11 }, { 40, 34, 52, 11 },
			{ 0, 46, 39, 11 }, { 93, 34, 26, 11 }, { 40, 46, 26, 11 },
			{ 0, 58, 62, 11 }, { 67, 46, 51, 11 }, { 63, 58, 51, 11 },
			{ 0, 70, 51, 11 } };
	/**
	 * Source rectangles {x, y, width, height} in uiImages[1]: row 0 is the normal menu banner, row
	 * 1 the wider highlighted banner and row 2 the small marker. The marker is also used as the
	 * option cursor on the invincibility screen.
	 */
	private int bannerRects[][] = { { 0, 17, 95, 16 }, { 0, 0, 119, 16 },
			{ 96, 17, 8, 16 } };
	// Menu configuration
	private int menuItemCount = 5;
	public static int menuIndex;
	public static int maxLevel;
	public static int levelScores[] = new int[6];
	private int splashFrames = 30;
	public static String textStrings[];
	public static String unitTexts[] = new String[12];
	// Bottom bar state
	private int leftSlot = -1;
	/**
	 * leftSlot and rightSlot pick a row of the soft-key strip in gameImages[5]; paint sets both
	 * before each drawBottomButtons call, and -1 hides that side.
	 */
	private int rightSlot = -1;

	// Selected level on the level select screen
	private int levelIndex;

	public static boolean hasGameSave;

	private String loadingText = "载入中...";

	/**
	 * Splits on '#' into consecutive slots of out, so "a#b#c" yields "a", "b", "c" and a trailing
	 * '#' yields an empty final segment. The input must not be empty, because the first charAt
	 * would throw. out must also have room for every segment.
	 */
	private static void splitString(String input, String[] out) {
		int i = 0, j = i, c = 0;
		char d;

		do {
			d = input.charAt(i++);
			if (d == '#') {
				out[c++] = input.substring(j, i - 1);
				j = i;
			}
		} while (i != input.length());

		// Last segment
		out[c] = input.substring(j, i);
	}

	private void clearScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 128);
	}

	/**
	 * Returns the name for the first threshold the score reaches. For example, 3650 fails 4000,
	 * 3800 and 3700 and matches 3600 at index 3. Only a negative score falls through to null.
	 */
	public String getRank(int score) {
		for (int i = 0; i < scoreThresholds.length; i++) {
			if (score >= scoreThresholds[i])
				return rankNames[i];
		}
		return null;
	}

	/**
	 * loadResources must run before loadLogoImages because it creates logoRes. The font metrics
	 * are set here so they exist before loadMenuTexts divides by fontWidth.
	 */
	public GameScreen(MIDlet midlet) {
		super(midlet);
		idleFrames = 60;
		loadResources();
		loadLogoImages();
		state = STATE_LOGO;

		fontHeight = font.getHeight();
		fontWidth = font.stringWidth("我");
		System.out.println("fontW = " + fontWidth);
		System.out.println("fontH = " + fontHeight);
	}

	public void onShow() {
	}

	/**
	 * Only opens the three resource bundles; images and strings are pulled from them later by the
	 * load methods.
	 */
	public static void loadResources() {
		logoRes = new Resource("/res/logo.bar");
		menuRes = new Resource("/res/menu.bar");
		gameRes = new Resource("/res/game.bar");
	}

	public static void loadGameImages() {
		gameImages = gameRes.loadImages();
	}

	public static void loadLogoImages() {
		logoImages = logoRes.loadImages();
	}

	/**
	 * Help text is wrapped to 108 / fontWidth characters per line. With a 12-pixel-wide glyph that
	 * gives 9 characters per line.
	 */
	public static void loadMenuTexts() {
		// Get menu texts
		textStrings = menuRes.loadStrings();
		// Get UI images
		uiImages = menuRes.loadImages();
		// Load and split help text
		helpText[0] = ImageTools.splitText(textStrings[1], 108 / fontWidth);
		helpText[1] = ImageTools.splitText(textStrings[7], 108 / fontWidth);
		// Split unit texts
		splitString(textStrings[3], unitTexts);
		// Split terrain texts
		splitString(textStrings[5], terrainTexts);
		// Clear data we don't need any more
		textStrings[1] = null;
		// These source strings are needed only for the split or wrapped copies made above, so they
		// are dropped once those copies exist.
		textStrings[3] = null;
		textStrings[5] = null;
		textStrings[7] = null;
	}

	/**
	 * In next-level mode this frees the level and its buffer and goes to the main menu. In either
	 * invincibility mode it returns to the option screen, so play can resume.
	 */
	public void goToMenu() {
		if (payMode == PAY_MODE_NEXT_LEVEL) {
			battle.releaseLevel();
			battle.releaseBuffer();
			refreshMenuIndex();

			state = STATE_MENU;
		} else {
			state = STATE_SMS_CONFIRM;
		}
	}

	/**
	 * Each menu-style case sets the soft-key slots before drawing the bottom bar, because
	 * drawBottomButtons only reads those fields.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case STATE_LOGO:
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(logoImages[0], 64, 64, Graphics.HCENTER
					| Graphics.VCENTER);
			break;
		case STATE_SPLASH:
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(logoImages[1], 64, 64, Graphics.HCENTER
					| Graphics.VCENTER);
			break;
		case STATE_SPLASH_ANIM:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);

			g.drawImage(logoImages[2], 64, 64, 3);
			// The animation strip holds three frames side by side. animFrame runs 0 to 8, so
			// animFrame / 3 selects column 0, 1 or 2, each held for three ticks.
			final int[] logoSize = new int[] { logoImages[3].getWidth() / 3,
					logoImages[3].getHeight() };
			ImageTools.drawClippedImage(g, logoImages[3],
					animFrame / 3 * logoSize[0], 0, logoSize[0],
					logoSize[1], (128 - logoSize[0]) / 2,
					(128 - logoSize[1]) / 2 - 10);
			break;
		case STATE_LEVEL_SELECT:
			// STATE_PAY_PROMPT has no case here; it lasts one tick in onFrame and nothing is drawn
			// for it.
			leftSlot = 0;
			rightSlot = 2;
			drawLevelSelect(g);
			drawBottomButtons(g);
			break;
		case STATE_LOADING:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawString(loadingText,
					(128 - font.stringWidth(loadingText)) / 2,
					(128 - font.getHeight()) / 2, 0);
			break;
		case STATE_MENU:
			leftSlot = 0;
			rightSlot = 4;
			// Draw all the menu texts
			drawMenuButtons(g);
			drawBottomButtons(g);
			break;
		case STATE_HELP_MENU:
			leftSlot = 0;
			rightSlot = 2;
			drawTitleOptions(g);
			drawBottomButtons(g);
			break;
		case STATE_HELP_ENTRY:
			leftSlot = -1;
			rightSlot = 2;
			drawHelpText(g);
			drawBottomButtons(g);
			break;
		case STATE_HELP_MID:
			leftSlot = -1;
			rightSlot = 2;
			drawHelpText(g);
			drawBottomButtons(g);
			break;
		case STATE_HELP_LATE:
			leftSlot = -1;
			rightSlot = 2;
			drawHelpText(g);
			drawBottomButtons(g);
			break;
		case STATE_HELP_END:
			leftSlot = -1;
			rightSlot = 2;
			drawHelpText(g);
			drawBottomButtons(g);
			break;
		case STATE_ABOUT:
			leftSlot = -1;
			rightSlot = 2;
			drawDialogFrame(g);
			drawBottomButtons(g);
			break;
		case STATE_GAME:
			battle.paint(g);
			break;
		case STATE_QUIT_CONFIRM:
			leftSlot = 0;
			rightSlot = 1;
			drawQuitConfirm(g);
			drawBottomButtons(g);
			break;
		case STATE_HISCORE:
			leftSlot = -1;
			rightSlot = 2;
			drawScores(g);
			drawBottomButtons(g);
			break;
		case STATE_SMS_CONFIRM:
			leftSlot = 0;
			rightSlot = 2;
			drawInvincibleOptions(g);
			drawBottomButtons(g);
			break;
		case STATE_PAY_PREVIEW:
			clearScreen(g);
			g.setColor(0, 0, 0xff);

			int width = 120;
			// The text area spans from below the header to above the 16-pixel bar, less 3 pixels
			// of padding on each side. With a 40-pixel header that is 66 pixels.
			int height = 128 - uiImages[0].getHeight() - 16 - 6;
			ImageTools.drawTextPage(g, fontHeight, (128 - width) / 2,
					uiImages[0].getHeight() + 3, width, height,
					true);

			g.drawString("取消", 128 - fontWidth * 2, 128
					- (fontHeight + 3), 0);
			g.drawString("支付", 0, 128 - (fontHeight + 3), 0);
			break;
		case STATE_SENDING:
			clearScreen(g);
			g.setColor(0, 0, 0xff);
			g.drawString("发送中，请稍候！", (128 - fontWidth * 8) / 2, 64, 0);
			break;
		case STATE_SEND_FAIL:
			clearScreen(g);
			g.setColor(0, 0, 0xff);
			width = 120;
			height = 128 - uiImages[0].getHeight() - 16 - 6;
			ImageTools.drawTextPage(g, fontHeight, (128 - width) / 2,
					uiImages[0].getHeight() + 3, width, height,
					true);
			g.drawString("返回", 128 - fontWidth * 2, 128
					- (fontHeight + 3), 0);
			g.drawString("更多", 0, 128 - (fontHeight + 3), 0);
			break;
		case STATE_SEND_FAIL_MORE:
			clearScreen(g);
			g.setColor(0, 0, 0xff);
			width = 120;
			height = 128 - uiImages[0].getHeight() - 16 - 6;
			ImageTools.drawTextPage(g, fontHeight, (128 - width) / 2,
					uiImages[0].getHeight() + 3, width, height,
					true);
			g.drawString("返回", 128 - fontWidth * 2, 128
					- (fontHeight + 3), 0);
			break;
		}
	}

	/**
	 * Draws the header image and fills everything below it with one colour. Every menu screen
	 * calls this first, so no content from the previous frame shows through.
	 */
	private void drawBackground(Graphics g) {
		// Draw background;
		g.drawImage(uiImages[0], 0, 0, 0);
		g.setColor(0x3130);
		g.fillRect(0, uiImages[0].getHeight(), 128, 128 - uiImages[0].getHeight());
	}

	private void drawLevelSelect(Graphics g) {
		drawBackground(g);
		String text = "选择关卡:第 " + (levelIndex + 1) + " 关";
		// Space left for two rows separated by 5 pixels, halved so the pair sits centred between
		// the header and the bottom bar.
		int linesAbove = (128 - uiImages[0].getHeight() - 16) - font.getHeight() * 2 - 5;
		linesAbove /= 2;
		// selection 0 highlights the continue row and 1 highlights the level row. The continue
		// row's slot stays reserved even when no save exists, so the level row does not move.
		if (selection == 0) {
			g.setColor(0xff3c00);
			// The continue option is only shown when a saved game exists
			if (hasGameSave)
				g.drawString("继续游戏", (128 - font
						.stringWidth("继续游戏")) / 2, uiImages[0].getHeight() + linesAbove,
						0);
			g.setColor(0xffffff);
			g.drawString(text, (128 - font.stringWidth(text)) / 2,
					uiImages[0].getHeight() + linesAbove + 5
							+ font.getHeight(),
					0);
		} else {
			g.setColor(0xffffff);
			if (hasGameSave)
				g.drawString("继续游戏", (128 - font
						.stringWidth("继续游戏")) / 2, uiImages[0].getHeight() + linesAbove,
						0);
			g.setColor(0xff3c00);
			g.drawString(text, (128 - font.stringWidth(text)) / 2,
					uiImages[0].getHeight() + linesAbove + 5
							+ font.getHeight(),
					0);
		}
	}

	private void drawQuitConfirm(Graphics g) {
		drawBackground(g);
		String text = "是否退出游戏？";
		int linesAbove = (128 - uiImages[0].getHeight() - 16)
				- font.getHeight();
		linesAbove /= 2;
		g.setColor(0xff, 0xff, 0xff);
		g.drawString(text, (128 - font.stringWidth(text)) / 2,
				uiImages[0].getHeight() + linesAbove, 0);
	}

	private void drawScores(Graphics g) {
		drawBackground(g);
		// Two summary rows followed by one row per level; this relies on levelScores having six
		// entries.
		String lines[] = new String[8];
		int total = 0;
		for (int i = 0; i < levelScores.length; i++) {
			total += levelScores[i];
			lines[i + 2] = "第" + (i + 1) + "关最高分:" + levelScores[i];
		}
		lines[0] = "总得分:" + total;
		lines[1] = "军衔:" + getRank(total);

		// Start position
		int x = 5;
		int y = uiImages[0].getHeight() + 3;

		// The number of lines that do not fit, which scrollScores uses as the scroll limit. With a
		// 40-pixel header and 12-pixel font: 8 - 66 / 12 = 3.
		hiscoreScrollLimit = lines.length
				- (128 - uiImages[0].getHeight() - 6 - 16) / fontHeight;

		System.out.println("hiscoreCount = " + hiscoreScrollLimit);

		g.setColor(0xffffff);
		// Draws from the scroll offset until the visible row count (lines.length minus the limit)
		// is reached. For example, with limit 3 and scroll 2 it draws rows 2 to 6.
		for (int i = hiscoreScroll; i < levelScores.length + 2; i++) {
			if (i - hiscoreScroll >= lines.length - hiscoreScrollLimit)
				break;
			g.drawString(lines[i], x, y, 0);
			y += fontHeight + 1;
		}
	}

	/**
	 * Blacks out the bottom 16 pixels, then copies one barRowHeight-tall row of gameImages[5] to
	 * each corner. gameImages must already be loaded by loadGameData.
	 */
	private void drawBottomButtons(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 112, 128, 16);

		int y0 = 0, y1 = 0, x0 = 0, x1 = 128 - GameBoard.barIconWidth;

		// Draw left button
		if (leftSlot != -1) {
			ImageTools.drawClippedImage(g, gameImages[5], 0, GameBoard.barRowHeight * leftSlot,
					GameBoard.barIconWidth, GameBoard.barRowHeight, x0, 112);
		}
		// Draw right button
		if (rightSlot != -1) {
			ImageTools.drawClippedImage(g, gameImages[5], 0, GameBoard.barRowHeight * rightSlot,
					GameBoard.barIconWidth, GameBoard.barRowHeight, x1, 112);
		}
	}

	private void drawDialogFrame(Graphics g) {
		drawBackground(g);

		g.setColor(-1);
		int width = 120;
		int height = 128 - uiImages[0].getHeight() - 16 - 6;
		ImageTools.drawTextPage(g, fontHeight, (128 - width) / 2,
				uiImages[0].getHeight() + 3, width, height,
				true);
	}

	private void drawTitleOptions(Graphics g) {
		drawBackground(g);

		// Both rows share the x position centred on the width of textStrings[0].
		final int choiceX = (128 - font
				.stringWidth(textStrings[0])) / 2;
		final int linesAbove = (128 - 16 - uiImages[0].getHeight()) - font.getHeight()
				* 2 - 5;
		final int choiceY = uiImages[0].getHeight() + (linesAbove / 2);
		if (subMenuIndex == 0) {
			g.setColor(0xff3c00);
			g.drawString(textStrings[0], choiceX,
					choiceY, 0);

			g.setColor(0xffffff);
			g.drawString(textStrings[6], choiceX, choiceY + 5
					+ font.getHeight(), 0);
		} else {
			g.setColor(0xffffff);
			g.drawString(textStrings[0], choiceX,
					choiceY, 0);

			g.setColor(0xff3c00);
			g.drawString(textStrings[6], choiceX, choiceY + 5
					+ font.getHeight(), 0);
		}
	}

	private static final int HELP_TEXT_LEFT_MARGIN = 9;

	private void drawHelpText(Graphics g) {
		drawBackground(g);

		int x = HELP_TEXT_LEFT_MARGIN;
		int y = uiImages[0].getHeight() + 3;

		// Recomputed on every paint, and scrollHelp uses the latest value. With a 40-pixel header
		// and a 12-pixel font: 66 / 12 = 5 lines.
		helpLinesPerPage = (128 - uiImages[0].getHeight() - 16 - 6)
				/ fontHeight;

		System.out.println("helpSubCount = " + helpLinesPerPage);

		for (int i = 0; i < helpLinesPerPage; i++) {
			// Stops early on the last page when fewer lines remain than fit.
			if (helpScroll + i >= helpText[subMenuIndex].length)
				break;
			g.setColor(0xffffff);
			g
					.drawString(helpText[subMenuIndex][helpScroll
							+ i], x, y + i * font.getHeight(), 0);
		}
	}

	/**
	 * Menu entry i uses buttonRects[i] as its title graphic; only the first menuItemCount rows are
	 * used. Unselected rows are drawn first, then the selected row on top with the wider banner,
	 * the marker and a title shifted right.
	 */
	private void drawMenuButtons(Graphics g) {
		drawBackground(g);
		final int x0 = 0;
		int menubannerHeight = bannerRects[0][3];
		// Five 16-pixel banners take 80 pixels; the remainder is split above and below. With a
		// 40-pixel header, (112 - 40 - 80) / 2 gives -4, so the first banner starts 4 pixels up
		// into the header.
		int linesAbove = (128 - uiImages[0].getHeight() - 16) - menubannerHeight
				* menuItemCount;
		int y0 = uiImages[0].getHeight() + linesAbove / 2;
		for (int i = 0; i < menuItemCount; i++) {
			if (i != menuIndex) {
				// Draw menubanner background
				ImageTools.drawClippedImage(g, uiImages[1],
						bannerRects[0][0], bannerRects[0][1],
						bannerRects[0][2], bannerRects[0][3],
						x0, y0 + i * menubannerHeight);

				// Draw menu title
				ImageTools.drawClippedImage(
						g,
						uiImages[1],
						buttonRects[i][0],
						buttonRects[i][1],
						buttonRects[i][2],
						buttonRects[i][3],
						x0 + 2,
						y0
								+ 3
								+ i
								* menubannerHeight);
			}
		}
		// Drawn last so the 119-pixel highlight banner covers the unselected layout at that row.
		ImageTools.drawClippedImage(g, uiImages[1],
				bannerRects[1][0], bannerRects[1][1],
				bannerRects[1][2], bannerRects[1][3],
				x0, y0 + menuIndex * menubannerHeight);
		ImageTools.drawClippedImage(g, uiImages[1],
				bannerRects[2][0], bannerRects[2][1],
				bannerRects[2][2], bannerRects[2][3],
				x0 + 6, y0 + menuIndex
						* menubannerHeight);
		// Draw menu title
		ImageTools.drawClippedImage(g, uiImages[1],
				buttonRects[menuIndex][0], buttonRects[menuIndex][1],
				buttonRects[menuIndex][2], buttonRects[menuIndex][3],
				x0 + 20, y0 + 3
						+ menuIndex * menubannerHeight);
	}

	/**
	 * Shown only while payMode is PAY_MODE_DEFENSE (0) or PAY_MODE_ATTACK (1), the two values the
	 * marker position depends on.
	 */
	private void drawInvincibleOptions(Graphics g) {
		drawBackground(g);
		String option1 = "防御无敌";
		String option2 = "攻击无敌";

		int currentOptionMarkerY;
		// Row pitch is 5 pixels plus whichever is taller, the font or the 16-pixel marker, so
		// neither overlaps the next row.
		if (fontHeight > bannerRects[2][3])
			currentOptionMarkerY = 5 + fontHeight;
		else
			currentOptionMarkerY = 5 + bannerRects[2][3];
		int x = 5;
		int y = (128 - uiImages[0].getHeight() - 16)
				- currentOptionMarkerY * 2;
		// The text and marker are centred as a unit: the text starts bannerRects[2][3] + 5 pixels
		// right of x.
		x = (128 - (font.stringWidth(option1) + x + bannerRects[2][3])) / 2;
		y /= 2;

		g.setColor(255, 255, 255);
		y += uiImages[0].getHeight();

		g.drawString(option1, x + bannerRects[2][3] + 5, y, 0);
		y += currentOptionMarkerY;
		g.drawString(option2, x + bannerRects[2][3] + 5, y, 0);

		// y already points at the second row, so subtracting one pitch and adding payMode pitches
		// puts the marker on row 0 for defense and row 1 for attack.
		ImageTools.drawClippedImage(g, uiImages[1],
				bannerRects[2][0], bannerRects[2][1],
				bannerRects[2][2], bannerRects[2][3],
				x, y - currentOptionMarkerY + payMode
						* currentOptionMarkerY);
	}

	/**
	 * Created when payment is confirmed and set back to null once sendSmsPayment reports any
	 * result.
	 */
	SmsPay smsPay;

	/**
	 * Runs on the thread started from STATE_PAY_PREVIEW, so the sending screen keeps repainting
	 * meanwhile. A result of 0 is success and 1 is a user cancel; any other value leads to the
	 * failure screen.
	 */
	public void sendSmsPayment() {
		System.out.println("start send sms");
		byte result;
		// Each payMode takes its own SmsPay call and byte argument; defense goes through charge
		// and the other two modes through sendSms.
		if (payMode == PAY_MODE_ATTACK) {
			result = smsPay.sendSms((byte) 11);
		} else {
			if (payMode == PAY_MODE_DEFENSE) {
				result = smsPay.charge((byte) 11);
			} else {
				result = smsPay.sendSms((byte) 10);
			}
		}
		if (0 == result) {
			System.out.println("SMS pay SUCCESS!");
			if (payMode == PAY_MODE_ATTACK) {
				// Records the current battle day, which GameBoard reads to grant the bought effect
				// for that day.
				battle.instantKillDay = battle.day;
				state = STATE_SMS_CONFIRM;
			} else {
				if (payMode == PAY_MODE_DEFENSE) {
					battle.enemyNoDamageDay = battle.day;
					state = STATE_SMS_CONFIRM;
				} else {
					// Unlock the next level and save the progress
					try {
						// Save record layout for "other": six ints of level scores followed by
						// maxLevel. loadGameData reads it back in the same order.
						ByteArrayOutputStream bas = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bas);
						// The level is raised before writing, so the saved value already includes
						// the unlocked level.
						maxLevel += 1;
						for (int k = 0; k < levelScores.length; k++) {
							dos.writeInt(levelScores[k]);
						}
						dos.writeInt(maxLevel);
						ImageTools.saveData(bas.toByteArray(), "other");
						dos.close();
					} catch (Exception ex) {
					}
					// Play resumes whether or not the write succeeded, because any exception is
					// caught and ignored.
					battle.restartLevel();
					state = STATE_GAME;
				}
			}
			smsPay = null;
			System.out.println("SMS pay SUCCESS go back to game");
		} else if (1 == result) {
			System.out.println("send but user cancal");
			smsPay = null;
			goToMenu();
		} else {
			smsPay = null;
			// Fills the shared pager with the failure message, sized to the same text area the
			// failure screen draws.
			int width = 120;
			int height = 128 - uiImages[0].getHeight() - 16 - 6;
			String content = "发送失败，原因可能如下:用户取消操作、并非中国移动用户、电话卡已经过期、余额不足等";
			ImageTools.setText(fontWidth, fontHeight, width, height, content,
					true);
			state = STATE_SEND_FAIL;
			System.out.println("go to send fail");
		}
	}

	/**
	 * Clears the array slots rather than the array itself, so any later paint of a logo state
	 * would draw null images.
	 */
	public static void releaseLogoImages() {
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		System.gc();
	}

	public static boolean hasOtherSave;

	/**
	 * With any save present, the cursor starts on entry 1 (level select); otherwise it starts on
	 * entry 0.
	 */
	public static void refreshMenuIndex() {
		if (!hasGameSave && !hasOtherSave) {
			menuIndex = 0;
		} else {
			menuIndex = 1;
		}
	}

	/**
	 * Key checks test bits of GameCanvas.pressedKeys. Screens with two choices treat the 0x4000,
	 * 0x40000 and 0x20 bits as confirm and 0x8000 as back.
	 */
	public void onFrame() {
		switch (state) {
		case STATE_LOGO:
			frameCounter++;
			if (frameCounter >= splashFrames) {
				frameCounter = 0;
				state = STATE_SPLASH;
			}
			break;
		case STATE_SPLASH:
			frameCounter++;
			if (frameCounter >= splashFrames) {
				frameCounter = 0;
				state = STATE_SPLASH_ANIM;
			}
			break;
		case STATE_SPLASH_ANIM:
			// Advances the three-column logo animation for idleFrames ticks (60 as set in the
			// constructor) before loading.
			animFrame = (animFrame + 1) % 9;
			frameCounter++;
			if (frameCounter >= idleFrames) {
				frameCounter = 0;
				state = STATE_LOADING;
			}
			break;
		// Chooses the offer text for the current payMode, loads it into the pager and moves on
		// within the same tick.
		case STATE_PAY_PROMPT:
			String message = null;
			if (payMode == PAY_MODE_NEXT_LEVEL) {
				message = "想杀更多的鬼子吗？想指挥更精彩刺激的下一次战役吗？请发送短信，我们将带您进入下一关！一起来吧！短信资费1.5元。";
			} else if (payMode == PAY_MODE_DEFENSE) {
				message = "防御无敌：在当前的战斗回合中，当敌人在行动中攻击你时，此技能可以让你的所有兵团免受伤害，发短信即购买此技能，资费1.5元。";
			} else if (payMode == PAY_MODE_ATTACK) {
				message = "攻击无敌：在当前战斗回合中，当你在行动中使用所有未操作兵团攻击敌人时，将可以全歼敌兵团，发短信即购买此技能，资费1.5元。";
			}
			ImageTools.setText(fontWidth, fontHeight, 120,
					128 - uiImages[0].getHeight() - 16 - 6, message, true);
			state = STATE_PAY_PREVIEW;
			System.out.println("goto pre_send");
			break;
		case STATE_PAY_PREVIEW:
			// Scroll checks are separate ifs, so a scroll and a confirm in the same tick both take
			// effect.
			if ((GameCanvas.pressedKeys & 0x400) == 0x400)
				ImageTools.scrollUp();
			if ((GameCanvas.pressedKeys & 0x800) == 0x800)
				ImageTools.scrollDown();
			// resetText clears the offer before the pager is reused. state changes before the
			// thread starts, so the sending screen is current when the thread begins.
			if ((GameCanvas.pressedKeys & 0x4000) == 0x4000) {
				ImageTools.resetText();
				smsPay = new SmsPay();
				state = STATE_SENDING;
				// Send in the background so the screen keeps repainting
				new Thread() {
					public void run() {
						sendSmsPayment();
					}
				}.start();
			} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
				ImageTools.resetText();
				goToMenu();
			}
			break;
		case STATE_SEND_FAIL:
			if ((GameCanvas.pressedKeys & 0x400) == 0x400)
				ImageTools.scrollUp();
			if ((GameCanvas.pressedKeys & 0x800) == 0x800)
				ImageTools.scrollDown();
			if ((GameCanvas.pressedKeys & 0x4000) == 0x4000) {
				System.out.println("when in sendfail I key soft1");
				int width = 120;
				int height = 128 - uiImages[0].getHeight() - 16 - 6;
				ImageTools.setText(fontWidth, fontHeight, width, height,
						SmsPay.moreInfoText, true);
				state = STATE_SEND_FAIL_MORE;
			} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
				ImageTools.resetText();
				goToMenu();
			}
			break;
		case STATE_SEND_FAIL_MORE:
			if ((GameCanvas.pressedKeys & 0x400) == 0x400)
				ImageTools.scrollUp();
			if ((GameCanvas.pressedKeys & 0x800) == 0x800)
				ImageTools.scrollDown();
			if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
				ImageTools.resetText();
				goToMenu();
			}
			break;
		case STATE_MENU:
			handleMenuSelect();
			break;
		case STATE_LOADING:
			loadGameData();
			state = STATE_MENU;
			break;
		case STATE_ABOUT:
			scrollAbout();
			break;
		case STATE_HELP_MENU:
			handleSubMenu();
			break;
		case STATE_HELP_ENTRY:
			scrollHelp();
			break;
		case STATE_HELP_MID:
			scrollHelp();
			break;
		case STATE_HELP_LATE:
			scrollHelp();
			break;
		case STATE_HELP_END:
			scrollHelp();
			break;
		case STATE_GAME:
			battle.update();
			break;
		case STATE_QUIT_CONFIRM:
			handleExitKey();
			break;
		case STATE_LEVEL_SELECT:
			handleLevelSelect();
			break;
		case STATE_HISCORE:
			scrollScores();
			break;
		case STATE_SMS_CONFIRM:
			// Moving to the payment prompt keeps the selected payMode, which decides what is
			// offered and charged.
			if ((GameCanvas.pressedKeys & 0x4000) == 0x4000
					|| (GameCanvas.pressedKeys & 0x40000) == 0x40000
					|| (GameCanvas.pressedKeys & 0x20) == 0x20)
			// Confirm: go to the payment prompt
			{
				System.out
						.println("go to sms and smsIndex = "
								+ payMode);
				state = STATE_PAY_PROMPT;
			} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000)
			// Back to the game
			{
				state = STATE_GAME;
			} else if ((GameCanvas.pressedKeys & 4) == 4
					|| (GameCanvas.pressedKeys & 0x100) == 0x100
					|| (GameCanvas.pressedKeys & 0x400) == 0x400
					|| (GameCanvas.pressedKeys & 0x800) == 0x800)
			// Toggle between the two options
			{
				// The four direction-style bits all just swap between the two options.
				payMode = payMode == PAY_MODE_DEFENSE ? PAY_MODE_ATTACK
						: PAY_MODE_DEFENSE;
			}
			break;
		case STATE_EXIT:
			GameCanvas.running = false;
			break;
		}
	}

	/**
	 * selection 0 continues the saved game and 1 starts levelIndex. Without a save, up and down
	 * keep selection at 1, so continue cannot be chosen.
	 */
	private void handleLevelSelect() {
		if ((GameCanvas.pressedKeys & 0x4000) == 0x4000
				|| (GameCanvas.pressedKeys & 0x40000) == 0x40000
				|| (GameCanvas.pressedKeys & 0x20) == 0x20) {
			// Start level!
			if (selection == 0) {
				battle.loadGame();
				state = STATE_GAME;
			} else {
				battle.startLevel(levelIndex);
				state = STATE_GAME;
			}
		} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			state = STATE_MENU;
		} else if ((GameCanvas.pressedKeys & 0x400) == 0x400
				|| (GameCanvas.pressedKeys & 4) == 4) {
			if (hasGameSave) {
				// Adding optionCount before the modulo keeps the result non-negative: 0 - 1 + 2 =
				// 1.
				selection = (selection - 1 + optionCount) % optionCount;
			} else {
				selection = 1;
			}
		} else if ((GameCanvas.pressedKeys & 0x800) == 0x800
				|| (GameCanvas.pressedKeys & 0x100) == 0x100) {
			if (hasGameSave) {
				selection = (selection + 1) % optionCount;
			} else {
				selection = 1;
			}
		} else if (((GameCanvas.pressedKeys & 0x1000) == 0x1000
				|| (GameCanvas.pressedKeys & 0x10) == 0x10) && selection == 1) {
			// Level changes apply only while the level row is selected and stay within
			// 0..maxLevel.
			if (levelIndex > 0) {
				levelIndex--;
			}
		} else if (((GameCanvas.pressedKeys & 0x2000) == 0x2000
				|| (GameCanvas.pressedKeys & 0x40) == 0x40) && selection == 1) {
			if (levelIndex < maxLevel) {
				levelIndex++;
			}
		}
	}

	private void handleExitKey() {
		if ((GameCanvas.pressedKeys & 0x4000) == 0x4000
				|| (GameCanvas.pressedKeys & 0x40000) == 0x40000
				|| (GameCanvas.pressedKeys & 0x20) == 0x20) {
			GameCanvas.running = false;
		} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			state = STATE_MENU;
		}
	}

	/**
	 * hiscoreScrollLimit is computed by drawScores, so the cap here reflects the last painted
	 * layout.
	 */
	private void scrollScores() {
		if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			// Back to the main menu
			state = STATE_MENU;
		} else if ((GameCanvas.pressedKeys & 0x400) == 0x400
				|| (GameCanvas.pressedKeys & 4) == 4) {
			if (hiscoreScroll > 0)
				hiscoreScroll--;
		} else if ((GameCanvas.pressedKeys & 0x800) == 0x800
				|| (GameCanvas.pressedKeys & 0x100) == 0x100) {
			if (hiscoreScroll < hiscoreScrollLimit)
				hiscoreScroll++;
		}
	}

	/**
	 * Logo images are released before the game images load. loadMenuTexts runs after the
	 * constructor has set fontWidth.
	 */
	private void loadGameData() {
		releaseLogoImages();
		loadMenuTexts();
		loadGameImages();
		// Load saved records
		byte otherByte[] = ImageTools.loadData("other");
		byte[] bytes = ImageTools.loadData("game");
		hasGameSave = false;
		hasOtherSave = false;
		MyMIDlet.started = false;
		if (bytes != null) {
			hasGameSave = true;
		}
		if (otherByte != null) {
			hasOtherSave = true;
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(otherByte));
			try {
				// On a read failure the trace is printed and whatever values were already read
				// stay in place.
				for (int i = 0; i < levelScores.length; i++) {
					levelScores[i] = dis.readInt();
				}
				maxLevel = dis.readInt();
				System.out.println("maxLevel" + maxLevel);
				dis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (bytes != null) {
			hasGameSave = true;
		}
		refreshMenuIndex();
	}

	private void scrollAbout() {
		if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			state = STATE_MENU;
			ImageTools.resetText();
		}
		if ((GameCanvas.pressedKeys & 0x400) == 0x400)
			ImageTools.scrollUp();
		if ((GameCanvas.pressedKeys & 0x800) == 0x800)
			ImageTools.scrollDown();
	}

	/**
	 * Toggling only moves between entries 0 and 1, which index the two wrapped help texts.
	 */
	private void handleSubMenu() {
		if ((GameCanvas.pressedKeys & 0x4000) == 0x4000
				|| (GameCanvas.pressedKeys & 0x40000) == 0x40000
				|| (GameCanvas.pressedKeys & 0x20) == 0x20) {
			switch (subMenuIndex) {
			case 0:
				state = STATE_HELP_ENTRY;
				break;
			case 1:
				state = STATE_HELP_MID;
				break;
			case 2:
				state = STATE_HELP_LATE;
				break;
			case 3:
				state = STATE_HELP_END;
				break;
			}
			helpScroll = 0;
		} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			if (returnState == STATE_MENU) {
				state = STATE_MENU;
			} else {
				state = STATE_GAME;
			}
		} else if ((GameCanvas.pressedKeys & 0x400) == 0x400
				|| (GameCanvas.pressedKeys & 4) == 4
				|| (GameCanvas.pressedKeys & 0x800) == 0x800
				|| (GameCanvas.pressedKeys & 0x100) == 0x100) {
			// The same toggle serves both up and down, since there are two entries.
			subMenuIndex = subMenuIndex == 0 ? 1 : 0;
		}
	}

	private int helpScroll;

	/**
	 * Scrolling down stops once the last page is full. For example, 12 lines at 5 per page gives a
	 * maximum scroll of 7.
	 */
	private void scrollHelp() {
		if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			state = STATE_HELP_MENU;
		} else if ((GameCanvas.pressedKeys & 0x400) == 0x400
				|| (GameCanvas.pressedKeys & 4) == 4) {
			if (helpScroll > 0)
				helpScroll--;
		} else if ((GameCanvas.pressedKeys & 0x800) == 0x800
				|| (GameCanvas.pressedKeys & 0x100) == 0x100) {
			if (helpScroll + helpLinesPerPage < helpText[subMenuIndex].length)
				helpScroll++;
		}
	}

	/**
	 * Up and down wrap across all menuItemCount entries. Entry 1 is skipped in the direction of
	 * travel when nothing is saved, so going up from 2 lands on 0 and going down from 0 lands on
	 * 2.
	 */
	private void handleMenuSelect() {
		if ((GameCanvas.pressedKeys & 0x400) == 0x400
				|| (GameCanvas.pressedKeys & 4) == 4) {
			// Adding menuItemCount keeps the index non-negative, so going up from 0 wraps to 4.
			menuIndex = (menuIndex - 1 + menuItemCount) % menuItemCount;
			// Skip the level select entry when nothing has been saved
			if (menuIndex == 1 && !hasOtherSave && !hasGameSave)
				menuIndex = 0;
		} else if ((GameCanvas.pressedKeys & 0x800) == 0x800
				|| (GameCanvas.pressedKeys & 0x100) == 0x100) {
			// Going down from the last entry wraps to 0.
			menuIndex = (menuIndex + 1) % menuItemCount;
			if (menuIndex == 1 && !hasOtherSave && !hasGameSave)
				menuIndex = 2;
		} else if ((GameCanvas.pressedKeys & 0x8000) == 0x8000) {
			state = STATE_QUIT_CONFIRM;
		} else if ((GameCanvas.pressedKeys & 0x40000) == 0x40000
				|| (GameCanvas.pressedKeys & 0x4000) == 0x4000
				|| (GameCanvas.pressedKeys & 0x20) == 0x20) {
			switch (menuIndex) {
			case 0:
				battle.startLevel(0);
				state = STATE_GAME;
				break;
			case 1:
				state = STATE_LEVEL_SELECT;
				levelIndex = 0;
				if (!hasGameSave) {
					selection = 1;
				} else {
					selection = 0;
				}
				break;
			case 2:
				state = STATE_HISCORE;
				break;
			case 3:
				state = STATE_HELP_MENU;
				subMenuIndex = 0;
				returnState = STATE_MENU;
				break;
			case 4:
				state = STATE_ABOUT;
				int width = 120;
				int height = 128 - uiImages[0].getHeight() - 16 - 6;
				// The about screen reuses the paged-text buffer; scrollAbout clears it with
				// resetText when leaving.
				ImageTools.setText(fontWidth, fontHeight, width, height,
						textStrings[8], true);
				break;
			}
		}
	}
}
