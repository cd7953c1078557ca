package no.zenriro.procsee.api.rtm;

/**
 * This is the enumeration detailing whether this RTM disconnected gracefully.
 * A broken or faulty connection will be indicated by the value PeBroken, 
 * more detailed giving a reason to opening a disconnection is a PeDisconnectInfo parameter
 * in {@link PiConnectionStateListener#onDisconnect}
 */
public enum PeDisconnect {
	/**
	 * This RTM delivered a goodbye message and disconnected gracefully
	 */
	PeGraceful(0),
	
	/**
	 * This means that the peer or this RTM disconnected, but not gracefully.
	 */
	PeBroken(1);
	
	/**
	 * The raw value that this enumeration element represents.
	 */
	private final int _value;
	
	/**
	 * Internal constructor that sets the raw value of this enumeration element.
	 * @param value The raw value for this element.
	 */
	private PeDisconnect(int value){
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
	 * @return	the {@link PeDisconnect} element for that value
	 */
	public static PeDisconnect convert(int value){
		// Only 0 counts as graceful; 1 and any unknown value are reported as PeBroken.
		if ( value == PeDisconnect.PeGraceful.value() ){
			return PeDisconnect.PeGraceful; 
		}
		return PeDisconnect.PeBroken;
	}
}
