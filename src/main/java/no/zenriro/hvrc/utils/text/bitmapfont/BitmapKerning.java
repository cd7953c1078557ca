/*
 * Holds one "kerning" line, which gives a pair of glyph ids and a spacing adjustment. parse feeds
 * the pairs into setValue, and BitmapCharacterSet.getKerning later matches firstId and secondId
 * against queried ids.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

public class BitmapKerning {
	public int firstId = 0;
	public int secondId = 0;
	public int amount = 0;

	void setValue(String key, String value) {
		// "first" and "second" are the glyph ids of the pair, compared case-insensitively. Any
		// other key is ignored.
		if (key.equalsIgnoreCase("first")) {
			firstId = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("second")) {
			secondId = Integer.parseInt(value);
		} else if (key.equalsIgnoreCase("amount")) {
			amount = Integer.parseInt(value);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("kerning");
		sb.append(" first=").append(firstId);
		sb.append(" second=").append(secondId);
		sb.append(" amount=").append(amount);
		return sb.toString();
	}

	static BitmapKerning parse(String data) {
		BitmapKerning bk = new BitmapKerning();

		String[] dataLine = BitmapUtils.parseDataLine(data);
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			bk.setValue(key, value);
		}

		return bk;
	}
}
