package no.zenriro.hvrc.utils.util;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

public class UrlUtils {

	/**
	 * Starts the system's web browser on the URL (rundll32 on Windows, open on macOS, xdg-open
	 * elsewhere).
	 *
	 * @return the started process; waiting for it waits for the launcher
	 * @throws IOException if the launcher cannot be started
	 */
	public static Process openInExternalBrowser(URL url) throws IOException {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String[] command;
		if (os.startsWith("windows")) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toExternalForm() };
		} else if (os.startsWith("mac")) {
			command = new String[] { "open", url.toExternalForm() };
		} else {
			command = new String[] { "xdg-open", url.toExternalForm() };
		}
		return Runtime.getRuntime().exec(command);
	}
}
