package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the GameScreen and runs its frame loop on a thread of
 * its own.
 */
public class MyMIDlet extends MIDlet {
	public static boolean started;
	/** Lets the number key 9 win a battle; it stays off. */
	public static boolean cheatsEnabled = false;
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			new Thread(screen).start();
		}
		started = true;
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}
}
