package no.zenriro.hvrc.utils.text;

import java.util.Hashtable;

/**
 * Parses a text string for HTML entities & (ampersand) and converts these to the correct Unicode 
 * character according to the HTML specification. Entities that are not known are kept as
 * plain text.
 */
public final class HtmlEntity {


	static private Hashtable htmlEntities = null;
	
	public HtmlEntity() {
		if(htmlEntities == null)
			init();
	}

	private void init() {		
		htmlEntities = new Hashtable(100);
		htmlEntities.put("amp", new Character('&'));
		htmlEntities.put("lt", new Character('<'));
		htmlEntities.put("gt", new Character('>'));
		htmlEntities.put("quot", new Character('"'));
		htmlEntities.put("nbsp", new Character('\u00A0'));
		htmlEntities.put("iexcl", new Character('\u00A1'));
		htmlEntities.put("cent", new Character('\u00A2'));
		htmlEntities.put("pound", new Character('\u00A3'));
		htmlEntities.put("curren", new Character('\u00A4'));
		htmlEntities.put("yen", new Character('\u00A5'));
		htmlEntities.put("brvbar", new Character('\u00A6'));
		htmlEntities.put("sect", new Character('\u00A7'));
		htmlEntities.put("uml", new Character('\u00A8'));
		htmlEntities.put("copy", new Character('\u00A9'));
		htmlEntities.put("ordf", new Character('\u00AA'));
		htmlEntities.put("laquo", new Character('\u00AB'));
		htmlEntities.put("not", new Character('\u00AC'));
		htmlEntities.put("shy", new Character('\u00AD'));
		htmlEntities.put("reg", new Character('\u00AE'));
		htmlEntities.put("macr", new Character('\u00AF'));
		htmlEntities.put("deg", new Character('\u00B0'));
		htmlEntities.put("plusmn", new Character('\u00B1'));
		htmlEntities.put("sup2", new Character('\u00B2'));
		htmlEntities.put("sup3", new Character('\u00B3'));
		htmlEntities.put("acute", new Character('\u00B4'));
		htmlEntities.put("micro", new Character('\u00B5'));
		htmlEntities.put("para", new Character('\u00B6'));
		htmlEntities.put("middot", new Character('\u00B7'));
		htmlEntities.put("cedil", new Character('\u00B8'));
		htmlEntities.put("sup1", new Character('\u00B9'));
		htmlEntities.put("ordm", new Character('\u00BA'));
		htmlEntities.put("raquo", new Character('\u00BB'));
		htmlEntities.put("frac14", new Character('\u00BC'));
		htmlEntities.put("frac12", new Character('\u00BD'));
		htmlEntities.put("frac34", new Character('\u00BE'));
		htmlEntities.put("iquest", new Character('\u00BF'));
		htmlEntities.put("Agrave", new Character('\u00C0'));
		htmlEntities.put("Aacute", new Character('\u00C1'));
		htmlEntities.put("Acirc", new Character('\u00C2'));
		htmlEntities.put("Atilde", new Character('\u00C3'));
		htmlEntities.put("Auml", new Character('\u00C4'));
		htmlEntities.put("Aring", new Character('\u00C5'));
		htmlEntities.put("AElig", new Character('\u00C6'));
		htmlEntities.put("Ccedil", new Character('\u00C7'));
		htmlEntities.put("Egrave", new Character('\u00C8'));
		htmlEntities.put("Eacute", new Character('\u00C9'));
		htmlEntities.put("Ecirc", new Character('\u00CA'));
		htmlEntities.put("Euml", new Character('\u00CB'));
		htmlEntities.put("Igrave", new Character('\u00CC'));
		htmlEntities.put("Iacute", new Character('\u00CD'));
		htmlEntities.put("Icirc", new Character('\u00CE'));
		htmlEntities.put("Iuml", new Character('\u00CF'));
		htmlEntities.put("ETH", new Character('\u00D0'));
		htmlEntities.put("Ntilde", new Character('\u00D1'));
		htmlEntities.put("Ograve", new Character('\u00D2'));
		htmlEntities.put("Oacute", new Character('\u00D3'));
		htmlEntities.put("Ocirc", new Character('\u00D4'));
		htmlEntities.put("Otilde", new Character('\u00D5'));
		htmlEntities.put("Ouml", new Character('\u00D6'));
		htmlEntities.put("times", new Character('\u00D7'));
		htmlEntities.put("Oslash", new Character('\u00D8'));
		htmlEntities.put("Ugrave", new Character('\u00D9'));
		htmlEntities.put("Uacute", new Character('\u00DA'));
		htmlEntities.put("Ucirc", new Character('\u00DB'));
		htmlEntities.put("Uuml", new Character('\u00DC'));
		htmlEntities.put("Yacute", new Character('\u00DD'));
		htmlEntities.put("THORN", new Character('\u00DE'));
		htmlEntities.put("szlig", new Character('\u00DF'));
		htmlEntities.put("agrave", new Character('\u00E0'));
		htmlEntities.put("aacute", new Character('\u00E1'));
		htmlEntities.put("acirc", new Character('\u00E2'));
		htmlEntities.put("atilde", new Character('\u00E3'));
		htmlEntities.put("auml", new Character('\u00E4'));
		htmlEntities.put("aring", new Character('\u00E5'));
		htmlEntities.put("aelig", new Character('\u00E6'));
		htmlEntities.put("ccedil", new Character('\u00E7'));
		htmlEntities.put("egrave", new Character('\u00E8'));
		htmlEntities.put("eacute", new Character('\u00E9'));
		htmlEntities.put("ecirc", new Character('\u00EA'));
		htmlEntities.put("euml", new Character('\u00EB'));
		htmlEntities.put("igrave", new Character('\u00EC'));
		htmlEntities.put("iacute", new Character('\u00ED'));
		htmlEntities.put("icirc", new Character('\u00EE'));
		htmlEntities.put("iuml", new Character('\u00EF'));
		htmlEntities.put("eth", new Character('\u00F0'));
		htmlEntities.put("ntilde", new Character('\u00F1'));
		htmlEntities.put("ograve", new Character('\u00F2'));
		htmlEntities.put("oacute", new Character('\u00F3'));
		htmlEntities.put("ocirc", new Character('\u00F4'));
		htmlEntities.put("otilde", new Character('\u00F5'));
		htmlEntities.put("ouml", new Character('\u00F6'));
		htmlEntities.put("divide", new Character('\u00F7'));
		htmlEntities.put("oslash", new Character('\u00F8'));
		htmlEntities.put("ugrave", new Character('\u00F9'));
		htmlEntities.put("uacute", new Character('\u00FA'));
		htmlEntities.put("ucirc", new Character('\u00FB'));
		htmlEntities.put("uuml", new Character('\u00FC'));
		htmlEntities.put("yacute", new Character('\u00FD'));
		htmlEntities.put("thorn", new Character('\u00FE'));
		htmlEntities.put("yuml", new Character('\u00FF'));
	}

	public char lookup(String s) {
		// Unknown names give char 0, and convert then keeps the text as it is. A numeric reference
		// such as "#233" or "#xE9" gives the character of that code.
		char c = 0;
		Character d = (Character) htmlEntities.get(s);
		if (d != null)
			c = d.charValue();
		else if (s.startsWith("#"))
			try {
				boolean hex = s.startsWith("#x") || s.startsWith("#X");
				int code = Integer.parseInt(s.substring(hex ? 2 : 1), hex ? 16 : 10);
				if (Character.isBmpCodePoint(code))
					c = (char) code;
			} catch (NumberFormatException e) {
				// not a number, so no entity: c stays 0
			}
		return c;
	}
	
	/**
	 * Example: "a&eacute;b" becomes "aéb" and "&#65;" becomes "A". An '&' that starts no known
	 * entity, or has no later ';', stays as plain text.
	 */
	public String convert(String s) {
		StringBuffer buf = new StringBuffer();
		int last = 0, pos = 0, semi = 0;
		while (pos != -1) {
			pos = s.indexOf('&', last);
			if (pos != -1) {
				buf.append(s.substring(last, pos));
				// The search runs to the next ';' anywhere after the '&', so "a & b;" looks up "
				// b", which is no entity: the '&' is kept and the search goes on after it.
				semi = s.indexOf(';', pos);
				char c = semi != -1 ? lookup(s.substring(pos + 1, semi)) : 0;
				if (c != 0) {
					buf.append(c);
					last = semi + 1;
				} else if (semi != -1) {
					buf.append('&');
					last = pos + 1;
				} else {
					// No terminating ';', keep the rest as plain text
					buf.append(s.substring(pos));
					// The loop ends here; the unterminated tail was already appended.
					pos = -1;
				}
			} else
				buf.append(s.substring(last));
		}
		return buf.toString();
	}
	
	/**
	 * Converts html characters to html/xml entities such as & to &amp; Regular
	 * letters, currently the unicode letters from [a to z], [A to Z], digits
	 * [0 to 9] and space are untouched but all other characters must be
	 * encoded as "&#12345;" where 12345 is the decimal unicode of the
	 * character.
	 */
	public static String escapeString(String html) {
		// Each UTF-16 unit is handled separately: 'é' becomes "&#233;" and a newline "&#10;". A
		// surrogate pair gives two references. A null argument throws.
		int len = html.length();
		StringBuffer strBuff = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char keyChar = html.charAt(i);
			switch (keyChar) {
			case '&':
				strBuff.append("&amp;");
				break;
			case '>':
				strBuff.append("&gt;");
				break;
			case '<':
				strBuff.append("&lt;");
				break;
			case '\'':
				// Only the apostrophe uses the hex form; all other numeric references are decimal.
				strBuff.append("&#x27;");
				break;
			case '"':
				strBuff.append("&quot;");
				break;
			default:
				if ( (keyChar >= 97 && keyChar <= 122) // a to z
					|| (keyChar >= 65 && keyChar <= 90) // A to Z
					|| (keyChar >= 48 && keyChar <= 57) // 0 to 9
					|| ((int) keyChar) == 32) { // SPACE
						strBuff.append(keyChar);
				} else {
					strBuff.append("&#" + ((int) keyChar) + ";");
				}
			}
		}
		return (strBuff.toString());
	}
}
