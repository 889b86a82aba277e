package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A .bar archive: int image count, then per image an int length and that many bytes of PNG
 * data; then int string count and the strings, each as written by DataOutputStream.writeUTF.
 */
public class Resource {
	private String path;

	public Resource(String path) {
		this.path = path;
	}

	private DataInputStream open() {
		return new DataInputStream(getClass().getResourceAsStream(path));
	}

	public Image[] loadImages() {
		DataInputStream in = open();
		try {
			Image[] images = new Image[in.readInt()];
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				images[i] = Image.createImage(png, 0, png.length);
			}
			in.close();
			return images;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public String[] loadStrings() {
		DataInputStream in = open();
		try {
			int imageCount = in.readInt();
			for (int i = 0; i < imageCount; i++) {
				in.skipBytes(in.readInt());
			}
			String[] strings = new String[in.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
			}
			in.close();
			return strings;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public String getText(int index) {
		return loadStrings()[index];
	}
}
