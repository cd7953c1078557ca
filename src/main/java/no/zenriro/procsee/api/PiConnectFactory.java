package no.zenriro.procsee.api;

import no.zenriro.procsee.api.rtm.PcRTMAsClient;

/**
 * This interface is for creating RTM client object when a connection is established.
 * <p>
 * PcProcess creates an RTM object when a remote host has established a connection. Implement this interface and
 * create an object and pass to the PcProcess object's constructor for creating specialized objects for individual
 * RTM clients.
 */
public interface PiConnectFactory {

    /**
     * Create an object extending PcRTMAsClient.
     *
     * @param rtmName A unique name for a remote host.
     * @return An object extending PcRTMAsClient.
     */
    PcRTMAsClient onCreate(final String rtmName);
};
