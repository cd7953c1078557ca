/*
 * Looks up a command-line option as the argument that follows its name, either as a plain string
 * or resolved to a URL.
 */
package no.zenriro.hvrc.utils.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class MainArgs {
	/**
	 * An existing file path becomes a file URL, otherwise the value is parsed as a URI. A relative
	 * non-file value such as "x" fails toURL and yields null.
	 */
	public static URL getNamedArgAsURL(String[] args, String name) {
		String namedArg = getNamedArg(args, name);
		if (namedArg == null) {
			return null;
		} else {
			try {
				File file = new File(namedArg);
				if (file.exists()) {
					return file.toURI().toURL();
				}
			} catch (Exception e) {
			}
			try {
				return new URI(namedArg).toURL();
			} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * Names match case-insensitively and the first match wins. A name in last position returns
	 * null, e.g. {"-todir","out"} gives "out".
	 */
	public static String getNamedArg(String[] args, String name) {
		String lastString = null;
		for (String s : args) {
			if (lastString != null && lastString.equalsIgnoreCase(name)) {
				return s;
			}
			lastString = s;
		}
		return null;
	}
}
