/*
 * Holds one glyph entry of a font description, read from its key=value pairs. parse splits the
 * text with BitmapUtils.parseDataLine and passes each pair to setValue. setValue matches keys
 * case-insensitively and ignores unknown ones. toString writes the fields back in the same
 * key=value form.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

public class BitmapCharacter {
	public char c = 0;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int xOffset = 0;
	public int yOffset = 0;
	public int xAdvance = 0;
	public int page = 0;
	public int chnl = 0;

	void setValue(String key, String value) {
		if (key.equalsIgnoreCase("id"))
			c = (char) Integer.parseInt(value);
		else if (key.equalsIgnoreCase("x"))
			x = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("y"))
			y = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("width"))
			width = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("height"))
			height = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("xoffset"))
			xOffset = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("yoffset"))
			yOffset = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("xadvance"))
			xAdvance = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("page"))
			page = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("chnl"))
			chnl = Integer.parseInt(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("char id=").append((int) c).append("(").append(c).append(")");
		sb.append(" x=").append(x);
		sb.append(" y=").append(y);
		sb.append(" width=").append(width);
		sb.append(" height=").append(height);
		sb.append(" xoffset=").append(xOffset);
		sb.append(" yoffset=").append(yOffset);
		sb.append(" xadvance=").append(xAdvance);
		sb.append(" page=").append(page);
		sb.append(" chnl=").append(chnl);
		return sb.toString();
	}

	static BitmapCharacter parse(String data) {
		BitmapCharacter bc = new BitmapCharacter();

		String[] dataLine = BitmapUtils.parseDataLine(data);
		// parseDataLine always adds a key and its value together, so the array length is even and
		// i + 1 stays in bounds.
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			bc.setValue(key, value);
		}

		return bc;
	}
}
