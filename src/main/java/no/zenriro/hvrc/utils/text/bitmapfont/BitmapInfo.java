/*
 * Holds the "info" line of a font description: the face name, size, style flags, padding, spacing
 * and outline. parse takes the key/value pairs from BitmapUtils.parseDataLine and applies each one
 * through setValue, which matches keys case-insensitively and skips unknown keys. Two keys,
 * padding and spacing, pack several numbers into one comma-separated value and are spread over
 * separate fields. toString rebuilds the line, putting face and charset back in quotes.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

public class BitmapInfo {
	public String face = "";
	public int size = 0;
	public int bold = 0;
	public int italic = 0;
	public String charset = "";
	public int unicode = 0;
	public int stretchH = 0;
	public int smooth = 0;
	public int aa = 0;
	public int paddingUp = 0;
	public int paddingRight = 0;
	public int paddingDown = 0;
	public int paddingLeft = 0;
	public int spacingHor = 0;
	public int spacingVert = 0;
	public int outline = 0;

	void setValue(String key, String value) {
		if (key.equalsIgnoreCase("face")) {
			// The text value is stored exactly as it came from the pair, without trimming or
			// unquoting.
			face = value;
		} else if (key.equalsIgnoreCase("size")) {
			size = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("bold")) {
			bold = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("italic")) {
			italic = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("charset")) {
			charset = value;
		} else if (key.equalsIgnoreCase("unicode")) {
			unicode = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("stretchH")) {
			stretchH = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("smooth")) {
			smooth = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("aa")) {
			aa = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("padding")) {
			// Reads four comma-separated numbers in the order up, right, down, left, so "1,2,3,4"
			// sets paddingUp 1, paddingRight 2, paddingDown 3 and paddingLeft 4. Fewer than four
			// parts throws ArrayIndexOutOfBoundsException.
			String[] padding = value.split(",");
			paddingUp = Integer.parseInt(padding[0]);
			paddingRight = Integer.parseInt(padding[1]);
			paddingDown = Integer.parseInt(padding[2]);
			paddingLeft = Integer.parseInt(padding[3]);
		} else if (key.equalsIgnoreCase("spacing")) {
			// Reads two numbers, horizontal then vertical, so "2,1" sets spacingHor 2 and
			// spacingVert 1.
			String[] spacing = value.split(",");
			spacingHor = Integer.parseInt(spacing[0]);
			spacingVert = Integer.parseInt(spacing[1]);
		} else if (key.equalsIgnoreCase("outline")) {
			outline = Integer.parseInt(value);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("info face=").append("\"").append(face).append("\"");
		sb.append(" size=").append(size);
		sb.append(" bold=").append(bold);
		sb.append(" italic=").append(italic);
		sb.append(" charset=").append("\"").append(charset).append("\"");
		sb.append(" unicode=").append(unicode);
		sb.append(" stretchH=").append(stretchH);
		sb.append(" smooth=").append(smooth);
		sb.append(" aa=").append(aa);
		// Joins the four padding values back in the same order that setValue reads them.
		sb.append(" padding=").append(paddingUp).append(",").append(paddingRight).append(",").append(paddingDown)
				.append(",").append(paddingLeft);
		sb.append(" spacing=").append(spacingHor).append(",").append(spacingVert);
		sb.append(" outline=").append(outline);
		return sb.toString();
	}

	static BitmapInfo parse(String data) {
		BitmapInfo bi = new BitmapInfo();

		String[] dataLine = BitmapUtils.parseDataLine(data);
		// Steps two at a time because the array alternates key and value.
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			bi.setValue(key, value);
		}

		return bi;
	}
}
