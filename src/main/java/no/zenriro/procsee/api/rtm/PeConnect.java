package no.zenriro.procsee.api.rtm;

/**
 * This is the enumeration detailing who asked to open a connection to another RTM.
 * For a more general representation of the reason to connect to another RTM again, 
 * see {@link PeConnectionNotify}
 */
public enum PeConnect {

	/**
	 * The other part requested the conenection
	 */
	PeHisRequest(0),
	
	/**
	 * This RTM requested the connection
	 */
	PeMyRequest(1);

	
	/**
	 * The raw value that this enumeration element represents.
	 */
	private final int _value;
	
	/**
	 * Internal constructor that sets the raw value of this enumeration element.
	 * @param value The raw value for this element.
	 */
	private PeConnect(int value){
		// Raw values must match the integers sent by the native core, since convert compares
		// against them.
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
	 * @return	the {@link PeConnect} element for that value
	 */
	public static PeConnect convert(int value){
		// Only 0 maps to PeHisRequest; every other value, including negative or unknown ones,
		// becomes PeMyRequest.
		if ( value == PeConnect.PeHisRequest.value() ){
			return PeConnect.PeHisRequest;
		}
		return PeConnect.PeMyRequest;
	}
		
}
