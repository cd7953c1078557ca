/*
 * Holds a list of default viewpoints and a list of custom viewpoints, and tracks the active and
 * the previous viewpoint. Selecting a viewpoint animates the camera TransformGroup to that
 * viewpoint's transform through a ViewpointTransition lasting 600 units. Each add, edit, remove,
 * clear and selection is forwarded to the registered listeners in registration order. Lookup by
 * name searches only the defaults, while hasViewpoint searches only the customs.
 */
package no.zenriro.hvrc.create.util.viewer.viewmanagement.ui;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

public class SimpleViewPointHandler implements ViewpointHandler {
	private static final int transitionTime = 600;
	private final View view;
	private final TransformGroup viewTG;
	private final ViewpointTransition viewpointTransition;
	private final List<Viewpoint> defaultViewpoints = new ArrayList<Viewpoint>();
	private final List<Viewpoint> customViewpoints = new ArrayList<Viewpoint>();
	private final List<ViewpointChangeListener> vpcListeners = new ArrayList<ViewpointChangeListener>();
	private Viewpoint currentViewpoint = null; // current viewpoint
	private Viewpoint prevViewpoint = null;
	
	public SimpleViewPointHandler(View view, TransformGroup viewTG) {
		super();
		this.view = view;
		this.viewTG = viewTG;
		this.viewpointTransition = new ViewpointTransition(viewTG);
	}

	public void setDefaultViewpoints(List<Viewpoint> viewpoints) {
		resetCurrentAndPreviousViewpoint();
		this.defaultViewpoints.clear();
		this.defaultViewpoints.addAll(viewpoints);
		// Listeners hear of each new default, but the defaults just cleared are dropped without a
		// removal event.
		viewpoints.forEach(this::notifyListenersViewpointAdded);			
	}

	private void notifyListenersViewpointAdded(Viewpoint vp) {
		this.vpcListeners.forEach(vpc -> vpc.viewpointAdded(vp));
	}

	private void notifyListenersViewpointRemoved(Viewpoint vp) {
		this.vpcListeners.forEach(vpc -> vpc.viewpointRemoved(vp));
	}

	@Override
	public void addCustomViewpoint(Viewpoint viewpoint) {
		this.customViewpoints.add(viewpoint);
		notifyListenersViewpointAdded(viewpoint);
	}

	@Override
	public void customViewpointEdited(Viewpoint viewpoint) {
		this.vpcListeners.forEach(vpc -> vpc.viewpointEdited(viewpoint));
	}

	@Override
	public void removeCustomViewpoint(Viewpoint vp) {
		// Both references are cleared so that neither keeps pointing at a viewpoint that is no
		// longer held.
		if (this.prevViewpoint == vp) {
			this.prevViewpoint = null;
		}
		if (this.currentViewpoint == vp) {
			this.currentViewpoint = null;
		}
		this.customViewpoints.remove(vp);
		notifyListenersViewpointRemoved(vp);
	}

	/**
	 * Clears state silently; clearAllViewpoints is the variant that first tells listeners that all
	 * viewpoints were removed.
	 */
	public void resetAllViewpoints() {
		resetCurrentAndPreviousViewpoint();
		this.defaultViewpoints.clear();
		this.customViewpoints.clear();
	}

	private void resetCurrentAndPreviousViewpoint() {
		this.prevViewpoint = null;
		this.currentViewpoint = null;
	}

	public void clearAllViewpoints() {
		this.vpcListeners.forEach(ViewpointChangeListener::allViewpointsRemoved);
		resetAllViewpoints();
	}

	@Override
	public Viewpoint setActiveViewpoint(Viewpoint viewpoint) {
		if (viewpoint == null) {
			if (CREATEVersion.DEBUG) {
			    System.err.println("Cannot set null viewpoint as active viewpoint.");
			}			
			return null;
		}
		// Listeners are warned before any state changes.
		this.vpcListeners.forEach(vpc -> vpc.viewpointWillBeSelected(viewpoint));
		this.prevViewpoint = this.currentViewpoint;
		// When switching away, the live camera transform is written back into the old viewpoint,
		// so returning to it resumes from where the user left it; reselecting the same viewpoint
		// resets it instead.
		if (this.currentViewpoint != null && this.currentViewpoint != viewpoint) {
			applyCurrentViewTransform(this.currentViewpoint);
		}
		if (this.currentViewpoint == viewpoint) {
			this.currentViewpoint.reset();
		}
		this.currentViewpoint = viewpoint;
		doViewpointTransition(viewpoint);
		for (ViewpointChangeListener vpc : this.vpcListeners) {
		    vpc.viewpointSelected(this.currentViewpoint);
        }
		return viewpoint;
	}

    private void doViewpointTransition(Viewpoint viewpoint) {
		this.viewpointTransition.transitionTo(this.viewTG, viewpoint.transform, transitionTime);
	}

	public void applyCurrentViewTransform(Viewpoint viewpoint) {
		// Overwrites the viewpoint's own transform in place with the current camera transform.
		this.viewTG.getTransform(viewpoint.transform);
	}

	@Override
	public Viewpoint setActiveViewpoint(String viewpointId) {
		// An unknown name, or one held only by a custom viewpoint, gives null, which the null
		// check above rejects with a null return.
		return setActiveViewpoint(getViewpoint(viewpointId));
	}

	@Override
	public void addViewpointChangeListener(ViewpointChangeListener vpcl) {
		vpcListeners.add(vpcl);
	}

	@Override
	public boolean hasViewpoint(Viewpoint vp) {
		// Matches by name rather than identity and only among custom viewpoints; a null argument
		// gives false.
		return vp != null  && customViewpoints.stream().parallel().filter(viewpoint -> viewpoint.getName().equals(vp.getName())).findFirst().isPresent();
	}
	
	private Viewpoint getViewpoint(String displayName) {
		for (Viewpoint vp : this.defaultViewpoints) {
			if (vp.getName().equals(displayName)) {
				return vp;
			}
		}
		return null;
	}

	public ViewpointTransition getViewpointTransition() {
		return this.viewpointTransition;
	}

	public void resetCurrentViewpoint() {
		// Does nothing when no viewpoint is active; otherwise it resets the viewpoint and animates
		// the camera back to it.
		if (this.currentViewpoint != null) {
			this.currentViewpoint.reset();
			doViewpointTransition(this.currentViewpoint);
		}
	}
	
	@Override
	public Viewpoint getCurrentViewpoint() {
		return this.currentViewpoint;
	}
}
