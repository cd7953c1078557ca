package no.zenriro.procsee.api.rtm;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.exceptions.PcNoConnectionException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.variables.readscript.PiReadScriptListener;

/**
 * A connection to an RTM, see {@link PcRTMAsClient} and {@link PcRTMAsServer}.
 * <p>
 * The object is known to the API from its construction; it counts as connected from the
 * onConnect notification to the onDisconnect notification, which reach the
 * PiConnectionStateListeners. Methods of a subclass annotated with {@link PaRegisterFunction}
 * are registered as remote functions in the RTM while connected.
 */
public abstract class PcRTM {
	/**
	 * Command that asks the RTM to close the connection to this process.
	 */
	private static final String DISCONNECT_COMMAND = "disconnect()";

	private final IPcRTM mImplementation;

	/**
	 * @param name the PcRTM name
	 * @param connectionListener informed of the connection events of this PcRTM, or null
	 * @throws PcException if the API is not initialized or no name is given
	 */
	protected PcRTM(String name, PiConnectionStateListener connectionListener) throws PcException {
		IPcManager.initialized();
		if (name == null) {
			throw new PcErrorException("No name given for the PcRTM");
		}
		mImplementation = new IPcRTM(this, name, connectionListener);
		IPcManager.manager().addRTM(mImplementation);
	}

	/**
	 * @return the PcRTM name
	 */
	public String name() {
		return mImplementation.name();
	}

	/**
	 * @return true between the onConnect and the onDisconnect notification
	 */
	public boolean isConnected() {
		return mImplementation.isConnected();
	}

	/**
	 * Not part of the API.
	 */
	public Object _implementation() {
		return mImplementation;
	}

	public void addConnectionStateListener(PiConnectionStateListener listener) {
		mImplementation.addConnectionStateListener(listener);
	}

	public void removeConnectionStateListener(PiConnectionStateListener listener) {
		mImplementation.removeConnectionStateListener(listener);
	}

	/**
	 * Executes a command in this RTM and waits for its result.
	 *
	 * @param scope An empty string or the namespace of the command, example: "::App.".
	 * @param commandTemplate The command.
	 * @return The response string.
	 * @throws PcNoConnectionException if not connected
	 */
	public String execute(String scope, String commandTemplate) throws PcNoConnectionException {
		verifyConnected();
		return IPcNative.PfExecute(name(), scope, commandTemplate);
	}

	/**
	 * Sends a command to this RTM without waiting for it.
	 *
	 * @throws PcNoConnectionException if not connected
	 */
	public void executeAsync(String scope, String commandTemplate) throws PcNoConnectionException {
		verifyConnected();
		IPcNative.PfExecuteAsync(new String[] { name() }, scope, commandTemplate);
	}

	/**
	 * Asks the RTM to close the connection. The PcRTM counts as connected until the
	 * onDisconnect notification arrives.
	 *
	 * @throws PcNoConnectionException if not connected
	 */
	public void disconnect() throws PcNoConnectionException {
		executeAsync("", DISCONNECT_COMMAND);
	}

	/**
	 * Reads community files with variable definitions for this RTM, see
	 * PcProcess.readScript(String[], PiReadScriptListener).
	 *
	 * @throws PcNoConnectionException if not connected
	 */
	public boolean readScript(String[] fileNames, PiReadScriptListener listener) throws PcException {
		verifyConnected();
		return mImplementation.readScript(fileNames, listener);
	}

	private void verifyConnected() throws PcNoConnectionException {
		if (!isConnected()) {
			throw new PcNoConnectionException(this);
		}
	}
}
