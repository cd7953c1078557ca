/*
 * Callbacks fired by Viewpoint; viewpointsChanged receives null once the list is empty.
 */
package no.zenriro.hvrc.navigation;

import java.util.Vector;

public interface ViewpointListener {
    public void viewpointsChanged(Vector viewpoints);
    public void viewpointAdded(ViewpointData vp);
    public void viewpointRemoved(ViewpointData vp);

}
