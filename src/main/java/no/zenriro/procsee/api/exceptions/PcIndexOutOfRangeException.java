package no.zenriro.procsee.api.exceptions;

/**
 * The message shows the index and its bounds, e.g. "Index 5 is out of range [0,3]".
 */
public class PcIndexOutOfRangeException extends PcException {
    public PcIndexOutOfRangeException(final int ix,final int minIx,final int maxIx) {
        super("Index " + ix + " is out of range [" + minIx + "," + maxIx + "]");
    }
}
