package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * <b>Description: </b>The GameCanvas class manages application
 * frame rate, as well as input.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{

    MIDlet midlet;
    /** Bit mask of the keys currently down */
    private int keyState;
    /** The last key pressed */
    private int lastKey;
    /** Number of frames before the first key repeat */
    private int repeatDelay = 6;
    /** Rate (in frames) of key repeat messages */
    private int repeatRate = 2;
    /** Number of frames since last key press */
    private int repeatCount;
    /** TRUE until the held key has repeated for the first time */
    private boolean firstRepeat;
    /** Number of frames passed */
    public static int frameCount;
    /** Frame delay */
    public static int frameDelay = 70;
    /** Keys that are briefly pressed/released (cleared after one frame) */
    public static int pressedKeys, releasedKeys;
    /** Keys that are "held" (buffered after one frame) */
    public static int heldKeys;
    /** Defines for easy access */
    public static final int KEY_DOWN = 0x800;
    /**
     * Each key owns one bit, so several keys can be down at once in keyState. keyPressed and
     * keyReleased repeat these values as literals, so change them together.
     */
    public static final int KEY_RIGHT = 0x2000;
    public static final int KEY_UP = 0x400;
    public static final int KEY_LEFT = 0x1000;
    public static final int KEY_FIRE = 0x40000;
    public static final int KEY_SOFT_RIGHT = 0x8000;
    public static final int KEY_SOFT_LEFT = 0x4000;
    public static final int KEY_SOFT_MID = 0x80;
    public static final int KEY_NUM0 = 0x1;
    public static final int KEY_STAR = 0x10000;
    public static final int KEY_NUM1 = 0x2;
    public static final int KEY_NUM2 = 0x4;
    public static final int KEY_NUM3 = 0x8;
    public static final int KEY_NUM4 = 0x10;
    public static final int KEY_NUM5 = 0x20;
    public static final int KEY_NUM6 = 0x40;
    public static final int KEY_NUM7 = 0x80;
    public static final int KEY_NUM8 = 0x100;
    public static final int KEY_NUM9 = 0x200;
    /** The time between frames */
    public static long frameTime;
    public static final boolean DEBUG =
            false;
    /** Screen height */
    public static final int SCREEN_HEIGHT = 160;
    public static final Font font =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int KEY_POUND = 0x20000;
    /** TRUE when the application is running, FALSE otherwise */
    public static boolean running = true;
    public static final int MAX_FRAME_VALUE = 25 * 628;
    public static final int NO_KEY = -1;

    /**
     * Main game canvas constructor.
     *
     * @param m
     */
    protected GameCanvas(MIDlet m)
    {
        midlet = m;
        // Full-screen mode lets the canvas cover the whole display.
        this.setFullScreenMode(true);
    }

    private void updateKeys()
    {
        int keys = keyState;
        // pressedKeys holds the bits that went down since the last frame, and releasedKeys those
        // that went up. If UP was held last frame and UP and FIRE are down now, pressed is FIRE
        // and released is none.
        pressedKeys = keys & ~heldKeys;
        releasedKeys = ~keys & heldKeys;
        heldKeys = keys;

       if (lastKey != NO_KEY)
        {
	    // only direction keys repeat while held
	    if ((lastKey & (KEY_UP | KEY_DOWN |
			    KEY_LEFT | KEY_RIGHT |
			    KEY_NUM2 | KEY_NUM4 |
			    KEY_NUM6 | KEY_NUM8)) == lastKey) {
		    // This is reached only when every bit of lastKey is a direction key or 2, 4, 6 or 8.
		    repeatCount++;

		    if (firstRepeat) 
		    {
			    // The first repeat comes repeatDelay frames after the press, and later ones every
			    // repeatRate frames. With 6, 2 and 70 ms frames, that is about 420 ms, then every
			    // 140 ms.
			    if (repeatCount >= repeatDelay) 
			    {
				    repeatCount = 0;
				    // A repeat shows up as a fresh press for one frame.
				    pressedKeys |= lastKey;
				    firstRepeat = false;
			    }
		    } 
		    else 
		    {
			    if (repeatCount >= repeatRate) 
			    {
				    repeatCount = 0;
				    pressedKeys |= lastKey;
			    }
		    }
	    }
	}
    }

    /**
     * Notification that the canvas is being hidden.
     */
    protected void onHide()
    {
    }

    /**
     * Hidden for the canvas abstract class public void hideNotify().
     */
    protected final void hideNotify()
    {
        onHide();
        // Clearing all key state means keys held when the canvas was hidden do not stay down or
        // repeat after it returns.
        heldKeys = pressedKeys = releasedKeys = keyState = 0;
        lastKey = NO_KEY;
    }

    /**
     * Internal for the canvas abstract class public void keyPressed(int n).
     */
    protected final void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM0:
                keyState |= 0x1;
                lastKey = KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
                keyState |= 0x2;
                lastKey = KEY_NUM1;
                break;
            case Canvas.KEY_NUM2:
                keyState |= 0x4;
                lastKey = KEY_NUM2;
                break;
            case Canvas.KEY_NUM3:
                keyState |= 0x8;
                lastKey = KEY_NUM3;
                break;
            case Canvas.KEY_NUM4:
                keyState |= 0x10;
                lastKey = KEY_NUM4;
                break;
            case Canvas.KEY_NUM5:
                keyState |= 0x20;
                lastKey = KEY_NUM5;
                break;
            case Canvas.KEY_NUM6:
                keyState |= 0x40;
                lastKey = KEY_NUM6;
                break;
            case Canvas.KEY_NUM7:
                keyState |= 0x80;
                lastKey = KEY_NUM7;
                break;
            case Canvas.KEY_NUM8:
                keyState |= 0x100;
                lastKey = KEY_NUM8;
                break;
            case Canvas.KEY_NUM9:
                keyState |= 0x200;
                lastKey = KEY_NUM9;
                break;
            case -7:
            {
                keyState |= 0x8000;
                lastKey = KEY_SOFT_RIGHT;
                break;
            }
            case -6:
            {
                keyState |= 0x4000;
                lastKey = KEY_SOFT_LEFT;

                break;
            }
            // These codes are consumed here so they never reach getGameAction.
            case -22:
                break;
            case -21:
                break;
            case 21:
                break;
            case 22:
                break;
            default:
                switch (getGameAction(keyCode))
                {
                    case UP:
                    {
                        keyState |= 0x400;

                        lastKey = KEY_UP;
                        break;
                    }
                    case LEFT:
                    {
                        keyState |= 0x1000;
                        lastKey = KEY_LEFT;
                        break;
                    }
                    case DOWN:
                    {
                        keyState |= 0x800;
                        lastKey = KEY_DOWN;
                        break;
                    }
                    case RIGHT:
                    {
                        keyState |= 0x2000;
                        lastKey = KEY_RIGHT;
                        break;
                    }
                    case FIRE:
                    {
                        keyState |= 0x40000;
                        lastKey = KEY_FIRE;
                        break;
                    }
                }
        }

        // Any press, even of an ignored key, restarts the repeat countdown with the longer first
        // delay.
        repeatCount = 0;
        firstRepeat = true;
    }

    /**
     * Internal for the canvas abstract class public void keyReleased(int n).
     */
    protected final void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM0:
                keyState &= ~0x1;
                break;
            case Canvas.KEY_NUM1:
                keyState &= ~0x2;
                break;
            case Canvas.KEY_NUM2:
                keyState &= ~0x4;
                break;
            case Canvas.KEY_NUM3:
                keyState &= ~0x8;
                break;
            case Canvas.KEY_NUM4:
                keyState &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
                keyState &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
                keyState &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                keyState &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
                keyState &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
                keyState &= ~0x200;
                break;
            case -6:
                keyState &= ~0x4000;
                break;
            case -7:
                keyState &= ~0x8000;
                break;
            case -22:
                break;
            case -21:
                break;
            case 21:
                break;
            case 22:
                break;
            default:
                switch (getGameAction(keyCode))
                {
                    case UP:
                    {
                        keyState &= ~0x400;
                        break;
                    }
                    case LEFT:
                    {
                        // Each release clears the same bit that the press set for that game
                        // action.
                        keyState &= ~0x1000;
                        break;
                    }
                    case DOWN:
                    {
                        keyState &= ~0x800;
                        break;
                    }
                    case RIGHT:
                    {
                        keyState &= ~0x2000;
                        break;
                    }
                    case FIRE:
                    {
                        keyState &= ~0x40000;
                        break;
                    }
                }
        }
        
        // Any release ends key repeat, even while another key is still held.
        lastKey = NO_KEY;
    }

    /**
     * Internal for runnable's abstract class public void run().
     */
    public final void run()
    {
        // main game loop
        while (running == true)
        {
            long currentTime = System.currentTimeMillis();
            // draw frame if the canvas is visible
            if (isShown())
            {
                // update and paint the frame
                updateKeys();
                // Keys are updated before onFrame, so it sees this frame's pressed and released
                // bits.
                onFrame();
                this.repaint();
                // serviceRepaints waits for the paint to finish, so the drawing is counted in
                // frameTime.
                this.serviceRepaints();
                frameCount++;
            }

            // record frame time
            frameTime = System.currentTimeMillis() - currentTime;

            // sleep if needed
            try
            {
                // Sleeps only for what is left of frameDelay. A frame that ran longer gets no
                // sleep.
                if (frameTime - frameDelay < 0)
                {
                    Thread.sleep(frameDelay - frameTime);
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }
        // Reached once running is false, and it ends the MIDlet.
        midlet.notifyDestroyed();
    }

    /**
     * Notification that the canvas is being shown.
     */
    protected void onShow()
    {
    }

    /**
     * Hidden for the canvas abstract class public void showNotify().
     */
    protected final void showNotify()
    {
        onShow();
    }

    /**
     * Notification that a frame has started.
     */
    protected void onFrame()
    {
    }
}
