package no.zenriro.hvrc.create.util.viewer.viewmanagement;

import org.jogamp.java3d.Transform3D;

/**
 * Callback receiving the updated transform whenever a viewpoint moves.
 */
public interface ViewpointListener {

    /**
     * Notifies the listener that the viewpoint has moved.
     * @param vr the new updated position of the viewpoint.
     */
    void viewPointMoved(Transform3D vr);
}
