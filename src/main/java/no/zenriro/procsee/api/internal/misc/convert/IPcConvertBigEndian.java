package no.zenriro.procsee.api.internal.misc.convert;

/*
 * API class that implements a mechanism to convert basic types to byte-arrays.
 * This is a stateless class so a single global instance of the interface
 * should be enough.
 */
public class IPcConvertBigEndian implements IPiConvert
{
	/**
	 * toBoolean
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toBoolean(byte[])
	 */
	public boolean toBoolean(byte[] v)
	{
		// Any nonzero first byte gives true. Bytes after the first are ignored, and an empty array
		// throws ArrayIndexOutOfBoundsException.
		return v[0] != 0;
	}

	/**
	 * toByte
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toByte(byte[])
	 */
	public byte toByte(byte[] v)
	{
		return v[0];
	}

	/**
	 * toShort
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toShort(byte[])
	 */
	public short toShort(byte[] v)
	{
		// Masking with 0xFF stops sign extension. For example, {0x12,0x34} gives 0x1234 and
		// {0xFF,0xFE} gives -2.
		return (short) ((v[0] & 0xFF) << 8 | (v[1] & 0xFF));
	}

	/**
	 * toInteger
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toInteger(byte[])
	 */
	public int toInteger(byte[] v)
	{
		return ((v[0] & 0xFF) << 24) | ((v[1] & 0xFF) << 16) | ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
	}

	/**
	 * toLong
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toLong(byte[])
	 */
	public long toLong(byte[] v)
	{
		// Each byte is widened to long before shifting. An int shift by 56 would wrap modulo 32
		// and put the byte in the wrong place.
		return ((long) (v[0] & 0xFF) << 56) | ((long) (v[1] & 0xFF) << 48) | ((long) (v[2] & 0xFF) << 40)
				| ((long) (v[3] & 0xFF) << 32) | ((long) (v[4] & 0xFF) << 24) | ((long) (v[5] & 0xFF) << 16)
				| ((long) (v[6] & 0xFF) << 8) | ((long) v[7] & 0xFF);
	}

	/**
	 * toFloat
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toFloat(byte[])
	 */
	public float toFloat(byte[] v)
	{
		// Reinterprets the four bytes as IEEE 754 bits; the number is not converted.
		return Float.intBitsToFloat(toInteger(v));
	}

	/**
	 * toDouble
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toDouble(byte[])
	 */
	public double toDouble(byte[] v)
	{
		return Double.longBitsToDouble(toLong(v));
	}

	/**
	 * toString
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toString(byte[])
	 */
	public String toString(byte[] v)
	{
		// Decodes with the platform default charset, so the result matches fromString only on a
		// JVM with the same default.
		return v==null ? null : new String(v);
	}

	/**
	 * fromBoolean
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromBoolean(boolean)
	 */
	public byte[] fromBoolean(boolean v)
	{
		return new byte[] {(byte) (v ? 1 : 0)};
	}

	/**
	 * fromByte
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromByte(byte)
	 */
	public byte[] fromByte(byte v)
	{
		return new byte[] {v};
	}

	/**
	 * fromShort
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromShort(short)
	 */
	public byte[] fromShort(short v)
	{
		// The most significant byte comes first: 0x1234 gives {0x12,0x34}.
		return new byte[] {
			(byte) ((v >> 8) & 0xFF), (byte) ((v & 0xFF))
		};
	}

	/**
	 * fromInteger
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromInteger(int)
	 */
	public byte[] fromInteger(int v)
	{
		return new byte[] {
			(byte) ((v >> 24) & 0xFF),
			(byte) ((v >> 16) & 0xFF), (byte) ((v >> 8) & 0xFF),
			(byte) ((v & 0xFF))
		};
	}

	/**
	 * fromLong
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromLong(long)
	 */
	public byte[] fromLong(long v)
	{
		return new byte[] {
			(byte) ((v >> 56) & 0xFF), (byte) ((v >> 48) & 0xFF),
			(byte) ((v >> 40) & 0xFF), (byte) ((v >> 32) & 0xFF),
			(byte) ((v >> 24) & 0xFF), (byte) ((v >> 16) & 0xFF),
			(byte) ((v >> 8) & 0xFF), (byte) (v & 0xFF)
		};
	}

	/**
	 * fromFloat
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromFloat(float)
	 */
	public byte[] fromFloat(float v)
	{
		// Raw bits keep NaN payloads, which floatToIntBits would collapse into one canonical NaN.
		return fromInteger(Float.floatToRawIntBits(v));
	}

	/**
	 * fromDouble
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromDouble(double)
	 */
	public byte[] fromDouble(double v)
	{
		return fromLong(Double.doubleToRawLongBits(v));
	}

	/**
	 * fromString
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromString(java.lang.String)
	 */
	public byte[] fromString(String v)
	{
		// Encodes with the platform default charset. A null input returns null.
		return v==null ? null : v.getBytes();
	}
}
