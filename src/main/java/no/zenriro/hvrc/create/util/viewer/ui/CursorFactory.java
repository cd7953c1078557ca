/*
 * Looks up cursors by name; DEFAULT names the plain fallback cursor.
 */
package no.zenriro.hvrc.create.util.viewer.ui;

import java.awt.Cursor;

public interface CursorFactory {
	public static final String DEFAULT = "DEFAULT";
	
	public Cursor getCursor(String cursorType); 

}
