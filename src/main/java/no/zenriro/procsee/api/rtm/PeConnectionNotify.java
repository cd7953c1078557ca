package no.zenriro.procsee.api.rtm;

/**
 * Detailing a notification to an {@link PcRTM}
 * @see PiConnectionStateListener#onNotify
 */
public enum PeConnectionNotify{
	
	/**
	 * This means that this RTM has initiated connection establishment to other RTMs.
	 */
	PeConnecting(0);
	
	/**
	 * The raw value that this enumeration element represents.
	 */
	private final int _value;
	
	/**
	 * Internal constructor that sets the raw value of this enumeration element.
	 * @param value The raw value for this element.
	 */
	private PeConnectionNotify(int value){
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
	 * @return	the {@link PeConnectionNotify} element for that value
	 */
	public static PeConnectionNotify convert(int value){
		// The argument is ignored: PeConnecting is the only element, so every raw value maps to
		// it. Adding an element means this must start comparing values.
		return PeConnectionNotify.PeConnecting;
	}
}
