/*
 * Checked base exception of the API; the protected constructor allows only subclasses.
 */
package no.zenriro.procsee.api.exceptions;

public class PcException extends Exception {
    protected PcException(final String message) {
        super(message);
    }
}
