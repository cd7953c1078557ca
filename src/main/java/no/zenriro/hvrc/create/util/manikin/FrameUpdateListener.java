/*
 * Receives each updated viewer transform and the final transform of a transition.
 */
package no.zenriro.hvrc.create.util.manikin;

import org.jogamp.java3d.Transform3D;

public interface FrameUpdateListener {
	public void viewerPositionUpdated(Transform3D pt3d);
	
	public void transitionEnded(Transform3D pt3d);
}
