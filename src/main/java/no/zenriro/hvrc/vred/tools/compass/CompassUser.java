/*
 * Gives Compass the view, the camera transform node, the orbit target and distance, and the
 * scene-graph parent for its widgets.
 */
package no.zenriro.hvrc.vred.tools.compass;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

public interface CompassUser {
    View getView();

    ViewTracker getViewTracker();

    TransformGroup getViewNode();

    Group getWidgetParent();

    double getDistance();

    Vec3 getTarget();
}
