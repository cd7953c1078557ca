package no.zenriro.procsee.api.internal.misc.convert;

/*
 * API interface that implements a mechanism to convert basic types to/from byte-arrays. 
 */
public interface IPiConvert {
	/** 
	 * Converted boolean
	 * @return The boolean value from the byte array
	 */
	public boolean toBoolean(byte[] v);
	/** 
	 * Converted byte
	 * @return The byte value from the byte array
	 */
	public byte toByte(byte[] v);
	/** 
	 * Converted short
	 * @return The short value from the byte array
	 */
	public short toShort(byte[] v);
	/** 
	 * Converted integer
	 * @return The int value from the byte array
	 */
	public int toInteger(byte[] v);
	/** 
	 * Converted long
	 * @return The long value from the byte array
	 */
	public long toLong(byte[] v);
	/** 
	 * Converted float
	 * @return The float value from the byte array
	 */
	public float toFloat(byte[] v);
	/** 
	 * Converted double
	 * @return The double value from the byte array
	 */
	public double toDouble(byte[] v);
	/** 
	 * Converted string
	 * @return The string value from the byte array
	 */
	public String toString(byte[] v);

	/** 
	 * Converted boolean
	 * @return The byte array representation of the given boolean value
	 */
	public byte[] fromBoolean(boolean v);
	/** 
	 * Converted byte
	 * @return The byte array representation of the given byte value
	 */
	public byte[] fromByte(byte v);
	/** 
	 * Converted short
	 * @return The byte array representation of the given short value
	 */
	public byte[] fromShort(short v);
	/** 
	 * Converted int
	 * @return The byte array representation of the given int value
	 */
	public byte[] fromInteger(int v);
	/** 
	 * Converted long
	 * @return The byte array representation of the given long value
	 */
	public byte[] fromLong(long v);
	/** 
	 * Converted float
	 * @return The byte array representation of the given float value
	 */
	public byte[] fromFloat(float v);
	/** 
	 * Converted double
	 * @return The byte array representation of the given double value
	 */
	public byte[] fromDouble(double v);
	/** 
	 * Converted string
	 * @return The byte array representation of the given string value
	 */
	public byte[] fromString(String v);
}
