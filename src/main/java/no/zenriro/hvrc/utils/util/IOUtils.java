/*
 * Reads a stream to its end in 1 KB chunks and returns all the bytes. The stream is left open.
 */
package no.zenriro.hvrc.utils.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	public static byte[] readFully(InputStream isIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];

		int len = -1;
		while ((len = isIn.read(buf)) != -1) {
			out.write(buf, 0, len);
		}

		return out.toByteArray();
	}

}
