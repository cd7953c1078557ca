/*
 * Callback through which SelectedObjectInfoPanel reports committed position transforms and
 * rotation angles in radians.
 */
package no.zenriro.hvrc.create.layouttool.ui.objectinfo;

import java.awt.Component;

import org.jogamp.java3d.Transform3D;

public interface TransformListener {
	void transformChanged(Component source, Transform3D transform);
	void rotationChanged(Component source, double rotation);
}
