/*
 * Draws an arrow with text from a LineOfSight's eye position to its target. The constructor seeds
 * a DistanceResult with those two points to build an ArrowAndText3D, wraps the arrow's group in a
 * non-pickable widget, attaches it to the parent and places the endpoints. Moving the arrow goes
 * through setLineOfSight or setLocation, colour follows the rule status, and showing the arrow
 * reattaches it and refreshes its text.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

public class LineOfSightVisualisation implements NeoVisualisation {

    public LineOfSight lineOfSight;

    private final Widget3D widget;
    private final ArrowAndText3D arrowAndText3D;
    private BranchGroup parentBG;

    private boolean destroyed = false;

    public LineOfSightVisualisation(LineOfSight lineOfSight, BranchGroup parentBG) {
        this.lineOfSight = lineOfSight;
        this.parentBG = parentBG;
        // The DistanceResult serves only to seed the arrow with the eye and target points.
        DistanceResult dummyDistanceResult = new DistanceResult();
        dummyDistanceResult.set(lineOfSight.eyePosWorld, lineOfSight.toPos);

        arrowAndText3D = new ArrowAndText3D(dummyDistanceResult, false, true);

        widget = new Widget3D(arrowAndText3D.bg);
        widget.setPickable(false);

        // The widget is attached straight away, so parentBG must not be null.
        parentBG.addChild(widget);

        setLocation(dummyDistanceResult.getP1(), dummyDistanceResult.getP2());
    }

    public void setLineOfSight(LineOfSight lineOfSight) {
        this.lineOfSight = lineOfSight;

        // Stores the new line of sight and moves the arrow ends to its eye and target positions.
        setLocation(lineOfSight.eyePosWorld, lineOfSight.toPos);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            if (widget.getParent() == null) {
                parentBG.addChild(widget);
            }
            // The text is refreshed on every show, after the widget has been reattached.
            arrowAndText3D.updateText();
        } else {
            widget.detach();
        }
        widget.setVisible(visible);
    }

    @Override
    public void setStatus(Rule.Status status) {
        // The arrow takes the colour that the rule status provides.
        arrowAndText3D.setColor(status.getStatusColor());
    }

    /**
     * Does nothing. The arrow is placed only through its two endpoints.
     */
    @Override
    public void setTransform(Transform3D... transform3D) {
    }

    @Override
    public void setLocation(Vec3... vec3s) {
        // Needs at least two vectors, start then end. Fewer throw ArrayIndexOutOfBoundsException.
        arrowAndText3D.setLocation(vec3s[0], vec3s[1]);
    }

    @Override
    public void setScale(Vec3... vec3s) {
        // ignored
    }

    @Override
    public void setRotation(Vec3... vec3s) {
        // ignored
    }

    @Override
    public Mat4 getTransform() {
        return widget.getTransform();
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        return new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
    }


    @Override
    public void destroy() {
        destroyed = true;
        widget.detach();
        // Clears the arrow's own group as well as the widget content.
        arrowAndText3D.bg.removeAllChildren();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
