/*
 * Describes one atlas image of a font: its id and file name come from a "page" line, and
 * BitmapUtils.loadTextures later attaches the loaded image and texture through the package-private
 * setters.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

import java.awt.image.BufferedImage;

import org.jogamp.java3d.Texture;

public class BitmapPage {
	public int id = 0;
	public String imageFile = "";
	public BufferedImage image = null;
	public Texture texture = null;

	void setValue(String key, String value) {
		if (key.equalsIgnoreCase("id")) {
			id = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("file")) {
			// Removes every double quote, so file="font_0.png" gives font_0.png. constructURL then
			// resolves that name against the font file's folder.
			imageFile = value.replaceAll("\"", "");
		}
	}

	/**
	 * Called only by BitmapUtils.loadTextures, which always sets the image before the texture.
	 */
	void setBufImg(BufferedImage image) {
		this.image = image;
	}

	void setTexture(Texture texture) {
		this.texture = texture;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("page id=").append(id);
		sb.append(" file=").append(imageFile);
		return sb.toString();
	}

	static BitmapPage parse(String data) {
		BitmapPage bp = new BitmapPage();

		String[] dataLine = BitmapUtils.parseDataLine(data);
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			bp.setValue(key, value);
		}

		return bp;
	}
}
