package no.zenriro.procsee.api.internal.settings;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.settings.PeMessageSynchronizationPolicy;

/**
 * This class is used for storage settings the 
 * API needs to start the control system.
 */
public final class IPcSettings {
	/** The instance of the object */
	private static IPcSettings mThis;
	/** Storage for the pointer to the controller host */
	private static String mControlHost;
	/** Storage for the pointer to the controller port */
	private static String mControlPort;
	/** Storage for the current message synchronization policy */
	private static PeMessageSynchronizationPolicy mMessageSynchronizationPolicy;
	
	// Initialize the enviroment
	static {
		initialize();
	}
	
	/** Create, only allowed to be called from this class */
	private IPcSettings() {
		mThis = this;
	}

	/**
	 * Initializes the settings
	 * @param src The source parameter
	 * @param envVar The enviroment variable to search for in case the function parameter was null
	 * @return Returns the value
	 */
	private static String initialize(String src, String envVar) {
		// The argument wins when it is non-null. Otherwise the environment variable is read, which
		// yields null if that variable is unset.
		if (src == null) {
			if (envVar != null) {
				return System.getenv(envVar);
			}
			else {
				return null;
			}
		}
		else {
			return src;
		}
	}
	
	/** Initializes this class enviroment */
	private static void initialize() {
		mThis = null;
		// PeUIThreaded is the default policy. It makes IPcMessageQueueFactory return the
		// dispatcher queue.
		mMessageSynchronizationPolicy = PeMessageSynchronizationPolicy.PeUIThreaded;
		
		// With no explicit value, host and port come from CONTROLHOST and CONTROLPORT. Passing
		// null to a setter returns to these.
		mControlHost = initialize(null, "CONTROLHOST");
		mControlPort = initialize(null, "CONTROLPORT");
	}
	
	/**
	 * Once getControlSettings has created the instance, mThis is no longer null. Every setter then
	 * throws, so settings must be made before first use.
	 */
	private static void verify() throws PcErrorException {
		if (mThis != null) {
			throw new PcErrorException("Cannot change the PcSettings property because it has already been used by the Java API");
		}
	}
	
	/** @return Returns the global settings */
	public static IPcSettings getControlSettings() {
		// The first call creates the instance. From then on verify() refuses every change.
		if (mThis != null) {
			return mThis;
		}
		else {
			return new IPcSettings();
		}
	}
	
	/**
	 * Sets the host address to the controller system. This value can be set to null to use 
     * control center default values that are specified using environment variables.
     * @param value The new value of the host address to the controller system
     * @throws PcErrorException Thrown if the actual control system has already been started.
	 */
	public static void setControlHost(String value) throws PcErrorException {
		verify();
		mControlHost = initialize(value, "CONTROLHOST");
	}
	
	/**
	 * @return Returns the current host address to the control system.
	 */
	public static String getControlHost() {
		return mControlHost;
	}
	
	/**
	 * Sets the port that connects the API to the controller system. This value can be set to null to use 
     * control center default values that are specified using environment variables.
     * @param value The new value of the port used to connect to the controller system
     * @throws PcErrorException Thrown if the actual control system has already been started.
	 */
	public static void setControlPort(String value) throws PcErrorException {
		verify();
		mControlPort = initialize(value, "CONTROLPORT");
	}
	
	/**
	 * @return The port used to connect the controller system.
	 */
	public static String getControlPort() {
		return mControlPort;
	}
	
	/**
	 * Sets the new synchronization policy 
	 * @param value Returns the value
	 * @throws PcErrorException Thrown if settings have already been consumed.
	 */
	public static void setMessageSynchronizationPolicy(PeMessageSynchronizationPolicy value) throws PcErrorException {
		verify();
		mMessageSynchronizationPolicy = value;
	}
	
	/**
	 * @return Returns the current management policy 
	 */
	public static PeMessageSynchronizationPolicy getMessageSynchronizationPolicy() {
		return mMessageSynchronizationPolicy;
	}
}
