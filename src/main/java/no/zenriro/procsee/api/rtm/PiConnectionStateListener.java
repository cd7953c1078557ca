package no.zenriro.procsee.api.rtm;

/**
 * A listener for the connection state of other RTM:s.
 * This is passed to each PcRTM instance as an argument when creating the object.
 */
public interface PiConnectionStateListener {
	/**
	 * This method will be run when a connection has been established to an RTM.
	 * @param rtm {@link PcRTM} with the connection.
	 * @param whoInitiated the kind of establishment
	 */
	public void onConnect(PcRTM rtm, PeConnect whoInitiated);

	/**
	 * This method will be run when a connection to this RTM has been disconnected.
	 * @param rtm {@link PcRTM} with the connection.
	 * @param how how the connection ended
	 * @param why the reason why the connection ended
	 */
	public void onDisconnect(PcRTM rtm, PeDisconnect how, PeDisconnectInfo why);

	/**
	 * This method will be run when another RTM has notified this.
	 * @param rtm {@link PcRTM} with the connection.
	 * @param notification what happened
	 */
	public void onNotify(PcRTM rtm, PeConnectionNotify notification);

	/**
	 * This method will be run when this RTM encounters an error with another RTM.
	 * @param rtm {@link PcRTM} with the connection.
	 * @param error The kind of error which has happened.
	 */
	public void onError(PcRTM rtm, PeConnectionError error);
}
