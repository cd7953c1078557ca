package no.zenriro.hvrc.utils.j3d.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.appearance.AppearanceUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;

/**
 *   Combines several Shape3D into fewest possible Shape3D with identical geometry type and appearance.
 *
 *   Example:
 *   A scene graph that first Shape3D have 1 unique appearance and second Shape3D 2 unique appearances.
 *   flatten will produce 3 Shapes (1 with spheres, and 2 with cylinders), see below
 *
 *             Root[]                                                           Root[]
 *           /        \                                                       /     \      \
 *       TG[]->TG[]    TG[]                          combine()             TG[]   TG[]   TG[]
 *         |          /    \              --------------------->           /        |       \
 *      Shape[Sphere]  Shape [Cylinder]  Shape[Cylinder]                Shape[Sphere] Shape[Cylinder] Shape[Cylinder]
 **/
public class Combiner {
    /**
     * Shapes without an appearance are all grouped under this one shared instance.
     */
    private static Appearance DEFAULT_APPEARANCE = new Appearance();

    /**
     * Flattens each processed subtree of a NamedTree built from the given branch group separately,
     * then rebuilds the named tree.
     *
     * @param b source
     * @param map passed to the named tree, then cleared and passed on when the tree is rebuilt
     * @return the rebuilt tree wrapped in a branch group
     */
    public static BranchGroup flattenPreserverNames(BranchGroup b, Map<String, Object> map) {
        NamedTree tree = new NamedTree(b, map);
        map.clear();
        for (NamedTree.Tree t : tree.processed) {
            // Wrapping gives flatten a Group to cast to and a parent for the combined shapes, even
            // when the subtree root is a single shape.
            t.rootNode = SGUtils.wrapInBrancGroup(t.rootNode);
            flatten((Group) t.rootNode);
        }
        tree.root.rebuild(map);
        return SGUtils.wrapInBrancGroup(tree.root.rootNode);
    }

    /**
     * Combines all shapes below the given group without limits on the number of indexes or vertexes.
     * Only shapes with equal appearances and mesh meta properties are combined.
     *
     * @param b source
     */
    public static void flatten(Group b) {
        combine(b, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Combines all shapes below the given group into shapes with different appearances and/or mesh meta
     * properties. Each resulting shape is added to the group inside its own transform group, and emptied
     * nodes are removed.
     *
     * @param bg source
     * @param maxIndexes maximum number of indexes for each shape. If combining of shapes results in more indexes,
     *                   multiple shapes are created
     * @param maxVertexes maximum number of vertexes for each shape. If combining of shapes results in more vertexes,
     *                    multiple shapes are created
     */
    public static void combine(Group bg, int maxIndexes, int maxVertexes) {
        // group shapes
        Map<Key, List<Mesh>> map = new HashMap<>();
        for (Shape3D shape : SGUtils.getNodesByType(bg, Shape3D.class)) {
            Appearance app = shape.getAppearance() == null ? DEFAULT_APPEARANCE : shape.getAppearance();
            // Runs backwards because removeGeometry below shifts the indexes of later geometries.
            for (int i = shape.numGeometries() - 1; i >= 0; i--) {
                Geometry g = shape.getGeometry(i);
                if (g instanceof GeometryArray) {
                    DataArrays data = Extractor.extract((GeometryArray) g);
                    // Meshes are moved into the space below bg here, so the combined shapes can be
                    // attached to bg under identity transforms.
                    Mesh mesh = new DataConverter(data).mesh.transform(SGUtils.getWorldTransform(shape).diff(SGUtils.getWorldTransform(bg)));

                    Key key = new Key(app, mesh.meta);
                    List<Mesh> list = map.get(key);
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(key, list);
                    }
                    list.add(mesh);

                    // A shape left with no geometry is removed by prune. Geometry that is not a
                    // GeometryArray stays in place, and so does its shape.
                    shape.removeGeometry((GeometryArray) g);
                } else {
                    System.out.println("Geometry is not GeometryArray " + g);
                }
            }
        }

        // combine same type shapes
        for (Map.Entry<Key, List<Mesh>> entry : map.entrySet()) {
            if (entry.getValue().size() > 0) {
                combine(entry.getKey(), entry.getValue(), maxIndexes, maxVertexes, bg);
            }
        }
        // Runs after the combined shapes are added, which hold geometry and are therefore kept.
        prune(bg);
    }

    /**
     * Returns true when the node can be removed: a group left with no children or a shape with no
     * geometries. Other leaf nodes are always kept. Children are visited backwards because
     * detaching shifts indexes.
     */
    private static boolean prune(Node node) {
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = group.numChildren() - 1; i >= 0 ; i--) {
                Node child = group.getChild(i);
                if (prune(child)) {
                    SGUtils.detachLive(child);
                }
            }
            return group.numChildren() == 0;
        } else if (node instanceof Shape3D) {
            Shape3D shape = (Shape3D) node;
            return shape.numGeometries() == 0;
        }
        return false;
    }

    private static void combine(Key key, List<Mesh> meshes, int maxIndexes, int maxVertexes, Group group) {
        Mesh combined = new Mesh(key.meshMeta);

        // Number of indexes per primitive. Splitting only at multiples of this keeps triangles and
        // lines whole.
        int divisor = key.meshMeta.type == PrimitiveType.TRIANGLE
                ? 3 : key.meshMeta.type == PrimitiveType.LINE
                ? 2 : 1;

        for(Mesh mesh : meshes) {
            for (int i = 0; i < mesh.indexes.size(); i++) {
                // at a primitive boundary, start a new shape when another primitive could exceed the limits
                if (i % divisor == 0 &&
                        (combined.indexes.size() > maxIndexes - divisor || combined.compactedVertexes.size() > maxVertexes - divisor)) {
                    IndexedGeometryArray g = combined.createIndexedGeometryArray();
                    // Identity transform, since the vertices are already in the group's coordinates.
                    group.addChild(SGUtils.createTransformGroup(
                            new Mat4(),
                            new Shape3D(g, key.app)));
                    combined = new Mesh(key.meshMeta);
                }

                // The index is resolved to its vertex and re-added, so the combined mesh builds
                // its own index list.
                int indexIndex = mesh.indexes.get(i);
                combined.add(mesh.compactedVertexes.get(indexIndex));
            }
        }

        // Nothing is added for an empty remainder.
        if (combined.indexes.size() > 0) {
            IndexedGeometryArray g = combined.createIndexedGeometryArray();
            group.addChild(SGUtils.createTransformGroup(
                    new Mat4(),
                    new Shape3D(g, key.app)));
        }
    }

    /**
     * Used for associating appearance and mesh meta together
     */
    public static class Key {
        Appearance app;
        MeshMeta meshMeta;

        Key(Appearance app, MeshMeta meshMeta) {
            this.app = app;
            this.meshMeta = meshMeta;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;
            // Appearances are compared by content, so distinct but equal appearances share one
            // combined shape. hashCode must follow the same rule.
            if (!AppearanceUtils.equals(app, key.app)) return false;
            if (!meshMeta.equals(key.meshMeta)) {
                System.err.println("meshMeta not the same");
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = AppearanceUtils.hashCode(app);
            result = 31 * result + meshMeta.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Key{" +
                    "app=" + app +
                    ", meshMeta=" + meshMeta +
                    '}';
        }
    }
}
