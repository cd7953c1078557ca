package no.zenriro.procsee.api.rtm;

/**
 * This is the enumeration detailing why a connection to an {@link PcRTM}
 * @see PiConnectionStateListener#onDisconnect
 */
public enum PeDisconnectInfo {
	
	/**
	 * The other part requested to disconnect
	 */
	PeHisRequest(0),
	
	/**
	 * This RTM requested to disconnect
	 */
	PeMyRequest(1), 
	
	/**
	 * The line was broken
	 */
	PeBrokenLine(2), 
	
	/**
	 * The FIFO buffer was full when attempting to write data to it
	 */
	PeFifoFull(3), 
	
	/**
	 * A COMIX error occured with the conenction
	 */
	PeComixError(4), 
	
	/**
	 *  Fx. A Ping was not sent in time
	 */
	PeMissingPing(5),
	
	/**
	 * The other end did not reply
	 */
	PeNoReply(6), 
	
	/**
	 * Another conenction with the same address is open
	 */
	PeRepeatedConnection(7);

	
	/**
	 * The raw value that this enumeration element represents.
	 */
	private final int _value;
	
	/**
	 * Internal constructor that sets the raw value of this enumeration element.
	 * @param value The raw value for this element.
	 */
	private PeDisconnectInfo(int value){
		_value = value;
	}
	
	/**
	 * Returns the raw value of this enumeration element.
	 * @return The raw value of this enumeration element.
	 */
	public int value(){
		return _value;
	}
	
	/**
	 * This method will convert an int representation into its enum element.
	 * @param value The integer value of the corresponding element to be returned. 
	 * @return	the {@link PeDisconnectInfo} element for that value
	 */
	public static PeDisconnectInfo convert(int value){
		// Values 0 to 6 are matched in order; 7 and any value outside 0 to 7 fall through to
		// PeRepeatedConnection. A new element needs its own branch here, or it will be reported as
		// PeRepeatedConnection.
		if ( value == PeDisconnectInfo.PeHisRequest.value() )
			return PeDisconnectInfo.PeHisRequest;
		else if ( value == PeDisconnectInfo.PeMyRequest.value() )
			return PeDisconnectInfo.PeMyRequest;
		else if ( value == PeDisconnectInfo.PeBrokenLine.value() )
			return PeDisconnectInfo.PeBrokenLine;
		else if ( value == PeDisconnectInfo.PeFifoFull.value() )
			return PeDisconnectInfo.PeFifoFull;
		else if ( value == PeDisconnectInfo.PeComixError.value() )
			return PeDisconnectInfo.PeComixError;
		else if ( value == PeDisconnectInfo.PeMissingPing.value() )
			return PeDisconnectInfo.PeMissingPing;
		else if ( value == PeDisconnectInfo.PeNoReply.value() )
			return PeDisconnectInfo.PeNoReply;
		else return PeRepeatedConnection;
	}

}
