/*
 * Decodes TGA image data into a flat array of packed ARGB ints, and encodes such an array back
 * into TGA bytes. loadTarga reads the 18-byte little-endian header into fields, then an optional
 * colour map, then pixels of type 1, 2, 9 or 10, and reverses the rows when the header marks a
 * bottom-left origin. Each load overwrites the header fields and img, so the getters and hasAlpha
 * describe only the latest call. saveTarga does not use that state.
 */
package no.zenriro.hvrc.utils.j3d.collada;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TARGA image loader.
 */
public class TargaLoader {
	/**
	 * Attributes parsed from the .tga file header
	 */
	private int idLength, colorMapType, imageType, colorMapStart,
			colorMapLength, colorMapDepth, xOffset, yOffset, width, height,
			pixelDepth, imageDescriptor;
	/**
	 * Bit 5 of the image descriptor; when set, the first stored row is the top of the image.
	 */
	private static final int VERTICAL_ORIGIN_MASK = 0x20;

	/**
	 * For debugging
	 */
	private String lastFileName = null;

	public void loadTarga(String fileName) {
		try (InputStream stream = new BufferedInputStream(new FileInputStream(fileName))) {
			lastFileName = fileName;
			loadTarga(stream);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nothing propagates: any exception is printed, and img keeps what was decoded so far, or null
	 * if the failure came before allocation.
	 */
	public void loadTarga(InputStream stream) {
		try {
			img = null;
			DataInputStream in = new DataInputStream(stream);
			idLength = in.readUnsignedByte();
			colorMapType = in.readUnsignedByte();
			imageType = in.readUnsignedByte();
			// Header words are little-endian, which is why the local helper is used instead of
			// DataInputStream.readUnsignedShort.
			colorMapStart = readUnsignedShort(in);
			colorMapLength = readUnsignedShort(in);
			colorMapDepth = in.readUnsignedByte();
			xOffset = readUnsignedShort(in);
			yOffset = readUnsignedShort(in);
			width = readUnsignedShort(in);
			height = readUnsignedShort(in);
			pixelDepth = in.readUnsignedByte();
			imageDescriptor = in.readUnsignedByte();
			in.skipBytes(idLength);
			int[] colorMap = null;
			// colorMapStart is not applied, so pixel index 0 selects the first stored entry.
			if (colorMapType == 1) {
				colorMap = new int[colorMapLength];
				for (int i = 0; i < colorMap.length; i++) {
					colorMap[i] = getColor(in, colorMapDepth);
				}
			}
			// Multiplied as long because two 16-bit dimensions can exceed int range; 65535 x 65535
			// is about 4.29 billion.
			long pixelCount = (long) width * height;
			if (pixelCount > Integer.MAX_VALUE) {
				throw new IOException("Image dimensions too large: " + width
						+ "x" + height);
			}
			img = new int[(int) pixelCount];
			if (imageType == 0) {
				// no image data
			} else if (imageType == 1) { // indexed colour (uncompressed)
				for (int i = 0; i < img.length; i++) {
					img[i] = lookupColor(colorMap, in.readUnsignedByte());
				}
			} else if (imageType == 2) { // direct colour (uncompressed)
				for (int i = 0; i < img.length; i++) {
					img[i] = getColor(in, pixelDepth);
				}
			} else if (imageType == 9) { // indexed colour (compressed)
				// Bit 7 of each packet header flags a repeat and the low seven bits hold count
				// minus one: 0x83 repeats one value 4 times, 0x05 is followed by 6 literal values.
				// checkRunLength runs before writing so a packet cannot pass the end of img.
				for (int i = 0; i < img.length;) {
					int val = in.readUnsignedByte();
					boolean rl = (val & 0x80) == 0x80;
					int len = (val & 0x7f) + 1;
					checkRunLength(len, i);
					if (rl) {
						val = lookupColor(colorMap, in.readUnsignedByte());
						while (len-- > 0) {
							img[i++] = val;
						}
					} else {
						while (len-- > 0) {
							img[i++] = lookupColor(colorMap, in.readUnsignedByte());
						}
					}
				}
			} else if (imageType == 10) { // direct colour (compressed)
				for (int i = 0; i < img.length;) {
					int val = in.readUnsignedByte();
					boolean rl = (val & 0x80) == 0x80;
					int len = (val & 0x7f) + 1;
					checkRunLength(len, i);
					if (rl) {
						val = getColor(in, pixelDepth);
						while (len-- > 0) {
							img[i++] = val;
						}
					} else {
						while (len-- > 0) {
							img[i++] = getColor(in, pixelDepth);
						}
					}
				}
			} else { // monochrome
				System.out.println("Monochrome tga not supported.");
				java.lang.Thread.dumpStack();
			}

			// vertical flip
			if ((imageDescriptor & VERTICAL_ORIGIN_MASK) == 0) {
				flipAroundX();
			}
		} catch (IOException ex) {
			System.out.println("IOException reading targa file " + lastFileName);
			ex.printStackTrace();
		} catch (Exception ex) {
			System.out.println("Unknown error reading targa file "
					+ lastFileName);
			ex.printStackTrace();
		} finally {
			lastFileName = null;
		}
	}

	/**
	 * Reverses row order in place by walking each column from both ends until the indices meet.
	 * With width 4 and height 3, column 0 swaps indices 0 and 8, then both reach 4 and the middle
	 * row stays put.
	 */
	public void flipAroundX() {
		int topi, bottomi;
		for (int x = 0; x < width; x++) {
			topi = x;
			bottomi = x + (height - 1) * width;
			while (topi < bottomi) {
				int l = img[topi];
				img[topi] = img[bottomi];
				img[bottomi] = l;
				topi += width;
				bottomi -= width;
			}
		}
	}

	/**
	 * The map is null when colorMapType is not 1; indices are unsigned, so only the upper bound
	 * needs checking.
	 */
	private int lookupColor(int[] colorMap, int index) throws IOException {
		if (colorMap == null || index >= colorMap.length) {
			throw new IOException("Color map index out of range: " + index);
		}
		return colorMap[index];
	}

	private void checkRunLength(int len, int pos) throws IOException {
		if (len > img.length - pos) {
			throw new IOException("Run length exceeds image size");
		}
	}

	/**
	 * Bytes 0x34 then 0x12 give 0x1234.
	 */
	private int readUnsignedShort(DataInputStream in) throws IOException {
		int b1 = in.readUnsignedByte();
		int b2 = in.readUnsignedByte();
		return (b2 << 8) | b1;
	}

	/**
	 * Returns packed ARGB from bytes stored as B, G, R and, at depth 32, A; 24-bit pixels get
	 * opaque alpha. Every other depth is read as 16-bit 1-5-5-5, each 5-bit channel moved to the
	 * top of its byte, so 0xFFFF becomes 0xFFF8F8F8.
	 */
	private int getColor(DataInputStream in, int depth) throws IOException {
		int color;
		if (depth == 32) {
			int b1 = in.readUnsignedByte();
			int b2 = in.readUnsignedByte();
			int b3 = in.readUnsignedByte();
			int b4 = in.readUnsignedByte();
			color = (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
		} else if (depth == 24) {
			int b1 = in.readUnsignedByte();
			int b2 = in.readUnsignedByte();
			int b3 = in.readUnsignedByte();
			color = 0xff000000 | (b3 << 16) | (b2 << 8) | b1;
		} else // any other depth is read as 16-bit
		{
			int hi = readUnsignedShort(in);
			color = ((hi & 0x8000) != 0 ? 0xff000000 : 0x0) | // alpha
					((hi & 0x7C00) << 9) |
					// r
					((hi & 0x03E0) << 6) |
					// g
					((hi & 0x001F) << 3); // b
		}
		return color;
	}

	/**
	 * Decoded pixel data
	 */
	private int[] img;

	public int[] getData() {
		return img;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Indexed types take alpha from the colour map depth, direct types from pixelDepth; only
	 * 32-bit entries count.
	 */
	public boolean hasAlpha() {
		if (imageType == 1 || imageType == 9)
			return colorMapDepth == 32;
		if (imageType == 2 || imageType == 10)
			return pixelDepth == 32;
		return false;
	}

	/**
	 * Write a single pixel
	 */
	private void writeColor(DataOutputStream out, int color, int bitDepth)
			throws IOException {
		// The unsigned shift keeps alpha in 0..255; bytes go out in the B, G, R, A order getColor
		// reads.
		int a = ((color >>> 24));
		int r = ((color >> 16) & 0xff);
		int g = ((color >> 8) & 0xff);
		int b = ((color) & 0xff);
		out.writeByte(b);
		out.writeByte(g);
		out.writeByte(r);
		if (bitDepth == 32)
			out.writeByte(a);
	}

	/**
	 * Writes an unsigned value as a 16-bit word little-endian.
	 */
	private void writeUnsignedShort(DataOutputStream out, int v)
			throws IOException {
		out.writeByte(v & 0xFF);
		out.writeByte((v >> 8) & 0xFF);
	}

	/**
	 * Convert an ARGB pixel array into .TGA file data, optionally RLE compressed
	 */
	public byte[] saveTarga(int[] pix, int w, int h, boolean compressed) {
		try {
			boolean hasAlpha = true;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// Header
			out.writeByte(0); // id length
			out.writeByte(0); // colour map type
			out.writeByte(compressed ? 10 : 2); // image type
			writeUnsignedShort(out, 0); // colour map start
			writeUnsignedShort(out, 0); // colour map size
			out.writeByte(0); // map pixel size
			writeUnsignedShort(out, 0); // x origin
			writeUnsignedShort(out, 0); // y origin
			writeUnsignedShort(out, w); // width
			writeUnsignedShort(out, h); // height

			// Image Depth and Descriptor
			int bitDepth = hasAlpha ? 32 : 24;
			out.writeByte(bitDepth); // bit depth
			out.writeByte((hasAlpha ? 8 : 0) | VERTICAL_ORIGIN_MASK); // image
																		// descriptor
																		// (flip
																		// to
																		// origin
																		// top
																		// left)

			// Image Data
			if (compressed) {
				// A repeat packet is used whenever at least two equal pixels start here, otherwise
				// a literal packet covers the following differing pixels; both counts stop at 128
				// so count minus one fits seven bits.
				for (int i = 0; i < pix.length;) {
					int run = countRun(pix, i, true);
					if (run > 1) { // Write a repeating count and a color
						out.writeByte((1 << 7) | (run - 1));
						writeColor(out, pix[i], bitDepth);
						i += run;
					} else { // Write a varying count and then the colors
						int length = countRun(pix, i, false);
						out.writeByte(length - 1);
						while (length > 0) {
							writeColor(out, pix[i++], bitDepth);
							length--;
						}
					}
				}
			} else {
				for (int i = 0; i < pix.length; i++) {
					writeColor(out, pix[i], bitDepth);
				}
			}
			return bytes.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Count how long the same (repeating==true) or different (false) color
	 * plays on. Helper for saveTarga()
	 */
	private int countRun(int[] p, int start, boolean repeating) {
		// The XOR flips the test: repeating continues while the next pixel equals the last,
		// varying while it differs. For A,B,C,C a varying count from index 0 returns 3, stopping
		// at the pair C,C.
		int last = p[start];
		int len = 1;
		int max = 128;
		while (start + len < p.length
				&& (last == p[start + len]) ^ !repeating && len < max) {
			last = p[start + len];
			len++;
		}
		return len;
	}

	@Override
	public String toString() {
		String str = "";
		str += "idLength=" + idLength + "\n";
		str += "colorMapType=" + colorMapType + "\n";
		str += "imageType=" + imageType + "\n";
		str += "colorMapStart=" + colorMapStart + "\n";
		str += "colorMapLength=" + colorMapLength + "\n";
		str += "colorMapDepth=" + colorMapDepth + "\n";
		str += "xOffset=" + xOffset + "\n";
		str += "yOffset=" + yOffset + "\n";
		str += "width=" + width + "\n";
		str += "height=" + height + "\n";
		str += "pixelDepth=" + pixelDepth + "\n";
		str += "imageDescriptor=" + imageDescriptor + "\n";
		return str;
	}
}
