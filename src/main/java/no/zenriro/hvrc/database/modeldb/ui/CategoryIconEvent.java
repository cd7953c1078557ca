/*
 * Immutable event, having no setters, that carries a category name and a command code (CATEGORY_UP
 * or CATEGORY_SELECTED) from a CategoryIcon press to its listeners.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.util.EventObject;

public class CategoryIconEvent extends EventObject {
	public static final int CATEGORY_UP = 130000;
	public static final int CATEGORY_SELECTED = 130010;

	private int command;
	private String categoryName;

	public CategoryIconEvent(Object source, String categoryName, int command) {
		super(source);
		this.categoryName = categoryName;
		this.command = command;
	}

	public int getCommand() {
		return command;
	}

	/**
	 * @return the name of the category
	 */
	public String getCategoryName() {
		return categoryName;
	}
}
