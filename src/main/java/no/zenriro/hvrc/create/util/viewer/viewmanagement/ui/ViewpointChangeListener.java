/*
 * Callbacks that a viewpoint handler fires when viewpoints are added, edited, removed, cleared or
 * selected; only the pre-selection hook has an empty default.
 */
package no.zenriro.hvrc.create.util.viewer.viewmanagement.ui;

import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;

public interface ViewpointChangeListener {
	
    default void viewpointWillBeSelected(Viewpoint vp) {}
	
	void viewpointSelected(Viewpoint vp);
	
	void viewpointAdded(Viewpoint vp);
	
	void viewpointEdited(Viewpoint vp);
	
	void viewpointRemoved(Viewpoint vp);
	
	void allViewpointsRemoved();
}
