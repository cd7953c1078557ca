package no.zenriro.hvrc.utils.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Set;

import no.zenriro.hvrc.utils.text.HtmlEntity;

/**
 * Text helpers: the text encoding shared with the server, reading text from URLs and streams, and
 * the rules for names and passwords.
 */
public class TextUtils {

	/**
	 * Encoding of text exchanged with the server and of the files written for it. The server
	 * reports its own after login (see Server); until then the server's default is used.
	 */
	private static String defaultCharset = "ISO-8859-1";

	public static String getDefaultCharset() {
		return defaultCharset;
	}

	public static void setDefaultCharset(String charset) {
		defaultCharset = charset;
	}

	/**
	 * Reads the whole content behind the connection, decoded with the default charset.
	 */
	public static String getTextContentFromURL(URLConnection connection) throws IOException {
		return getTextContentFromURL(connection, defaultCharset);
	}

	public static String getTextContentFromURL(URLConnection connection, String charset) throws IOException {
		return getTextContentFromInputStream(connection.getInputStream(), charset);
	}

	/**
	 * Reads the stream to its end, decodes it with the given charset and closes it.
	 */
	public static String getTextContentFromInputStream(InputStream in, String charset) throws IOException {
		try {
			return new String(IOUtils.readFully(in), charset);
		} finally {
			in.close();
		}
	}

	/**
	 * Encodes text for HTML and XML: letters a-z, A-Z, digits and spaces stay, every other
	 * character becomes an entity, so the result is also safe as a regular expression replacement.
	 * null gives "".
	 */
	public static String htmlEncode(String s) {
		return s == null ? "" : HtmlEntity.escapeString(s);
	}

	/**
	 * Spaces become underscores, e.g. "big box" gives "big_box".
	 */
	public static String replaceSpaces(String s) {
		return s.replace(' ', '_');
	}

	/**
	 * A legal name for a file, project, layout, category or user on the server: at least one
	 * character, and only English letters, digits, '_' and '-'.
	 */
	public static boolean checkLegalFileName(String name) {
		return name != null && name.matches("[A-Za-z0-9_\\-]+");
	}

	/**
	 * A password may hold only English letters and digits (the minimum length is checked by the
	 * caller).
	 */
	public static boolean checkPasswordQuality(String password) {
		return password != null && password.matches("[A-Za-z0-9]+");
	}

	/**
	 * Removes the characters that the default charset cannot carry, and control characters.
	 */
	public static String filterUnsupportedCharacters(String s) {
		CharsetEncoder encoder = Charset.forName(defaultCharset).newEncoder();
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (!Character.isISOControl(c) && encoder.canEncode(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns name if no element of names equals it, else the first free name made of name
	 * without trailing digits followed by a number from 1 up, e.g. "Box" with "Box" taken gives
	 * "Box1", and "Box1" with "Box" and "Box1" taken gives "Box2".
	 */
	public static String getUniqueName(Set<?> names, String name) {
		if (!names.contains(name)) {
			return name;
		}
		String base = name.replaceAll("\\d+$", "");
		int i = 1;
		while (names.contains(base + i)) {
			i++;
		}
		return base + i;
	}
}
