/*
 * Draws a grid's box as twelve grey edges and each of its sample points as a white dot three
 * pixels wide. Each update throws away the old shapes and builds new ones in a fresh child group.
 * The two appearances are made once and shared by every rebuild.
 */
package no.zenriro.hvrc.rad.vis;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;

/**
 * Shows a grid's box as lines and its sample points as dots, in the grid's local space.
 */
public class RadiationGridVisualisation extends BranchGroup {
    private final Appearance lineAppearance = new Appearance();
    private final Appearance pointAppearance = new Appearance();

    public RadiationGridVisualisation() {
        // These capabilities let this group be detached and let its children be replaced after it
        // is live.
        setCapability(ALLOW_DETACH);
        setCapability(ALLOW_CHILDREN_WRITE);
        setCapability(ALLOW_CHILDREN_EXTEND);
        setPickable(false);
        lineAppearance.setColoringAttributes(new ColoringAttributes(0.8f, 0.8f, 0.8f, ColoringAttributes.FASTEST));
        pointAppearance.setColoringAttributes(new ColoringAttributes(1f, 1f, 1f, ColoringAttributes.FASTEST));
        pointAppearance.setPointAttributes(new PointAttributes(3, false));
    }

    /**
     * Replaces the content with the given grid, or empties it when visualise is false.
     */
    public void update(RadiationGrid grid, boolean visualise) {
        removeAllChildren();
        // The old content is already gone at this point, so a null grid or visualise false leaves
        // the group empty.
        if (!visualise || grid == null) {
            return;
        }
        Vec3 l = grid.getLower(), u = grid.getUpper();
        float[] x = {l.x, u.x}, y = {l.y, u.y}, z = {l.z, u.z};
        // A box has 12 edges of 2 vertices each, so 24 vertices. Each of the four (a, b) passes
        // adds one edge along x, one along y and one along z, holding the other two coordinates at
        // their lower or upper value. That gives 4 × 3 = 12 edges, with v advancing 6 vertices per
        // pass.
        LineArray lines = new LineArray(24, GeometryArray.COORDINATES);
        int v = 0;
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                lines.setCoordinates(v, new float[] {x[0], y[a], z[b], x[1], y[a], z[b]});
                lines.setCoordinates(v + 2, new float[] {x[a], y[0], z[b], x[a], y[1], z[b]});
                lines.setCoordinates(v + 4, new float[] {x[a], y[b], z[0], x[a], y[b], z[1]});
                v += 6;
            }
        }
        float[] coords = grid.createLocalCoords();
        // createLocalCoords gives three floats per sample, so this makes one point per sample.
        PointArray points = new PointArray(coords.length / 3, GeometryArray.COORDINATES);
        points.setCoordinates(0, coords);
        BranchGroup content = new BranchGroup();
        // This lets a later update remove the group from its live parent.
        content.setCapability(ALLOW_DETACH);
        content.addChild(new Shape3D(lines, lineAppearance));
        content.addChild(new Shape3D(points, pointAppearance));
        addChild(content);
    }
}
