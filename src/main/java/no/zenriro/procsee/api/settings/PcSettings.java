package no.zenriro.procsee.api.settings;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.internal.settings.IPcSettings;

/**
 * General settings for the Procsee API. These settings will configure the backend
 * in such a way that there is no needs for pre configurations.
 *
 */
public class PcSettings {
	
	/**
	 * This method sets the port number of the control data connection.
	 */
	public static void setControlPort(String portNumber) throws PcErrorException{
		// The port is passed on as a string; any check and the PcErrorException come from
		// IPcSettings.
		IPcSettings.setControlPort(portNumber);
	}
	
	/**
	 * Returns whatever IPcSettings holds; nothing is cached in this class.
	 */
	public static String getControlPort(){
		return IPcSettings.getControlPort();
	}
	
	/**
	 * Sets a local hostname or ip address for communicating with other RTMs.
	 */
	public static void setControlHost(String hostname) throws PcErrorException{
		IPcSettings.setControlHost(hostname);
	}
	
	public static String getControlHost(){
		return IPcSettings.getControlHost();
	}
	
	/**
	 * Sets the policy to be used when emitting events between PcRTMs or receiving events 
	 * intended for this PcRTM.
	 * @param policy	of message synchronization
	 * @throws PcErrorException	if the policy cannot be set
	 */
	public static void setMessageSynchronizationPolicy(PeMessageSynchronizationPolicy policy) 
			throws PcErrorException{
		// Applies to events sent between PcRTMs and to those received by this one.
		IPcSettings.setMessageSynchronizationPolicy(policy);
	}
	
	public static PeMessageSynchronizationPolicy getMessageSynchronizationPolicy(){
		return IPcSettings.getMessageSynchronizationPolicy();
	}
}
