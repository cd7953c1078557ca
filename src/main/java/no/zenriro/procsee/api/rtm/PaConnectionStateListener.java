/*
 * Implements every PiConnectionStateListener callback as an empty method, so a subclass overrides
 * only the connection events it cares about and ignores the rest.
 */
package no.zenriro.procsee.api.rtm;

/**
 * An empty implementation of the PiConnectionStateListener interface. 
 */
public class PaConnectionStateListener implements PiConnectionStateListener {

	public void onConnect(PcRTM rtm, PeConnect whoInitiated) {}

	public void onDisconnect(PcRTM rtm, PeDisconnect how, PeDisconnectInfo why) {}

	public void onNotify(PcRTM rtm, PeConnectionNotify notification) {}

	public void onError(PcRTM rtm, PeConnectionError error) {}

}
