package no.zenriro.procsee.api.rtm;

import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.rtm.IPcRTMAsClientData;

/**
 * The PcRTM implementation for PcRTMs started in client mode.
 * 
 * The actual name is prescribed by the process that is started.
 * 
 * A PcRTM client is a PcRTM implementation that can only interact with a singe Procsee process and has a PcRTM name 
 * not registered in the System Directory.
 */
public class PcRTMAsClient extends PcRTM {

	/**
	 * Creates a new PcRTMAsClient.
	 * 
	 * A PcRTM client is a PcRTM implementation that can only interact with a singe Procsee process
	 * and has a PcRTM name not registered in the System Directory.
	 * 
	 * @param connectionListener a listener that will be informed of connection events received by with this PcRTM.
	 * @throws PcException
	 */
	public PcRTMAsClient(PiConnectionStateListener connectionListener) throws PcException {
		// The RTM name is not chosen by the caller; it is read from the process that started this
		// one. That is why neither constructor takes a name.
		super(IPcRTMAsClientData.getCurrentRTMName(), connectionListener);
	}

	/**
	 * Creates a new PcRTMAsClient.
	 *
	 * A PcRTM client is a PcRTM implementation that can only interact with a singe Procsee process
	 * and has a PcRTM name not registered in the System Directory.
	 *
	 * @throws PcException
	 */
	public PcRTMAsClient() throws PcException {
		// No listener is given, so null is passed on; how PcRTM treats a null listener is left to
		// it.
		this(null);
	}

}
