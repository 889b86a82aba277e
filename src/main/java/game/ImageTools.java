package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * <b>Title: </b>ImageTools<br>
 * <b>Description: </b>Custom static methods used to manipulate image data
 * stored as integer arrays. Added functionality for interfacing with the
 * RecordStore class and splitting strings into arrays based on a fixed
 * number of characters.<br>
 */
public final class ImageTools
{
    /** Gradient directions */
    public static final int GRADIENT_UP = 0;
    public static final int GRADIENT_DOWN = 1;
    public static final int GRADIENT_LEFT = 2;
    public static final int GRADIENT_RIGHT = 3;
    /** Image transforms */
    public static final int TRANS_NONE = 0;
    /**
     * These values match the transform constants of javax.microedition.lcdui.game.Sprite, so they
     * can be passed straight to Graphics.drawRegion.
     */
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_MIRROR_ROT270 = 4;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR_ROT90 = 7;

    /** Mask image used for blended blackouts */
    private static Image maskImage;
    
    /**
     * Seeded from the clock, so random sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /** Index used for scrolling between text pages */
    private static int scrollIndex = 0, lineCount = 0, visibleLines = 0;
    /**
     * Each entry is the power of two of the matching kernelWeight entry (1 << 2 == 4), so blur
     * multiplies by shifting. Change both arrays together.
     */
    private static final int[] kernelShift =
    {
        0, 1, 0,
        1, 2, 1,
        0, 1, 0,
    };
    private static final int[] kernelWeight =
    {
        1, 2, 1,
        2, 4, 2,
        1, 2, 1,
    };
    /** Array used to hold lines for text pages */
    private static String[] lines = null;
    
    // make constructor private to prevent acciddental allocation
    private ImageTools()
    {
    }

    /**
     * Converts a full color image to grayscale.
     *
     * @param pixels Pixel array containing full color RGB data
     */
    public static void grayscale(int[] pixels)
    {
        int avg;

        // Image arrays keep the width at index 0 and the height at index 1, with row-major pixels
        // from index 2. The loop starts at 2 so the header is never recolored.
        for (int i = 2; i < pixels.length; i++)
        {
            // weighted luminance of the red, green and blue channels
            avg = ((pixels[i] >> 16 & 0xff) * 21 + (pixels[i] >> 8 & 0xff) * 70 + (pixels[i] & 0xff) * 9) / 100;
            // The alpha byte is kept, and red, green and blue all get the same value. The weights
            // sum to 100, so white stays white: (255*21 + 255*70 + 255*9) / 100 = 255.
            pixels[i] = (pixels[i] & ~0xffffff) + (avg << 16) + (avg << 8) + avg;
        }
    }

    /**
     * Converts a full color pixel value to a gray color pixel value.
     *
     * @param argbColor Pixel to convert
     * @return Converted pixel
     */
    public static int toGray(int argbColor)
    {
        int avg;

        // Uses the same weighting as grayscale. Pure red 0xFFFF0000 gives 255*21/100 = 53, which
        // is 0xFF353535.
        avg = ((argbColor >> 16 & 0xff) * 21 + (argbColor >> 8 & 0xff) * 70 + (argbColor & 0xff) * 9) / 100;
        return (argbColor & ~0xffffff) + (avg << 16) + (avg << 8) + avg;
    }

    /**
     * Inverts an array of pixels.
     *
     * @param pixels Pixels to be inverted
     */
    public static void invert(int[] pixels)
    {
        int R, G, B;

        // Starts at 2 to skip the width and height header.
        for (int i = 2; i < pixels.length; i++)
        {
            R = 255 - (pixels[i] >> 16 & 0xff);
            G = 255 - (pixels[i] >> 8 & 0xff);
            B = 255 - (pixels[i] & 0xff);
            // Alpha is kept, so 0x80102030 becomes 0x80EFDFCF.
            pixels[i] = (pixels[i] & ~0xffffff) + (R << 16) + (G << 8) + B;
        }
    }

    /**
     * Inverts a pixel value.
     *
     * @param argb Pixel to invert
     * @return Inverted pixel
     */
    public static int invertPixel(int argb)
    {
        return (argb & ~0xffffff) + ((255 - (argb >> 16 & 0xff)) << 16) + ((255 - (argb >> 8 & 0xff)) << 8) +
                (255 - (argb & 0xff));
    }

    /**
     * Blends full color pixels based on a 0-255 transparency factor.
     *
     * @param topPixel Top pixel
     * @param bottomPixel Bottom pixel
     * @param alpha Transparency of top pixel
     * @return Resulting blend pixel
     */
    public static int blendPixels(int topPixel, int bottomPixel, int alpha)
    {
        // An alpha of 255 returns the top color and 0 returns the bottom one. A top red of 200
        // over a bottom red of 100 at alpha 128 gives (128*200 + 127*100) / 255 = 150. The alpha
        // byte of the result is always 0.
        return ((alpha * (topPixel >> 16 & 0xff) + (255 - alpha) * (bottomPixel >> 16 & 0xff)) / 255 << 16) |
                ((alpha * (topPixel >> 8 & 0xff) + (255 - alpha) * (bottomPixel >> 8 & 0xff)) / 255 << 8) |
                ((alpha * (topPixel & 0xff) + (255 - alpha) * (bottomPixel & 0xff)) / 255);
    }

    /**
     * Blurs a given image using a 3x3 average matrix.
     *
     * @param pixels Image to blur
     */
    public static void blur(int[] pixels)
    {
        // Results go to a separate array so every neighbour is read unblurred. Blurring in place
        // would feed already blurred pixels into later ones.
        int[] newPixels = new int[pixels.length - 2];
        int w = pixels[0];
        int h = pixels[1];
        int[] temp = new int[9];
        boolean[] shouldBlur = new boolean[9];
        int totalWeight = 0, R = 0, G = 0, B = 0;

        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++)
            {
                // Neighbours outside the image are skipped and their weight is left out of
                // totalWeight, so edge pixels average only real pixels. An interior pixel divides
                // by 16 and a corner pixel by 4 + 2 + 2 + 1 = 9.
                if (x - 1 >= 0 && y - 1 >= 0)
                {
                    temp[0] = pixels[2 + (x - 1) + (y - 1) * w];
                    shouldBlur[0] = true;
                    totalWeight += kernelWeight[0];
                }
                if (y - 1 >= 0)
                {
                    temp[1] = pixels[2 + x + (y - 1) * w];
                    shouldBlur[1] = true;
                    totalWeight += kernelWeight[1];
                }
                if (x + 1 < w && y - 1 >= 0)
                {
                    temp[2] = pixels[2 + (x + 1) + (y - 1) * w];
                    shouldBlur[2] = true;
                    totalWeight += kernelWeight[2];
                }
                if (x - 1 >= 0)
                {
                    temp[3] = pixels[2 + (x - 1) + y * w];
                    shouldBlur[3] = true;
                    totalWeight += kernelWeight[3];
                }

                // center pixel
                temp[4] = pixels[2 + x + y * w];
                shouldBlur[4] = true;
                totalWeight += kernelWeight[4];

                if (x + 1 < w)
                {
                    temp[5] = pixels[2 + (x + 1) + y * w];
                    shouldBlur[5] = true;
                    totalWeight += kernelWeight[5];
                }
                if (x - 1 >= 0 && y + 1 < h)
                {
                    temp[6] = pixels[2 + (x - 1) + (y + 1) * w];
                    shouldBlur[6] = true;
                    totalWeight += kernelWeight[6];
                }
                if (y + 1 < h)
                {
                    temp[7] = pixels[2 + x + (y + 1) * w];
                    shouldBlur[7] = true;
                    totalWeight += kernelWeight[7];
                }
                if (x + 1 < w && y + 1 < h)
                {
                    temp[8] = pixels[2 + (x + 1) + (y + 1) * w];
                    shouldBlur[8] = true;
                    totalWeight += kernelWeight[8];
                }

                for (int i = 0; i < 9; i++)
                {
                    if (shouldBlur[i])
                    {
                        R += (temp[i] >> 16 & 0xff) << kernelShift[i];
                        G += (temp[i] >> 8 & 0xff) << kernelShift[i];
                        B += (temp[i] & 0xff) << kernelShift[i];
                        // Clearing the flag here means the next pixel starts with no neighbours
                        // marked.
                        shouldBlur[i] = false;
                    }
                }

                R = R / totalWeight;
                if (R > 255) R = 255;
                G = G / totalWeight;
                if (G > 255) G = 255;
                B = B / totalWeight;
                if (B > 255) B = 255;
                // Alpha is taken unchanged from the center pixel.
                newPixels[x + y * w] = (temp[4] & ~0xffffff) | (R << 16) | (G << 8) | B;
                // The accumulators must be zero before the next pixel starts.
                totalWeight = R = G = B = 0;
            }
        }
        // The copy starts at index 2, so the width and height header stays as it was.
        System.arraycopy(newPixels, 0, pixels, 2, newPixels.length);
    }
    
    /**
     * Splits a given character array into smaller pieces,
     * based on a mandatory character (useful for generating
     * multi-lined strings). This method always returns a
     * String array with length greater than zero.
     *
     * @param toSplit String to split
     * @param splitInterval Number of characters per array element
     * @return Split string (multi-lined)
     */
    public static String[] splitText(String toSplit, int splitInterval)
    {
        Vector sa = new Vector();
        StringBuffer strBuf = new StringBuffer();
        int lastSplit = 0;
        char currentChar;
        int i = 0;
        String[] lines;

        for (;;)
        {
            // toSplit must hold at least one character, because charAt(0) is read before the
            // length check. splitInterval must be at least 1, or no character is consumed and the
            // loop never reaches the end.
            currentChar = toSplit.charAt(i);
            // A line ends after splitInterval characters or at a '#'. The '#' is consumed and not
            // copied, while a character that hits the length limit is kept for the next line. For
            // example, "ab#cdef" with an interval of 3 gives "ab", "cde", "f".
            if (i - lastSplit >= splitInterval || currentChar == '#')
            {
                sa.addElement(strBuf.toString());
                if (currentChar == '#') i++;
                lastSplit = i;
                strBuf.delete(0, strBuf.length());
            }
            else
            {
                strBuf.append(currentChar);
                i++;
            }
            if (i >= toSplit.length()) break;
        }

        // A '#' at the very end already added its line inside the loop and left strBuf empty, so
        // no trailing empty line is added.
        if (strBuf.length() != 0) sa.addElement(strBuf.toString());
        lines = new String[sa.size()];
        for (int j = 0; j < lines.length; j++)
        {
            lines[j] = (String)sa.elementAt(j);
        }

        sa.removeAllElements();
        sa = null;
        strBuf = null;

        return lines;
    }

    /**
     * Writes digits of a given number in an array.<br>
     * <b>Large numbers will overwrite array elements!</b>
     *
     * @param value The number to write
     * @param digits Array receiving the digits
     * @return Index pointing to the element containing the left-most digit
     */
    public static int writeDigits(int value, int[] digits)
    {
        // digits must have at least one element. Digits are written right-aligned, with the least
        // significant one last.
        int index = digits.length - 1;

        while (true)
        {
            digits[index] = value % 10;
            value = value / 10;
            // The loop stops when the value is used up or the array is full, and higher digits are
            // dropped. 1234 in three slots leaves {2,3,4} and returns 0, while 0 writes 0 at index
            // 2 and returns 2. The value should be non-negative, since Java's % keeps the sign.
            if (value == 0 || index == 0) break;
            index--;
        }

        return index;
    }

    /**
     * Creates a gradient image using an alpha mask.
     *
     * @param width
     * @param height
     * @param ARGB
     * @param direction &3 - 0 = up; 1 = down; 2 = left; 3 = right
     * @return Integer array representation of gradient
     */
    public static int[] createGradient(int width, int height, int ARGB, int direction)
    {
        // The two extra slots hold the width and height header.
        int[] result = new int[width * height + 2];
        result[0] = width;
        result[1] = height;
        int alpha;

        // VERTICAL GRADIENT
        if (direction == 0)
        {
            for (int i = 2; i < result.length; i++)
            {
                // (i - 2) / width is the row. The height must be at least 2 to avoid dividing by
                // zero. The top row is opaque, and with a height of 5, row 2 gets 255 - 255*2/4 =
                // 128.
                alpha = 255 - 255 * ((i - 2) / width) / (height - 1);
                alpha <<= 24;
                // The color's own alpha bits are ORed with the ramp, so pass ARGB with a zero
                // alpha byte to get the plain ramp.
                result[i] = ARGB | alpha;
            }
        }
        else if (direction == 1)
        {
            for (int i = 2; i < result.length; i++)
            {
                alpha = 255 * ((i - 2) / width) / (height - 1);
                alpha <<= 24;
                result[i] = ARGB | alpha;
            }
        }// HORIZONTAL GRADIENT
        else if (direction == 2)
        {
            for (int i = 2; i < result.length; i++)
            {
                // (i - 2) % width is the column, and the width must be at least 2. The left column
                // is opaque and the right column fully transparent.
                alpha = 255 - (255 * ((i - 2) % width)) / (width - 1);
                alpha <<= 24;
                result[i] = ARGB | alpha;
            }
        }
        else if (direction == 3)
        {
            for (int i = 2; i < result.length; i++)
            {
                alpha = (255 * ((i - 2) % width)) / (width - 1);
                alpha <<= 24;
                result[i] = ARGB | alpha;
            }
        }
        // Any other direction leaves every pixel 0.
        return result;
    }

    /**
     * Draws a string with an outline.
     *
     * @param g
     * @param str String to draw
     * @param x
     * @param y
     * @param outlineARGB Outline color
     * @param drawARGB Interior color
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int outlineARGB, int drawARGB)
    {
        // setColor uses only the low 24 bits, so the alpha byte of both colors has no effect. The
        // outline is drawn at all eight one-pixel offsets before the interior goes on top.
        g.setColor(outlineARGB);
        g.drawString(str, x - 1, y, 0);
        g.drawString(str, x - 1, y + 1, 0);
        g.drawString(str, x, y + 1, 0);
        g.drawString(str, x + 1, y + 1, 0);
        g.drawString(str, x + 1, y, 0);
        g.drawString(str, x + 1, y - 1, 0);
        g.drawString(str, x, y - 1, 0);
        g.drawString(str, x - 1, y - 1, 0);
        g.setColor(drawARGB);
        g.drawString(str, x, y, 0);
    }

    /**
     * Draws an image (replacement for <tt>g.drawImage()</tt>).
     *
     * @param g
     * @param img Image to draw
     * @param x Left x-coordinate
     * @param y Top y-coordinate
     * @param transform Transformation
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform)
    {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    /**
     * Draws a region of an image.
     *
     * @param g
     * @param img Image to draw
     * @param srcLeft Left-most x-coordinate of the image region
     * @param srcTop Top-most y-coordinate of the image region
     * @param srcWidth Width of the image region
     * @param srcHeight Height of the image region
     * @param transform Transformation
     * @param left Left x-coordinate to draw at
     * @param top Top y-coordinate to draw at
     */
    public static void drawImageRegion(Graphics g, Image img, int srcLeft, int srcTop, int srcWidth, int srcHeight,
            int transform, int left, int top)
    {
        // Arguments follow the Graphics.drawRegion order, where transform comes before the
        // destination point.
        g.drawRegion(img, srcLeft, srcTop, srcWidth, srcHeight, transform, left, top, 0);
    }

    /**
     * Draws a clipped image.
     *
     * @param g
     * @param img Image to clip and draw
     * @param srcLeft Src x-coordinate
     * @param srcTop Src y-coordinate
     * @param width Image width
     * @param height Image height
     * @param left Left x-coordinate to draw at
     * @param top Top y-coordinate to draw at
     */
    public static final void drawClippedImage(Graphics g, Image img, int srcLeft, int srcTop,
            int width, int height, int left, int top)
    {
        // The clip limits drawing to the destination rectangle. The image is shifted so the source
        // point (srcLeft, srcTop) lands at (left, top).
        g.setClip(left, top, width, height);
        g.clipRect(left, top, width, height);
        g.drawImage(img, left - srcLeft,
                top - srcTop, 0);
        // This resets the clip to a fixed 128 by 160 screen. A clip set by the caller is not
        // restored.
        g.setClip(0, 0, 128, 160);
        g.clipRect(0, 0, 128, 160);
    }

    /**
     * Draws an integer array representation of an image
     * to the screen.
     *
     * @param g
     * @param pixels Image to draw to the screen
     * @param left Left-most drawing location coordinate
     * @param top Top-most drawing location coordinate
     * @param hasAlpha Enable or disable alpha support
     */
    public static void drawPixels(Graphics g, int[] pixels, int left, int top,
            boolean hasAlpha)
    {
        // Offset 2 skips the header, and the scan length equals the width.
        g.drawRGB(pixels, 2, pixels[0], left, top, pixels[0], pixels[1], hasAlpha);
    }

    /**
     * Fills a given area on the screen with a mask.
     *
     * @param g
     * @param left Left-most coordinate of the area
     * @param top Top-most coordinate of the area
     * @param w Area width
     * @param h Area height
     * @param alp Not used
     */
    public static void fillWithMask(Graphics g, int left, int top, int w, int h, int alp)
    {
        // mask image is only loaded with the first call
        if (maskImage == null)
        {
            try
            {
                // If loading fails, maskImage stays null, so loading is tried again on the next
                // call.
                maskImage = Image.createImage("/res/mask.png");
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }

        // The clip trims the last row and column of tiles to the area.
        g.setClip(left, top, w, h);

        // Tiles are placed every 50 pixels from the top-left corner of the area.
        for (int i = left; i < left + w; i += 50)
        {
            for (int j = top; j < top + h; j += 50)
            {
                g.drawImage(maskImage, i, j, 0);
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Resets the text to be displayed.
     */
    public static void resetText()
    {
        lines = null;
        scrollIndex = 0;
    }

    /**
     * Draws text to the screen.
     *
     * @param g
     * @param fontSize
     * @param x Upper left-hand x coordinate
     * @param y Upper left-hand y coordinate
     * @param width
     * @param height
     * @param drawArrows
     */
    public static void drawTextPage(Graphics g, int fontSize, int x, int y, int width,
            int height, boolean drawArrows)
    {
        // draw the lines of text
        for (int i = 0; i < visibleLines; i++)
        {
            // Stops at the last line when the page is not full.
            if (scrollIndex + i == lineCount)
            {
                break;
            }
            // The line pitch is fontSize + 1, which matches charHeight + 1 in setText.
            g.drawString(lines[scrollIndex + i], x, y + i * (fontSize + 1), 0);
        }

        if (drawArrows)
        {
            // No arrows are drawn when all the text fits on one page.
            if (lineCount <= visibleLines)
            {
                return;
            }
            else if (scrollIndex == 0)
            {
                // tip down
                g.fillTriangle(x + width / 2 - 5, y + height - 5, x + width / 2,
                        y + height, x + width / 2 + 5, y + height - 5);
            }
            else if (scrollIndex + visibleLines == lineCount)
            {
                // tip up
                g.fillTriangle(x + width / 2 - 5, y + height, x + width / 2,
                        y + height - 5, x + width / 2 + 5, y + height);
            }
            else
            {
                // tip down
                g.fillTriangle(x + width / 2, y + height - 5, x + width / 2 + 5,
                        y + height, x + width / 2 + 10, y + height - 5);
                // tip up
                g.fillTriangle(x + width / 2 - 10, y + height, x + width / 2 - 5,
                        y + height - 5, x + width / 2, y + height);
            }
        }
    }

    /**
     * Sets new text to draw.<br>
     *
     * <b>You must have the addBorder argument the same as the drawArrows
     * argument when drawTextPage() is called with the current text</b>
     *
     * @param charWidth Width of a single character
     * @param charHeight Height of a single character
     * @param regionWidth Width of the text region
     * @param regionHeight Height of the text region
     * @param str String to draw to the screen
     * @param addBorder True if you want a border under the text to
     * indicate there is more text to read
     */
    public static void setText(int charWidth, int charHeight, int regionWidth,
            int regionHeight, String str, boolean addBorder)
    {
        // determine how much text we can display
        if (charWidth != 0 && charHeight != 0)
        {
            // Zero sizes, or a region smaller than one character, leave the previous text and
            // counters unchanged.
            if (regionWidth / charWidth >= 1 && regionHeight / charHeight >= 1)
            {
                // determine how many lines there are
                lines = null;
                // This is the line width in characters, always at least 1 here, as splitText
                // requires.
                lines = ImageTools.splitText(str, regionWidth / charWidth);
                lineCount = lines.length;

                if (addBorder) regionHeight -= 6;
                // A 120 by 60 region with 6 by 11 characters and a border gives 20 characters per
                // line and (60 - 6) / 12 = 4 visible lines. The 6 reserved pixels hold the 5-pixel
                // arrows.
                visibleLines = regionHeight / (charHeight + 1);
                scrollIndex = 0;
            }
        }
    }

    /**
     * Generates a random boolean value.
     *
     * @return Value representing TRUE or FALSE
     */
    public static boolean randomBool()
    {
        return ImageTools.randomInt(2) == 1;
    }

    /**
     * Generates a random integer value between 0 and <b>upperBound</b>.
     *
     * @param upperBound Upper bound of the integer to generate
     * @return Generated value
     */
    public static int randomInt(int upperBound)
    {
        // upperBound must be positive, since 0 throws ArithmeticException. The result never
        // reaches upperBound.
        return Math.abs(random.nextInt()) % upperBound;
    }

    /**
     * Generates a subimage of an integer array representation of an image.
     *
     * @param image Reference image
     * @param srcLeft Left x-coordinate of the subimage
     * @param srcTop Top y-coordinate of the subimage
     * @param width width of the subimage
     * @param height Height of the subimage
     * @return Subimage as an integer array
     */
    public static int[] subImage(int[] image, int srcLeft, int srcTop, int width, int height)
    {
        int[] result = new int[width * height + 2];
        int index;

        result[0] = width;
        result[1] = height;

        index = 2;
        for (int h = srcTop; h < srcTop + height; h++)
        {
            for (int w = srcLeft; w < srcLeft + width; w++)
            {
                // The region must lie inside the source image. Rows are stepped by the source
                // width stored in image[0].
                result[index++] = image[2 + h * image[0] + w];
            }
        }

        return result;
    }

    /**
     * Converts an image into an integer array representation.
     *
     * @param image Image to transform
     * @return Transformed pixels.
     */
    public static int[] toIntArray(Image image)
    {
        int[] pixels;
        int width = image.getWidth();
        int height = image.getHeight();

        pixels = new int[width * height + 2];
        // getRGB fills from index 2 with a scan length of width. The header goes into the two
        // slots it leaves untouched.
        image.getRGB(pixels, 2, width, 0, 0, width, height);
        pixels[0] = width;
        pixels[1] = height;

        return pixels;
    }

    /**
     * Checks if saved data exists in the main record store.
     *
     * @return TRUE if data exists, FALSE otherwise
     */
    public static boolean hasSavedData()
    {
        boolean result = false;

        try
        {
            // Always checks the store named "gamedata" and creates it empty if it is absent. Any
            // error reports false.
            RecordStore rs = RecordStore.openRecordStore("gamedata", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) result = true;
            rs.closeRecordStore();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        return result;
    }

    /**
     * Loads saved data from the given record store.
     *
     * @param rsname Name of the record store
     * @return The loaded data
     */
    public static byte[] loadData(String rsname)
    {
        byte[] result = null;
        RecordEnumeration re;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(rsname, true);
            re = rs.enumerateRecords(null, null, false);
            // Only the first record in enumeration order is returned. The result is null when the
            // store is empty or an error occurs.
            if (re.hasNextElement()) result = re.nextRecord();
            rs.closeRecordStore();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        return result;
    }

    /**
     * Saves the data to RMS. This will delete any
     * previously saved data!
     *
     * @param data Data to save
     * @param rsname Name of the record store
     */
    public static void saveData(byte[] data, String rsname)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(rsname, true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // update the record if possible
            if (re.hasNextElement())
            {
                // Only the first enumerated record is replaced, and any other records stay.
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
            }
            else
            {
                // add the new record because no records exist
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception err)
        {
            // Errors, including a null data array, are printed and otherwise ignored.
            err.printStackTrace();
        }
        finally
        {
            // The store is closed even when the write failed.
            try { if (rs != null) rs.closeRecordStore(); }
            catch (Exception err) { err.printStackTrace(); }
        }
    }

    /**
     * Scrolls the text window down
     */
    public static void scrollDown()
    {
        // Stops once the last line is on screen.
        if (scrollIndex + visibleLines >= lineCount)
            return;
        scrollIndex++;
    }

    /**
     * Scrolls the text window up
     */
    public static void scrollUp()
    {
        if (scrollIndex == 0)
            return;
        if (scrollIndex > 0)
            scrollIndex--;
    }
}
