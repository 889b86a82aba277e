/*
 * Checks ImageTools' pixel, text and paging helpers against hand-worked values, using the emulator
 * that GameTestSupport starts for Image and Graphics. A pixel array holds the width and height in
 * its first two ints, then ARGB pixels row by row.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ImageTools' public helpers. */
public class ImageToolsTest extends GameTestSupport {
	@Test
	public void drawImagePutsTheImageAtItsPoint() {
		Image red = Image.createImage(10, 10);
		Graphics redGraphics = red.getGraphics();
		redGraphics.setColor(0xff0000);
		redGraphics.fillRect(0, 0, 10, 10);
		Image target = Image.createImage(40, 40);
		// The red 10 by 10 square lands at x 20-29, y 5-14 of a mutable image, which starts white.
		ImageTools.drawImage(target.getGraphics(), red, 20, 5, ImageTools.TRANS_NONE);
		int[] pixels = ImageTools.toIntArray(target);
		// Offset 2 + 10 * 40 + 25 is row 10, column 25, inside the square; column 5 of that row
		// stays white.
		assertEquals(0xff0000, pixels[2 + 10 * 40 + 25] & 0xffffff);
		assertEquals(0xffffff, pixels[2 + 10 * 40 + 5] & 0xffffff);
	}

	@Test
	public void pixelArraysAndTextPages() {
		int[] image = { 2, 2, 0xffff0000, 0x80102030, 0xff000000, 0xffffffff };
		// Takes column 1, rows 0-1, of the 2 by 2 image.
		assertArrayEquals(new int[] { 1, 2, 0x80102030, 0xffffffff }, ImageTools.subImage(image, 1, 0, 1, 2));
		assertEquals(0xff353535, ImageTools.toGray(0xffff0000));
		// Invert flips the RGB bits and keeps alpha, so 0x102030 becomes 0xefdfcf.
		ImageTools.invert(image);
		assertArrayEquals(new int[] { 2, 2, 0xff00ffff, 0x80efdfcf, 0xffffffff, 0xff000000 }, image);
		ImageTools.grayscale(image);
		assertEquals(0xffc9c9c9, image[2]);
		// A weight of 128 blends red 200 and 100 to their midpoint, 150.
		assertEquals(150 << 16, ImageTools.blendPixels(200 << 16, 100 << 16, 128));
		int[] flat = { 3, 2, 7, 7, 7, 7, 7, 7 };
		// Blurring an image of one flat value changes nothing.
		ImageTools.blur(flat);
		assertArrayEquals(new int[] { 3, 2, 7, 7, 7, 7, 7, 7 }, flat);
		// On the 2 by 5 ramp, alpha falls from 0xff on row 0 to 0x80 on row 2 and to 0 on row 4.
		int[] ramp = ImageTools.createGradient(2, 5, 0x123456, ImageTools.GRADIENT_UP);
		assertEquals(0xff123456, ramp[2]);
		assertEquals(0x80123456, ramp[2 + 2 * 2]);
		assertEquals(0x00123456, ramp[2 + 4 * 2]);

		// '#' forces a break, and width 3 wraps the rest.
		assertArrayEquals(new String[] { "ab", "cde", "f" }, ImageTools.splitText("ab#cdef", 3));
		int[] digits = new int[3];
		// Only the lowest three digits fit into three slots.
		assertEquals(0, ImageTools.writeDigits(1234, digits));
		assertArrayEquals(new int[] { 2, 3, 4 }, digits);
		// 20 characters a line and (60 - 6) / 12 = 4 lines a page; 90 characters make 5 lines
		ImageTools.setText(6, 11, 120, 60, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十"
				+ "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", true);
		assertEquals(5, ((Integer) get(ImageTools.class, "lineCount")).intValue());
		assertEquals(4, ((Integer) get(ImageTools.class, "visibleLines")).intValue());
		// With 5 lines and 4 visible, scrolling stops at index 1 going down and at 0 going up.
		ImageTools.scrollDown();
		ImageTools.scrollDown();
		assertEquals(1, ((Integer) get(ImageTools.class, "scrollIndex")).intValue());
		ImageTools.scrollUp();
		ImageTools.scrollUp();
		assertEquals(0, ((Integer) get(ImageTools.class, "scrollIndex")).intValue());
		ImageTools.drawTextPage(Image.createImage(128, 128).getGraphics(), 11, 4, 4, 120, 60, true);
		ImageTools.resetText();
		assertNull(get(ImageTools.class, "lines"));
	}
}
