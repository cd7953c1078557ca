/*
 * Shows the distance between two points as an arrow with a text label, built by ArrowAndText3D
 * from a DistanceResult. The widget is attached to parentBG when constructed, placed at the
 * result's two points and coloured red. Moving an end writes the result first and then the
 * drawing, so the two stay in step. Hiding detaches the widget and remembers its parent, so that
 * showing can put it back. Destroy hides and detaches it, then releases the arrow and empties the
 * widget.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.awt.Color;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Color3f;

public class DistanceVisualisation implements NeoVisualisation {

    private final Widget3D widget;
    /**
     * Shared with the caller; setLocation writes new end points into it.
     */
    public final DistanceResult result;

    private final ArrowAndText3D arrowAndText3D;
    private boolean destroyed = false;
    private BranchGroup parentBG;
    /**
     * Parent recorded at the last hide. Showing again prefers it over parentBG.
     */
    private Group detachedParent;

    public DistanceVisualisation(DistanceResult result, BranchGroup parentBG) {
        // Delegates with the arrow hidden.
        this(result, parentBG, false);
    }

    public DistanceVisualisation(DistanceResult result, BranchGroup parentBG, boolean arrowVisible) {
        this.result = result;
        this.parentBG = parentBG;


        // arrowVisible is the only flag the caller chooses; the other two are fixed to true.
        arrowAndText3D = new ArrowAndText3D(result, true, arrowVisible, true);
        widget = new Widget3D(arrowAndText3D.bg);
        widget.setPickable(false);

        parentBG.addChild(widget);

        // Writes the result's own points back and places the arrow on them.
        setLocation(result.getP1(), result.getP2());
        // Starts pure red until a status or colour is set.
        setDistanceColor(new Color3f(new Color(1.0f, 0.0f, 0.0f).getColorComponents(null)));
    }

    public void setRadius(float radius) {
        arrowAndText3D.setRadius(radius);
    }

    @Override
    public void setStatus(Rule.Status status) {
        arrowAndText3D.setColor(status.getStatusColor());
    }

    @Override
    public void setTransform(Transform3D... t) {
        // A null first transform is ignored, leaving the widget where it was.
        if (t[0] != null) {
            widget.setTransform(t[0]);
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Hiding detaches the widget, and showing re-attaches it to the group it was detached from
        // (parentBG if none) and refreshes the label text.
        if (b) {
            if (widget.getParent() == null) {
                (detachedParent != null ? detachedParent : parentBG).addChild(widget);
            }
            arrowAndText3D.updateText();
        } else {
            if (widget.getParent() instanceof Group) {
                detachedParent = (Group) widget.getParent();
            }
            widget.detach();
        }
        widget.setVisible(b);
    }

    public void showOnlyDistanceText(boolean b) {
        // Passing true hides the arrow, leaving only the text.
        this.arrowAndText3D.setArrowVisible(!b);
    }

    public void showOnlyDistance(boolean b) {
        // Passing true hides the text, leaving only the arrow.
        this.arrowAndText3D.setTextVisible(!b);
    }

    public void setDistanceColor(Color3f color) {
        this.arrowAndText3D.setColor(color);
    }

    public void setTextColor(Color color) {
        this.arrowAndText3D.setTextColor(color);
    }

    @Override
    public void setScale(Vec3... s) {
    }

    @Override
    public Mat4 getTransform() {
        return widget.getTransform();
    }

    @Override
    public void destroy() {
        destroyed = true;
        // Order matters here: hide (which records the parent), detach, release the arrow's
        // resources, then empty the widget.
        setVisible(false);
        widget.detach();
        arrowAndText3D.destroy();
        widget.removeAllContent();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void setLocation(Vec3... vecs) {
        // Needs at least two vectors: vecs[0] is the first end and vecs[1] the second.
        result.set(vecs[0], vecs[1]);
        this.arrowAndText3D.setLocation(vecs[0], vecs[1]);
    }

    /**
     * Replaces a single end chosen by i, which must be 0 or 1; any other value does nothing.
     */
    public void setLocation(Vec3 vec, int i) {
        if (i == 0 || i == 1) {
            // o is the other index. For i 0, o is 1, so vec becomes the first point and getP2() is
            // kept. For i 1, o is 0, so getP1() is kept and vec becomes the second point.
            int o = i == 0 ? 1 : 0;
            result.set(o != 0 ? vec : result.getP1(), o == 0 ? vec : result.getP2());
            this.arrowAndText3D.setLocation(o != 0 ? vec : result.getP1(), o == 0 ? vec : result.getP2());
        }
    }

    @Override
    public void setRotation(Vec3... vecs) {
    }

    @Override
    public BranchGroup getBranchGroup() {
        return widget;
    }

    @Override
    public BBox getBBox() {
        // World-space bounds of the arrow and label geometry.
        return new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
    }
}
