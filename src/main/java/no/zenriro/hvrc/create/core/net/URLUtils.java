/*
 * Parses text into a URL through URI, keeping the URI syntax error as the cause of the
 * MalformedURLException; null, blank or "null" text gives null, and createURLOrNull returns null
 * on any failure instead.
 */
package no.zenriro.hvrc.create.core.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLUtils {
	private URLUtils() {
		// prevent instantiation
	}

	public static URL createURL(String url) throws MalformedURLException {
		if (url == null || url.trim().isEmpty() || url.trim().equalsIgnoreCase("null")) {
			return null;
		}

		url = url.trim();


		try {
			// A relative URI such as "a/b" makes toURL throw IllegalArgumentException, which
			// createURL lets through.
			return new URI(url).toURL();
		} catch (URISyntaxException ex) {
			MalformedURLException result = new MalformedURLException("Invalid URL: "
					+ url);
			result.initCause(ex);
			throw result;
		}
	}

	public static URL createURLOrNull(String url) {
		try {
			return createURL(url);
		} catch (MalformedURLException | IllegalArgumentException ex) {
			return null;
		}
	}
}
