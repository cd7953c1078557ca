/*
 * Loads text font descriptions and their atlas images into BitmapCharacterSet objects.
 * getCachedBitmapCharSet finds a file by name under DEFAULT_FONT_PATH and stores each result in a
 * static map. loadCharSet opens the URL, parseStream sends each line to a parser by its first
 * word, and loadTextures resolves every page image next to the font file and turns it into a Java
 * 3D texture. Load failures are printed rather than thrown, and an empty set, a blank image or a
 * red error texture is used in their place.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import no.zenriro.hvrc.utils.imageutil.ImageUtil;

import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.image.TextureLoader;

public class BitmapUtils {
	// Storage folder for the fonts (other fonts can only be loaded manually)
	public static String DEFAULT_FONT_PATH = "no/zenriro/hvrc/utils/text/bitmapfont/fonts/";

	/**
	 * The cache is keyed by file name relative to DEFAULT_FONT_PATH and shared by all callers.
	 * freeCaches empties it, so the next request reloads from disk.
	 */
	static HashMap<String, BitmapCharacterSet> cachedCharSets = new HashMap<String, BitmapCharacterSet>();

	static void freeCaches() {
		cachedCharSets.clear();
	}

	static BitmapCharacterSet getCachedBitmapCharSet(String filename) {
		// A missing resource gives a null URL. loadCharSet then returns an empty set, and that set
		// is cached too, so later calls do not look for the file again until freeCaches is called.
		if (!cachedCharSets.containsKey(filename)) {
			URL url = ClassLoader.getSystemResource(DEFAULT_FONT_PATH + filename);
			cachedCharSets.put(filename, loadCharSet(url));
		}

		return cachedCharSets.get(filename);
	}

	/**
	 * Returns an empty set, never null, when the URL is null or cannot be opened.
	 */
	public static BitmapCharacterSet loadCharSet(URL url) {
		BitmapCharacterSet set = new BitmapCharacterSet();
		if (url != null) {
			Scanner sc;
			try {
				sc = new Scanner(url.openStream());
				set = parseStream(sc);
				sc.close();

				if (set != null)
					loadTextures(set, url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return set;
	}

	static BitmapCharacterSet parseStream(Scanner sc) {
		BitmapCharacterSet set = new BitmapCharacterSet();

		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			// If line is not empty
			if (line.length() > 0) {
				// Split the line in TYPE and DATA
				String[] lineSplit = line.split("\\s", 2);
				// If the line contains TYPE and DATA
				if (lineSplit.length >= 2) {
					String type = lineSplit[0];
					String data = lineSplit[1];
					// Handle lines based on TYPE
					if (type.equalsIgnoreCase("info")) {
						set.info = BitmapInfo.parse(data);
					} else if (type.equalsIgnoreCase("common")) {
						set.common = BitmapCommon.parse(data);
					} else if (type.equalsIgnoreCase("page")) {
						set.pages.add(BitmapPage.parse(data));
					} else if (type.equalsIgnoreCase("chars")) {
						set.charCount = parseChars(data);
					} else if (type.equalsIgnoreCase("char")) {
						BitmapCharacter c = BitmapCharacter.parse(data);
						// The map key is the id already narrowed to a char by
						// BitmapCharacter.setValue.
						set.characters.put(c.c, c);
					} else if (type.equalsIgnoreCase("kernings")) {
						set.kerningCount = parseKernings(data);
					} else if (type.equalsIgnoreCase("kerning")) {
						set.kernings.add(BitmapKerning.parse(data));
					} else
						System.err.println("BitmapUtils TYPE=" + type + " IS NOT SUPPORTED");
				}
			}
		}
		return set;
	}

	/**
	 * Returns the value of the first "count" key, or 0 when no such key is present.
	 */
	static int parseChars(String data) {
		String[] dataLine = parseDataLine(data);
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			if (key.equalsIgnoreCase("count")) {
				return Integer.parseInt(value);
			}
		}
		return 0;
	}

	static int parseKernings(String data) {
		String[] dataLine = parseDataLine(data);
		for (int i = 0; i < dataLine.length; i += 2) {
			String key = dataLine[i];
			String value = dataLine[i + 1];
			if (key.equalsIgnoreCase("count")) {
				return Integer.parseInt(value);
			}
		}
		return 0;
	}

	/**
	 * Splits on each single whitespace character and keeps only tokens that split into exactly two
	 * parts on "=". So "x=5" is kept, while "a=b=c", a bare word, or "key=" (whose trailing empty
	 * part String.split drops) are all discarded. The result alternates key and value.
	 */
	static String[] parseDataLine(String data) {
		List<String> l = new ArrayList<String>();
		String[] split = data.split("\\s");
		for (String s : split) {
			String[] split2 = s.split("=");
			if (split2.length == 2) {
				String key = split2[0];
				String value = split2[1];
				l.add(key);
				l.add(value);
			}
		}
		return l.toArray(new String[0]);
	}

	/**
	 * A page whose URL cannot be built is logged and keeps a null image and texture. The remaining
	 * pages still load.
	 */
	static void loadTextures(BitmapCharacterSet set, URL url) {
		for (BitmapPage page : set.pages) {
			URL constructedURL;
			try {
				constructedURL = constructURL(page, url);
				BufferedImage img = loadBufImg(constructedURL);
				page.setBufImg(img);
				page.setTexture(loadTexture(img, false));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	static URL constructURL(BitmapPage page, URL baseURL) throws MalformedURLException {
		// Drops the last path segment and appends the page file. For example, ".../fonts/a.fnt"
		// with imageFile "a_0.png" becomes ".../fonts/a_0.png", keeping the protocol, host and
		// port.
		String basePath = baseURL.getPath().substring(0, baseURL.getPath().lastIndexOf("/"));
		return new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getPort(), basePath + "/" + page.imageFile);
	}

	public static BufferedImage loadBufImg(URL url) {
		BufferedImage bi = ImageUtil.readImage(url);

		// When reading fails, an 8x8 ARGB image is used instead. Its pixels start at zero, so it
		// is fully transparent.
		if (bi == null) {
			System.err.println(BitmapUtils.class.getSimpleName() + ": Failed to load texture: " + url.getPath());
			bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		}

		return bi;
	}

	/**
	 * When mipMapped is true, TextureLoader.GENERATE_MIPMAP is passed. Font pages are always
	 * loaded with false.
	 */
	public static Texture loadTexture(BufferedImage bi, boolean mipMapped) {
		TextureLoader tl;

		if (mipMapped) {
			tl = new TextureLoader(bi, TextureLoader.GENERATE_MIPMAP);
		} else {
			tl = new TextureLoader(bi);
		}

		return tl.getTexture();
	}

	/**
	 * Built lazily on the first call and then shared by every caller.
	 */
	static Texture errorTexture;

	public static Texture getErrorTexture() {
		if (errorTexture == null) {
			BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			// An opaque red fill makes a missing texture obvious on screen.
			g.setColor(new Color(1f, 0f, 0f, 1f));
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			errorTexture = loadTexture(bi, false);
		}
		return errorTexture;
	}

	/**
	 * Runs the full load path on a test font. The leading slash makes Class.getResource look from
	 * the classpath root.
	 */
	public static void main(String[] args) {
		// Test font path
		loadCharSet(BitmapUtils.class.getResource("/no/zenriro/hvrc/utils/text/bitmapfont/fonts/test.fnt"));
	}
}
