package no.zenriro.hvrc.navigation;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Connects the viewpoint toolbar and dialogs with a view: a selected viewpoint is reached by a
 * smooth transition of the view TransformGroup, and new viewpoints are taken from the current
 * view transform.
 */
public class ViewpointManager implements ViewpointSelectionListener {

    private final TransformGroup viewTG;

    private final ViewpointTransition viewpointTransition;

    /** Time in milliseconds to move to a selected viewpoint */
    private static final int TRANSITION_TIME = 1000;

    /** Id of the next viewpoint created */
    private int nextId = 1;

    /**
     * @param viewTG the view TransformGroup; if it is live it must allow reading and writing
     *        its transform and extending its children
     */
    public ViewpointManager(TransformGroup viewTG) {
        this.viewTG = viewTG;
        viewpointTransition = new ViewpointTransition(viewTG);
    }

    /**
     * Moves the view to the viewpoint; null is ignored.
     */
    public void viewpointSelected(ViewpointData viewpointData) {
        if (viewpointData == null)
            return;
        Transform3D t3d = new Transform3D();
        viewpointData.viewTg.getTransform(t3d);
        viewpointTransition.transitionTo(viewTG, t3d, TRANSITION_TIME);
    }

    /**
     * Creates a viewpoint with the given name at the current view.
     */
    public ViewpointData getViewpointData(String name) {
        return new ViewpointData(name, nextId++, currentViewTransformGroup());
    }

    /**
     * Creates a viewpoint at the current view with the name as description, not visualized.
     */
    public HVRCViewpointData getHVRCViewpointData(String name) {
        return new HVRCViewpointData(name, nextId++, currentViewTransformGroup(), name, false, null);
    }

    private TransformGroup currentViewTransformGroup() {
        Transform3D t3d = new Transform3D();
        viewTG.getTransform(t3d);
        return new TransformGroup(t3d);
    }
}
