/*
 * Holds the "common" line of a font description, which gives line metrics, atlas size and page
 * count. parse feeds the pairs from BitmapUtils.parseDataLine into setValue, which matches keys
 * case-insensitively and ignores any key it does not list. toString writes the parsed fields back
 * as key=value text.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

public class BitmapCommon {
	public int lineHeight = 0;
	public int base = 0;
	public int scaleW = 0;
	public int scaleH = 0;
	public int pages = 0;
	public int packed = 0;
	public int alphaChnl = 0;
	public int redChnl = 0;
	public int greenChnl = 0;
	public int blueChnl = 0;

	void setValue(String key, String value) {
		// Keys compare case-insensitively, so "lineheight" and "LineHeight" both set lineHeight. A
		// value that is not an integer throws NumberFormatException out through parse.
		if (key.equalsIgnoreCase("lineHeight"))
			lineHeight = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("base"))
			base = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("scaleW"))
			scaleW = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("scaleH"))
			scaleH = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("pages"))
			pages = Integer.parseInt(value);
		else if (key.equalsIgnoreCase("packed"))
			packed = Integer.parseInt(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("common lineHeight=").append(lineHeight);
		sb.append(" base=").append(base);
		sb.append(" scaleW=").append(scaleW);
		sb.append(" scaleH=").append(scaleH);
		sb.append(" pages=").append(pages);
		sb.append(" packed=").append(packed);
		return sb.toString();
	}

	static BitmapCommon parse(String data) {
		BitmapCommon bc = new BitmapCommon();

		String[] dataLine = BitmapUtils.parseDataLine(data);
		// Steps two at a time because the array alternates key and value.
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			bc.setValue(key, value);
		}

		return bc;
	}
}
