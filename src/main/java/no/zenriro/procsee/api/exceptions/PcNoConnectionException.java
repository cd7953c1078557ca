package no.zenriro.procsee.api.exceptions;

import no.zenriro.procsee.api.rtm.PcRTM;

/**
 * Signals a missing RTM connection, either with a generic message or naming the RTM, given as a
 * string or through PcRTM.name().
 */
public class PcNoConnectionException extends PcException {

    public PcNoConnectionException() {
        super("No RTM connection");
    }

    public PcNoConnectionException(final String name) {
        super("No connection to \"" + name + "\"");
    }

    public PcNoConnectionException(final PcRTM rtm) {
        super("No connection to \"" + rtm.name() + "\"");
    }
}
