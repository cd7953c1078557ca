/*
 * Receives viewer transforms as they update, and the final one when a transition ends.
 */
package no.zenriro.hvrc.navigation;

import org.jogamp.java3d.Transform3D;

public interface FrameUpdateListener {
    
    public void viewerPositionUpdated(Transform3D tf);
    
    public void transitionEnded(Transform3D finalTransform);
    
}
