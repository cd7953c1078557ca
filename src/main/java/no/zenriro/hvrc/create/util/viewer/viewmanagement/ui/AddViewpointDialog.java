/*
 * Asks the user to name a new viewpoint, offering an unused default name built from a counter, and
 * pairs the accepted name with the given transform in a Viewpoint.
 */
package no.zenriro.hvrc.create.util.viewer.viewmanagement.ui;

import java.awt.Component;

import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.camera.CameraI18N;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.utils.j3d.Mat4;

public class AddViewpointDialog {
	/**
	 * Static, so every dialog use in the process shares it; it only advances while a candidate
	 * name is already taken.
	 */
	private static int GLOBAL_VP_COUNTER = 0;
	
	private static int getNextVPIdx() {
		return GLOBAL_VP_COUNTER++;
	}

	public static Viewpoint getViewpoint(Mat4 transformMat4, Component parentComponent) {
		String viewpoint = CameraI18N.getString("Add_Viewpoint");
		String newName = UniqueIdFactory.validateName(getFreeName(), CameraI18N.getString("Please_Enter_A_Viewpoint_Name") + ":", viewpoint, parentComponent);
		// A null name yields a null result, so callers must handle null.
		if (null != newName) {
			return new Viewpoint(newName, transformMat4);
		}
		return null;
	}
	
	private static String getFreeName() {
		String nameBase = CameraI18N.getString("MyViewpoint") + "_";
		String newName = nameBase + GLOBAL_VP_COUNTER;
		// With the counter at 0 and "_0" taken, the first pass rebuilds "_0" and bumps the counter
		// to 1, so the next pass tries "_1".
		while (UniqueIdFactory.contains(newName)) {
			newName = nameBase + getNextVPIdx();
		}
		return newName;
	}
}
