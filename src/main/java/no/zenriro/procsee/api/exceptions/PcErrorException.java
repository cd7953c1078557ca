/*
 * A general PcException that carries a free-text message.
 */
package no.zenriro.procsee.api.exceptions;

public class PcErrorException extends PcException {
    public PcErrorException(final String message) {
        super(message);
    }
}
