package no.zenriro.procsee.api.internal.misc.convert;

/**
 * Factory which should be used to create the instance to be used
 * by applications. It will resolve it depending on which byte order
 * is supported by JVM.
 */
public class IPcConvertFactory
{
	/**
	 * Method which creates an instance of the byte-converter API
	 * for this system
	 * @return Converter instance
	 */
	public static IPiConvert create()
	{
		// The choice follows this machine's native byte order. The arrays match host memory
		// layout, not a fixed wire order.
		java.nio.ByteOrder b = java.nio.ByteOrder.nativeOrder();
		if (b.equals(java.nio.ByteOrder.BIG_ENDIAN)) {
			return new IPcConvertBigEndian();
		}
		return new IPcConvertLittleEndian();
	}
}
