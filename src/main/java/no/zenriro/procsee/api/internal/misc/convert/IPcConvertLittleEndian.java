package no.zenriro.procsee.api.internal.misc.convert;

/*
 * API class that implements a mechanism to convert basic types to byte-arrays.
 * This is a stateless class so a single global instance of the interface
 * should be enough.
 */
public class IPcConvertLittleEndian implements IPiConvert {

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toBoolean(byte[])
	 */
	@Override
	public boolean toBoolean(byte[] v) {
		// Any nonzero first byte gives true. An empty array throws ArrayIndexOutOfBoundsException.
		return v[0] != 0;
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toByte(byte[])
	 */
	@Override
	public byte toByte(byte[] v) {
		return v[0];
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toShort(byte[])
	 */
	@Override
	public short toShort(byte[] v) {
		// v[0] is the least significant byte: {0x34,0x12} gives 0x1234.
		return (short) (((v[1] & 0xFF) << 8) | (v[0] & 0xFF));
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toInteger(byte[])
	 */
	@Override
	public int toInteger(byte[] v) {
		// For example, {0x78,0x56,0x34,0x12} gives 0x12345678. Masking stops negative bytes from
		// sign-extending over the higher bits.
		return ((v[3] & 0xFF) << 24) | ((v[2] & 0xFF) << 16) |
				((v[1] & 0xFF) << 8) | (v[0] & 0xFF);
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toLong(byte[])
	 */
	@Override
	public long toLong(byte[] v) {
		// The long casts come before the shifts, because an int shifted by 32 or more would wrap.
		return (((long) (v[7] & 0xFF)) << 56) | (((long) (v[6] & 0xFF)) << 48) |
				(((long) (v[5] & 0xFF)) << 40) | (((long) (v[4] & 0xFF)) << 32) |
				(((long) (v[3] & 0xFF)) << 24) | (((long) (v[2] & 0xFF)) << 16) |
				(((long) (v[1] & 0xFF)) << 8) | ((long) v[0] & 0xFF);
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toFloat(byte[])
	 */
	@Override
	public float toFloat(byte[] v) {
		return Float.intBitsToFloat(toInteger(v));
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toDouble(byte[])
	 */
	@Override
	public double toDouble(byte[] v) {
		return Double.longBitsToDouble(toLong(v));
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#toString(byte[])
	 */
	@Override
	public String toString(byte[] v) {
		// Uses the platform default charset, as fromString does.
		return (v == null) ? null : new String(v);
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromBoolean(boolean)
	 */
	@Override
	public byte[] fromBoolean(boolean v) {
		return new byte[] {(byte) (v ? 1 : 0)};
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromByte(byte)
	 */
	@Override
	public byte[] fromByte(byte v) {
		return new byte[] {v};
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromShort(short)
	 */
	@Override
	public byte[] fromShort(short v) {
		// The low byte comes first: 0x1234 gives {0x34,0x12}.
		return new byte[] {
			(byte) (v & 0xFF), (byte) ((v >> 8) & 0xFF)
		};
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromInteger(int)
	 */
	@Override
	public byte[] fromInteger(int v) {
		// >> is an arithmetic shift, but the 0xFF mask keeps only the intended byte, so negative
		// values encode correctly.
		return new byte[] {
			(byte) (v & 0xFF), (byte) ((v >> 8) & 0xFF),
			(byte) ((v >> 16) & 0xFF), (byte) ((v >> 24) & 0xFF)
		};
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromLong(long)
	 */
	@Override
	public byte[] fromLong(long v) {
		return new byte[] {
			(byte) (v & 0xFF), (byte) ((v >> 8) & 0xFF),
			(byte) ((v >> 16) & 0xFF), (byte) ((v >> 24) & 0xFF),
			(byte) ((v >> 32) & 0xFF), (byte) ((v >> 40) & 0xFF),
			(byte) ((v >> 48) & 0xFF), (byte) ((v >> 56) & 0xFF)
		};
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromFloat(float)
	 */
	@Override
	public byte[] fromFloat(float v) {
		// Raw bits keep NaN payloads unchanged.
		return fromInteger(Float.floatToRawIntBits(v));
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromDouble(double)
	 */
	@Override
	public byte[] fromDouble(double v) {
		return fromLong(Double.doubleToRawLongBits(v));
	}

	/* (non-Javadoc)
	 * @see no.zenriro.procsee.api.internal.misc.convert.IPiConvert#fromString(java.lang.String)
	 */
	@Override
	public byte[] fromString(String v) {
		// Encodes with the platform default charset. A null input returns null.
		return (v == null) ? null : v.getBytes();
	}

}
