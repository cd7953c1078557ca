/*
 * Operations for adding, editing and removing custom viewpoints, choosing the active viewpoint by
 * object or by name, checking membership and registering change listeners; SimpleViewPointHandler
 * implements them.
 */
package no.zenriro.hvrc.create.util.viewer.viewmanagement.ui;

import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;

public interface ViewpointHandler {

	void addCustomViewpoint(Viewpoint viewpoint);
	
	void customViewpointEdited(Viewpoint viewpoint);
	
	void removeCustomViewpoint(Viewpoint viewpoint);

	Viewpoint setActiveViewpoint(Viewpoint viewpoint);
	
	Viewpoint setActiveViewpoint(String displayName);

	void addViewpointChangeListener(ViewpointChangeListener customViewpointListener);

	boolean hasViewpoint(Viewpoint viewpoint);
	
	Viewpoint getCurrentViewpoint();
	
}
