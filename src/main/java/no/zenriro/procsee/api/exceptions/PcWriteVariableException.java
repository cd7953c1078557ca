package no.zenriro.procsee.api.exceptions;

/**
 * Thrown when variable writes are not synchronized, as its fixed message states.
 */
public class PcWriteVariableException extends PcException {
    public PcWriteVariableException() {
        super("Need to synchronize varible updates with PcVariableAccess::beginWriteValues(...)");
    }
}
