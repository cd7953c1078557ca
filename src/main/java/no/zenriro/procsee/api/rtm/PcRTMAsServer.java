package no.zenriro.procsee.api.rtm;

import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/**
 * The RTM implementation for PcRTMs started in server mode.
 * 
 * The actual name is prescribed by a user, and will not conflict with other PcRTM names.
 * 
 * When connect is called on a instance of RTM as server, it will be possible to interact with both the Procsee process
 * that started it, and other processes. 
 */
public class PcRTMAsServer extends PcRTM {
	/**
	 * Set once in the constructor and only read again by connect and getApplicationName.
	 */
	private String mApplicationName;

	/**
	 * Creates a PcRTMAsServer with a PcRTM name, an application name and a PeConnectionListener.
	 * @param name - the name of the PcRTM. In order to conflict with other PcRTMsAsServer the following characters 
	 * cannot be used. [period, comma, space, single quote, double quote, braces, parentheses, brackets, greater than, less than].
	 * @param applicationName - the name of the application this PcRTMAsServer belongs to. The same rules apply as for PcRTM names.
	 * @param connectionListener - a PiConnectionStateListener object that can be null.
	 */
	public PcRTMAsServer(String name, String applicationName, PiConnectionStateListener connectionListener)
            throws PcException {
		super(name, connectionListener);
		mApplicationName = applicationName;
	}

	/**
	 * Creates a PcRTMAsServer with a PcRTM name and an application name.
	 * @param name - the name of the PcRTM. In order to conflict with other PcRTMsAsServer the following characters 
	 * cannot be used. [period, comma, space, single quote, double quote, braces, parentheses, brackets, greater than, less than].
	 * @param applicationName - the name of the application this PcRTMAsServer belongs to. The same rules apply as for PcRTM names.
	 */
	public PcRTMAsServer(String name, String applicationName) throws PcException {
		// Same as the three-argument constructor with a null listener.
		this(name, applicationName, null);
	}
	
	/**
	 * Makes this PcRTMAsServer connect to its initiating process and it possible to connect local and remote RTM:s.
	 * @return false if already connected, otherwise the result of the connection attempt.
	 */
	public boolean connect() {
		// An RTM that is already connected returns false without any native call, so false alone
		// does not tell a failed attempt from a repeated one.
		if(isConnected()) return false;
		IPcManager man = IPcManager.manager();
		// Process name and class come from the manager of this JVM, while the RTM name and
		// application name belong to this server; the order of the arguments must match the native
		// signature.
		return IPcNative.PfInitAsClient(man.processName(), man.processClass(), name(), mApplicationName);
	}

	/**
	 * Returns the name of the application to which this PcRTMAsServer belongs.
	 * @return	the application name
	 */
	public String getApplicationName() {
		return mApplicationName;
	}
	
}
