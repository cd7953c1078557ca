/*
 * Stores a camera viewpoint as this component's world transform plus a distance, and copies it to
 * or from the live view. Each of the two event methods first asks the application for a
 * ViewpointTool. If there is one, the viewpoint goes through the tool. If not, the viewer's
 * navigation transform group is read or written directly, and the distance is left as it is.
 */
package no.zenriro.hvrc.vreng.navigation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vred.tools.viewpoint.Viewpoint;
import no.zenriro.hvrc.vred.tools.viewpoint.ViewpointTool;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

public class ViewpointComponent extends SimulationComponent {

    public final Property<Double> distance = addObjectProperty("Distance", 10.0);

    /**
     * Builds the same viewpoint that applyToView sends to the tool, from the current world
     * transform and distance.
     */
    public Viewpoint createViewpoint() {
        return new Viewpoint(getTransform().getWorldTransform(), distance.get());
    }

    @EventMethod
    public void applyFromView() {
        ViewpointTool tool = getWorld().getApplication().get(ViewpointTool.class);
        if (tool != null) {
            Viewpoint v = tool.createViewpoint();
            getTransform().setWorldTransform(v.transform);
            distance.set(v.distance);
        } else {
            TrainingViewer viewer = getWorld().getSystem(SceneGraphSystem.class).getViewer();
            getTransform().setWorldTransform(SGUtils.getWorldTransform(viewer.getNavigationTG()));
        }
    }

    @EventMethod
    public void applyToView() {
        ViewpointTool tool = getWorld().getApplication().get(ViewpointTool.class);
        if (tool != null) {
            Viewpoint v = new Viewpoint(getTransform().getWorldTransform(), distance.get());
            tool.transitionToViewpoint(v);
        } else {
            TrainingViewer viewer = getWorld().getSystem(SceneGraphSystem.class).getViewer();
            SGUtils.setWorldTransform(viewer.getNavigationTG(), getTransform().getWorldTransform());
        }
    }

}
