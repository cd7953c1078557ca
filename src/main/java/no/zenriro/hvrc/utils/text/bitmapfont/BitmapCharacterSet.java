/*
 * Gathers everything parsed from one font file: the info and common headers, the image pages, the
 * glyphs keyed by character, and the kerning pairs. BitmapUtils.parseStream fills the public
 * fields and loadTextures then attaches a texture to each page. The nested BitmapFonts enum gives
 * cached access to the bundled fonts. getTexture falls back to the shared error texture when no
 * page is usable.
 */
package no.zenriro.hvrc.utils.text.bitmapfont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jogamp.java3d.Texture;

public class BitmapCharacterSet {
	public BitmapInfo info;
	public BitmapCommon common;
	public List<BitmapPage> pages = new ArrayList<BitmapPage>();
	/**
	 * Holds the count from the "chars" line as declared; it is not compared with the size of
	 * characters.
	 */
	public int charCount = 0;
	/**
	 * Glyphs that share an id overwrite each other, so the last "char" line read wins.
	 */
	public HashMap<Character, BitmapCharacter> characters = new HashMap<Character, BitmapCharacter>();

	public int kerningCount = 0;
	public List<BitmapKerning> kernings = new ArrayList<BitmapKerning>();

	public BitmapCharacter getCharacter(char c) {
		// Returns null for a character that the font does not contain.
		return characters.get(c);
	}

	/**
	 * Linear scan over kernings that returns the first matching pair, or null when the pair has no
	 * kerning entry.
	 */
	public BitmapKerning getKerning(int firstId, int secondId) {
		for (BitmapKerning bk : kernings)
			if (bk.firstId == firstId && bk.secondId == secondId)
				return bk;
		return null;
	}

	/**
	 * Each constant names two files under BitmapUtils.DEFAULT_FONT_PATH. The first is the
	 * distance-field variant and the second is the plain one.
	 */
	public static enum BitmapFonts {
		ArialBlack("ArialBlackMulti-1024x1024.fnt", "ArialBlackMulti-NoDistField-1024x1024.fnt"),
		Consolas("ConsolasASCII-1024x1024.fnt", "ConsolasASCII-NoDistField-1024x1024.fnt"),
		TimesNewRoman("TimesNewRomanASCII-1024x1024.fnt", "TimesNewRomanASCII-NoDistField-1024x1024.fnt");

		private final String fontDistanceField;
		private final String normalFont;

		BitmapFonts(String fontDistanceField, String normalFont) {
			this.fontDistanceField = fontDistanceField;
			this.normalFont = normalFont;
		}

		public BitmapCharacterSet getDistanceFieldFont() {
			return BitmapUtils.getCachedBitmapCharSet(this.fontDistanceField);
		}

		public BitmapCharacterSet getNormalFont() {
			return BitmapUtils.getCachedBitmapCharSet(this.normalFont);
		}
	}

	public Texture getTexture() {
		if (this.pages.isEmpty()) {
			System.err.println("Could not get texture for BitmapPage because BitmapCharacterSet does not contain any pages");
			return BitmapUtils.getErrorTexture();
		}

		// Only the first page is used here, so glyphs on other pages need the overload that takes
		// a page.
		return getTexture(this.pages.get(0));
	}

	public Texture getTexture(BitmapPage page) {
		if (page == null) {
			System.err.println("Could not get texture for BitmapPage because page is null");
			return BitmapUtils.getErrorTexture();
		}

		// This can be null when loadTextures never ran for the page, for example after a
		// MalformedURLException.
		return page.texture;
	}
}
