package no.zenriro.procsee.api.misc;

import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/**
 * Helps with some String operations that is useful when interacting with the Procsee core.
 *
 */
public class PcStringUtilities {
    /**
     * Procsee defines a way to quote strings to ease communication between processes. This method will quote a string
     * according to Procsees conventions.
     *
     * @param source the string to be quoted.
     * @return  the quoted version of the string.
     */
	public static String Quote(String source){
		// Quoting is delegated to the native core, so the result follows the same rules the other
		// Procsee processes use.
		return IPcNative.PfQuoteString(source);
	}

    /**
     * Procsee defines a way to quote strings to ease communication between processes. This method will unquote a
     * string according to Procsees conventions.
     *
     * @param source the string to be unquoted.
     * @return  the unquoted version of the string.
     */
	public static String Unquote(String source){
		// The inverse of Quote, delegated to the same native core; no unquoting is done in Java.
		return IPcNative.PfUnquoteString(source);
	}
}
