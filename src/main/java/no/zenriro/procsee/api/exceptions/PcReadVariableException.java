package no.zenriro.procsee.api.exceptions;

/**
 * Thrown when variable reads are not synchronized, as its fixed message states.
 */
public class PcReadVariableException extends PcException {
    public PcReadVariableException() {
        super("Need to synchronize variable updates with PcVariableAccess.beginReadValues(...)");
    }
}
