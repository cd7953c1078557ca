package no.zenriro.procsee.api.internal.misc;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/*
 * ProcSee specific helper functions used to manipulate strings compiled for setting up the path to the different
 * libraries and binaries
 */
public class IPcEnvironment
{
	/*
	 * Windows and Unix arch types
	 */
	public enum IPeArch {
		IPeWindows,
		IPeUnix
	};

/*
 * Builds a path from the given elements. Elements starting with $ or % are
 * replaced by the value of the named environment variable, elements starting
 * with @ are used literally without the @. Elements not starting with % or @
 * are terminated with a separator. Returns null if an element or a referenced
 * environment variable is missing.
 */

	public static String getPath(String[] elems, IPeArch arch)
	{
		// This is only the initial capacity; longer paths grow the buffer.
		StringBuilder buffer = new StringBuilder(1024);

		// Loop through all elements
		for (String elem : elems) {
			// Check if vector element is correct
			if (elem == null) {
				// Something went wrong; return a fail indication
				return null;
			}
			// Make it easier to access the different elements of the
			// character arrays by explicitly checking the 0 element
			char c = elem.charAt(0);
			// An empty element throws StringIndexOutOfBoundsException here. Only a null element or
			// an unset variable returns null.
			switch (c) {
			// $ and % look the variable up the same way. They differ only below: a $ value gets a
			// separator appended and a % value does not.
			case '$':
				// An environmental variable.
				// Skip $ and search for the variable in environment
				elem = System.getenv(elem.substring(1));
				if (elem == null) {
					// Something went wrong; return a fail indication
					return null;
				}
				break;
			case '%':
				// An environmental variable.
				// Skip % and search for the variable in environment
				elem = System.getenv(elem.substring(1));
				if (elem == null) {
					// Something went wrong; return a fail indication
					return null;
				}
				break;
			case '@':
				// Skip the @ character
				elem = elem.substring(1);
				break;
			}
			// Append it to the current path
			buffer.append(elem);
			// If the element did not start with % or @ then assure that it is terminated with a path separator
			switch (c) {
			case '%':
			case '@':
				break;
			default:
				// For example, {"$PROCSEE_DIR","bin","@rtm"} with PROCSEE_DIR=/opt/ps gives
				// "/opt/ps/bin/rtm". A variable set to an empty string throws here.
				c = elem.charAt(elem.length() - 1);
				// Check if we need to terminate with a separator
				if (c != '\\' && c != '/') {
					buffer.append("/");
				}
				break;
			}
		}
		// Resolve OS dependencies
		char separatorToReplace;
		char replaceWith;
		// Every separator of the other kind is rewritten, including those inside environment
		// values and literal elements.
		if (arch == IPeArch.IPeWindows) {
			separatorToReplace = '/';
			replaceWith = '\\';
		} else {
			separatorToReplace = '\\';
			replaceWith = '/';
		}
		// Replace separators with separator char for this OS.
		return buffer.toString().replace(separatorToReplace, replaceWith);
	}


	/**
	 * PROCSEE_RTM is returned as given, with no separator added. Otherwise the path is
	 * PROCSEE_DIR/bin/ARCH/rtm, with .exe on Windows. Throws PcErrorException if either of those
	 * variables is unset.
	 */
	public static String rtmPath() throws PcException {
		final IPeArch arch = IPcNative.MuIsWindows() ?
				IPeArch.IPeWindows : IPeArch.IPeUnix;
		// Step 1. Is PROCSEE_RTM defined?
		String rP = IPcEnvironment.getPath(new String[] {"%PROCSEE_RTM"}, arch);
		if (rP != null) {
			return rP;
		}
		// Step 2. Try PROCSEE_DIR/bin/ARCH
		final String rtm = "@rtm"+(IPcNative.MuIsWindows() ? ".exe" : "");
		rP = IPcEnvironment.getPath(new String[] {
				"$PROCSEE_DIR", "bin", "$ARCH", rtm }, arch);
		if (rP == null) {
			throw new PcErrorException("The environment variables ARCH or PROCSEE_DIR " +
					"is not set");
		}
		return rP;
	}


}
