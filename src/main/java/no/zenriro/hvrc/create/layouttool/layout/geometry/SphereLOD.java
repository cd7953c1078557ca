/*
 * Builds distance-based level-of-detail markers from blue spheres, working the same way as BoxLOD.
 * addLODSwitch fills a Switch with one sphere per radius and division pair and attaches it to the
 * given TransformGroup. It then adds a DistanceLOD that selects among the spheres by viewer
 * distance. createSphere draws each sphere twice: as the Sphere primitive in the front appearance
 * and as sorted shapes in the back appearance. getHandleAppearance separately supplies a lit blue
 * material appearance.
 */
package no.zenriro.hvrc.create.layouttool.layout.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.appearance.AlwaysVisibleAppearance;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.utils.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

public class SphereLOD {

    /**
     * Six thresholds give seven distance ranges, one for each pair in DEFAULT_SPHERE_LOD.
     */
    private static final float[] DEFAULT_DISTANCES = {1.0f, 2.0f, 5.0f, 8.0f, 12.0f, 25.0f};
    private static final List<Pair<Float, Integer>> DEFAULT_SPHERE_LOD;

    static {
        // Each pair holds a radius and a division count. Near spheres are small with 25 divisions;
        // beyond 25.0 the viewer sees radius 0.3 drawn with only 15.
        DEFAULT_SPHERE_LOD = new ArrayList<>(Arrays.asList(
                new Pair<>(0.01f, 25),
                new Pair<>(0.03f, 25),
                new Pair<>(0.07f, 25),
                new Pair<>(0.1f, 25),
                new Pair<>(0.15f, 25),
                new Pair<>(0.2f, 20),
                new Pair<>(0.3f, 15)));
    }

    /**
     * divisions sets the Sphere's tessellation, and its null appearance is replaced by the front
     * appearance below.
     */
    public static BranchGroup createSphere(float radius, int divisions, AlwaysVisibleAppearance appearance) {
        Sphere sphere = new Sphere(radius, Sphere.GENERATE_NORMALS, divisions, null);
        // The sorted group is built from the sphere before any appearance is set on it.
        BranchGroup sphereShape = SortableShape.toGroupOfSortableShapes(sphere, 99998);

        sphere.setAppearance(appearance.getFrontAppearance());
        // Only direct children that are SortableShape switch to the back appearance; the primitive
        // keeps the front one.
        Iterator i = sphereShape.getAllChildren();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof SortableShape) {
                ((SortableShape)o).setAppearance(appearance.getBackAppearance());
            }
        }

        return SGUtils.wrapInBrancGroup(sphere, sphereShape);
    }

    public static Switch addLODSwitch(TransformGroup node) {
        return addLODSwitch(node, DEFAULT_DISTANCES, DEFAULT_SPHERE_LOD);
    }

    /**
     * distances must have one entry fewer than sphereLOD. All spheres share one appearance, so
     * changing it affects every level.
     */
    public static Switch addLODSwitch(TransformGroup node, float[] distances, List<Pair<Float, Integer>> sphereLOD) {
        Color3f color = new Color3f(0f, 0f, 1);
        AlwaysVisibleAppearance sphereAppearance = new AlwaysVisibleAppearance();
        sphereAppearance.getFrontAppearance().getColoringAttributes().setColor(color);
        sphereAppearance.getBackAppearance().getColoringAttributes().setColor(color);
        sphereAppearance.getBackAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);


        // Child 0, the smallest sphere, shows until the LOD behavior runs, and the write
        // capability lets the behavior switch children while live.
        Switch switchLOD = new Switch(0);
        switchLOD.setCapability(Switch.ALLOW_SWITCH_WRITE);
        switchLOD.setCapability(Switch.ALLOW_PICKABLE_WRITE);

        for (Pair<Float, Integer> sphereSpec : sphereLOD) {
            switchLOD.addChild(createSphere(sphereSpec.getFirst(), sphereSpec.getSecond(), sphereAppearance));
        }
        node.addChild(switchLOD);

        // The LOD behavior is scheduled only while the viewer's activation region meets this
        // 100-unit sphere around the node's local origin.
        BoundingSphere detailSwitchRegion = new BoundingSphere(new Point3d(0.0f, 0.0f, 0.0f), 100.0f);
        DistanceLOD detailLOD = new DistanceLOD(distances);
        detailLOD.addSwitch(switchLOD);
        detailLOD.setSchedulingBounds(detailSwitchRegion);

        node.addChild(detailLOD);
        return switchLOD;
    }

    /**
     * Returns a new appearance on each call. Both the material slot and its colours stay writable,
     * and the emissive blue keeps the handle blue even without lights.
     */
    public static Appearance getHandleAppearance() {
        Appearance appearance = new Appearance();
        appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        Material material = new Material();
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setDiffuseColor(0,0,1);
        material.setEmissiveColor(0,0,1);
        appearance.setMaterial(material);

        return appearance;

    }
}
