/*
 * Fixed set of three radiological categories. Each carries a display name, a numeric rank used to
 * pick the worse of two categories, and the highlight colour and transparency to draw it with. The
 * private constructor makes HIGH, LOW and NONE the only instances.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.Color;

public class Category {
	public static final Category HIGH = new Category("High", 2.0f, Color.RED, 0.3f);
	public static final Category LOW = new Category("Low", 1.0f, Color.YELLOW, 0.25f);
	public static final Category NONE = new Category("None", 0.0f, Color.GREEN, 0.5f);

	public final String description;
	public final float value;
	public final Color color;
	public final float transparency;

	private Category(String description, float value, Color color, float transparency) {
		this.description = description;
		this.value = value;
		this.color = color;
		this.transparency = transparency;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Case-insensitive; any other string, including null, maps to NONE.
	 */
	public static Category fromString(String s) {
		if ("high".equalsIgnoreCase(s)) {
			return Category.HIGH;
		}
		if ("low".equalsIgnoreCase(s)) {
			return Category.LOW;
		}
		return Category.NONE;
	}

}
