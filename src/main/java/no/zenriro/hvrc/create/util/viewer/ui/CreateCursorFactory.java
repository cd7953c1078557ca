/*
 * Builds six custom cursors from bundled GIF images once, at construction, and hands them out by
 * case-insensitive name lookup. EXAMINE shares the orbit cursor, and any name it does not know
 * falls back to the platform default cursor.
 */
package no.zenriro.hvrc.create.util.viewer.ui;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;

import javax.swing.ImageIcon;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

public class CreateCursorFactory implements CursorFactory {

	public static final String EXAMINE = "EXAMINE";
	public static final String ORBIT = "ORBIT";
	public static final String PAN = "PAN";
	public static final String ZOOM = "ZOOM";
	public static final String FLY = "FLY";
	public static final String ROTATE = "ROTATE";
	public static final String MEASURE = "MEASURE";

	private Cursor defaultCursor;
	private Cursor flyCursor;
	private Cursor orbitCursor;
	private Cursor panCursor;
	private Cursor rotateCursor;
	private Cursor zoomCursor;
	private Cursor measureCursor;


	public CreateCursorFactory() {
		defaultCursor = Cursor.getDefaultCursor();
		flyCursor = makeCursor("/no/zenriro/hvrc/create/util/viewer/images/CursorFly.gif", FLY);
		orbitCursor = makeCursor("/no/zenriro/hvrc/create/util/viewer/images/CursorOrbit.gif", ORBIT); 
		panCursor = makeCursor("/no/zenriro/hvrc/create/util/viewer/images/CursorPan.gif", PAN);
		rotateCursor = makeCursor("/no/zenriro/hvrc/create/util/viewer/images/CursorTilt.gif", ROTATE);
		zoomCursor = makeCursor("/no/zenriro/hvrc/create/util/viewer/images/CursorZoom.gif", ZOOM);
		measureCursor = makeCursor("/no/zenriro/hvrc/create/util/viewer/images/CursorMeasureTool.gif", MEASURE);
	}

	private Cursor makeCursor(String imagePath, String name) {
		Image im = new ImageIcon(getClass().getResource(imagePath)).getImage();
		// The hotspot (15, 15) is the image pixel that marks the pointer position, and every
		// custom cursor here uses the same one.
		Cursor c = new Label().getToolkit().createCustomCursor(im, new Point(15, 15), name);
		return c;
	}

	@Override
	public Cursor getCursor(String name) {
		// Matching ignores case, so "fly" and "Fly" both return the fly cursor. A null name throws
		// here, because equalsIgnoreCase is called on it.
		if (name.equalsIgnoreCase(FLY)) {
			return flyCursor;
		} else if (name.equalsIgnoreCase(ORBIT) || name.equalsIgnoreCase(EXAMINE)) {
			return orbitCursor;
		} else if (name.equalsIgnoreCase(PAN)) {
			return panCursor;
		} else if (name.equalsIgnoreCase(ROTATE)) {
			return rotateCursor;
		} else if (name.equalsIgnoreCase(ZOOM)) {
			return zoomCursor;
		} else if (name.equalsIgnoreCase(MEASURE)) {
			return measureCursor;
		} else if (name.equalsIgnoreCase(DEFAULT)) {
			return defaultCursor;
		} else {
			// An unknown name is reported only when CREATEVersion.DEBUG is set; in every case it
			// still gets the default cursor, like DEFAULT does.
			if (CREATEVersion.DEBUG) System.err.println("No cursor registered for \"" + name + "\", returning default.");
			return defaultCursor;
		}
	}

}
