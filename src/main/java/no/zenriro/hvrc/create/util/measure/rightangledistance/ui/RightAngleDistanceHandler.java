/*
 * Wraps one RightAngleDistance scene tool, created at once on the given canvas and scene branch
 * group, and forwards on/off state, active flag and visibility to it. It keeps its own copies of
 * state and active so the getters answer without asking the tool. Setting the state pushes it to
 * the tool first and then to every registered state listener. toString builds the label shown in
 * the tools manager's combo box, whose trailing number the manager parses to number new tools.
 */
package no.zenriro.hvrc.create.util.measure.rightangledistance.ui;

import java.util.ResourceBundle;
import java.util.Vector;

import no.zenriro.hvrc.create.util.measure.rightangledistance.RightAngleDistance;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;

public class RightAngleDistanceHandler implements RightAngleDistanceStateListener {
    public RightAngleDistanceHandler(Canvas3D canvas, BranchGroup sceneBG) {
	this.canvas = canvas;
	this.sceneBG = sceneBG;
	rightAngleDistance = new RightAngleDistance(canvas, sceneBG);
	stateListeners = new Vector();
    }

    /*
     * Enable / disable distance tool.
     * 
     * @param state enable / disable tool
     */
    public void setRightAngleDistanceState(boolean state) {
	this.state = state;
	rightAngleDistance.setState(this.state);
	// Listeners run after the tool has been updated, so each receives the value the tool already
	// holds.
	notifyStateListeners();
    }

    /*
     * Get distance tool state.
     * 
     * @return is tool enabled (true / false)
     */
    public boolean getRightAngleDistanceState() {
	return state;
    }

    public void addStateListener(RightAngleDistanceStateListener listener) {
	stateListeners.add(listener);
    }

    public void removeStateListener(RightAngleDistanceStateListener listener) {
	// Walks backwards so that removing an element does not shift the ones still to be checked.
	// Every entry identical to the listener is removed, not just the first.
	for (int i = stateListeners.size() - 1; i >= 0; i--) {
	    if ((RightAngleDistanceStateListener) stateListeners.elementAt(i) == listener)
		stateListeners.removeElementAt(i);
	}
    }

    public void notifyStateListeners() {
	for (int i = 0; i < stateListeners.size(); i++) {
	    ((RightAngleDistanceStateListener) stateListeners.elementAt(i))
		    .setRightAngleDistanceState(state);
	}
    }

    public void setActive(boolean active) {
	this.active = active;
	rightAngleDistance.setActive(active);
    }

    public boolean isActive() {
	return active;
    }

    public void removeToolFromSceneGraph() {
	rightAngleDistance.removeFromSceneGraph();
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String toString() {
	// Without a description, Object's default text is returned.
	if (description == null)
	    return super.toString();
	// Label is the localized bundle text, a space, then the description. With description "3" this
	// gives the label text followed by " 3", and the manager reads the 3 back from after the last
	// space.
	return (ResourceBundle.getBundle(
		"no/zenriro/hvrc/create/util/measure/measure").getString(
		"Perpendicular_Distance")
		+ " " + description);
    }
    public void setVisible(boolean visible)
    {
    	rightAngleDistance.setVisible(visible);
    }

    private Canvas3D canvas;

    private Locale locale;

    private BranchGroup sceneBG;

    private boolean state;

    private RightAngleDistance rightAngleDistance;

    private Vector stateListeners;

    private boolean active;

    private String description;
}
