/*
 * Builds distance-based level-of-detail markers from blue boxes. addLODSwitch fills a Switch with
 * one box per size and attaches it to the given TransformGroup. It then adds a DistanceLOD that
 * picks which box to show from the viewer's distance. createBox draws each box twice from one
 * geometry: as a plain Shape3D in the front appearance and as a sorted shape in the back
 * appearance.
 */
package no.zenriro.hvrc.create.layouttool.layout.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.ImageBoxGeometry;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.appearance.AlwaysVisibleAppearance;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

public class BoxLOD {

    /**
     * Six thresholds split distance into seven ranges, which matches the seven sizes below, since
     * DistanceLOD uses one more child than it has distances.
     */
    private static final float[] DEFAULT_DISTANCES = {1.0f, 2.0f, 5.0f, 8.0f, 12.0f, 25.0f};
    private static final List<Vec3> DEFAULT_BOX_LOD;

    static {
        // Boxes grow with distance: a viewer closer than 1.0 sees the 0.01 cube, one between 1.0
        // and 2.0 sees the 0.03 cube, and one beyond 25.0 sees the 0.3 cube.
        DEFAULT_BOX_LOD = new ArrayList<>(Arrays.asList(
                new Vec3(0.01f, 0.01f, 0.01f),
                new Vec3(0.03f, 0.03f, 0.03f),
                new Vec3(0.07f, 0.07f, 0.07f),
                new Vec3(0.1f, 0.1f, 0.1f),
                new Vec3(0.15f, 0.15f, 0.15f),
                new Vec3(0.2f, 0.2f, 0.2f),
                new Vec3(0.3f, 0.3f, 0.3f)));
    }

    public static BranchGroup createBox(Vec3 side, AlwaysVisibleAppearance appearance) {
        GeometryArray g = ImageBoxGeometry.createBox(side.x, side.y, side.z);

        Shape3D box = new Shape3D(g);

        // This shape shares geometry g with box, so only the appearance tells the two apart.
        SortableShape sortableShape = new SortableShape(g, appearance.getFrontAppearance(), 99998);
        BranchGroup boxShape = SGUtils.wrapInBrancGroup(sortableShape);


        box.setAppearance(appearance.getFrontAppearance());

        // Only direct children that are SortableShape switch to the back appearance; box keeps the
        // front one set above.
        Iterator i = boxShape.getAllChildren();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof SortableShape) {
                ((SortableShape) o).setAppearance(appearance.getBackAppearance());
            }
        }

        return SGUtils.wrapInBrancGroup(box, boxShape);
    }

    public static Switch addLODSwitch(TransformGroup node) {
        return addLODSwitch(node, DEFAULT_DISTANCES, DEFAULT_BOX_LOD);
    }

    /**
     * distances must have one entry fewer than the size list, here named sphereLOD although it
     * holds box sizes. All boxes share one appearance object.
     */
    public static Switch addLODSwitch(TransformGroup node, float[] distances, List<Vec3> sphereLOD) {
        Color3f color = new Color3f(0f, 0f, 1);
        AlwaysVisibleAppearance sphereAppearance = new AlwaysVisibleAppearance();
        sphereAppearance.getFrontAppearance().getColoringAttributes().setColor(color);
        sphereAppearance.getBackAppearance().getColoringAttributes().setColor(color);
        sphereAppearance.getBackAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);


        // Child 0, the smallest box, shows until the LOD behavior first runs. Switch write
        // permission lets the behavior change the child while the scene is live.
        Switch switchLOD = new Switch(0);
        switchLOD.setCapability(Switch.ALLOW_SWITCH_WRITE);
        switchLOD.setCapability(Switch.ALLOW_PICKABLE_WRITE);

        for ( Vec3 dim : sphereLOD) {
            switchLOD.addChild(createBox(dim, sphereAppearance));
        }
        node.addChild(switchLOD);

        // The LOD behavior is scheduled only while the viewer's activation region meets this
        // 100-unit sphere around the node's local origin.
        BoundingSphere detailSwitchRegion = new BoundingSphere(new Point3d(0.0f, 0.0f, 0.0f), 100.0f);
        DistanceLOD detailLOD = new DistanceLOD(distances);
        detailLOD.addSwitch(switchLOD);
        detailLOD.setSchedulingBounds(detailSwitchRegion);

        node.addChild(detailLOD);
        // The switch is returned so callers can change its pickability, which the capability above
        // allows.
        return switchLOD;
    }
}
