package no.zenriro.procsee.api.rtm;

/**
 * Detailing an error that has occured in a connection to an {@link PcRTM}
 * @see PiConnectionStateListener#onError
 */
public enum PeConnectionError {
	/**
	 * The other part has incompatible protocol
	 */
	PeIncompatible(0),

	/**
	 * A timeout has occured, fx. an anticipated ping has not occured
	 */
	PeTimeout(1),

	/**
	 * The other part is not having a server name. It cannot accept connections and is therefore a pure client.
	 */
	PePureClient(2);
	
	/**
	 * The raw value that this enumeration element represents.
	 */
	private final int _value;
	
	/**
	 * Internal constructor that sets the raw value of this enumeration element.
	 * @param value The raw value for this element.
	 */
	private PeConnectionError(int value){
		_value = value;
	}
	
	/**
	 * Returns the raw value of this enumeration element.
	 * @return The raw value of this enumberation element.
	 */
	public int value(){
		return _value;
	}
	
	/**
	 * This method will convert an int representation into its enum element.
	 * @param value The integer value of the corresponding element to be returned. 
	 * @return	the {@link PeConnectionError} element for that value
	 */
	public static PeConnectionError convert(int value){
		// Only 0 and 1 are matched explicitly; any other value, not just 2, falls through to
		// PePureClient. A new element needs its own branch here.
		if ( value == PeConnectionError.PeIncompatible.value() ){
			return PeConnectionError.PeIncompatible;
		}
		if ( value == PeConnectionError.PeTimeout.value() ){
			return PeConnectionError.PeTimeout;
		}
		return PeConnectionError.PePureClient;
	}
	
}
