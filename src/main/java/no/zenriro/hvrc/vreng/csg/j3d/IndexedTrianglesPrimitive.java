/*
 * Adapts an indexed triangle mesh to the CSG library's Primitive interface. toPolygons reads each
 * index triple and looks up three packed xyz vertices. It builds one triangle polygon from them,
 * giving all three vertices the same flat normal, which is the normalized cross product of the two
 * edges from the first vertex. Winding order therefore sets which way that normal points. The
 * property storage starts empty and is returned as is.
 */
package no.zenriro.hvrc.vreng.csg.j3d;

import eu.mihosoft.vrl.v3d.Polygon;
import eu.mihosoft.vrl.v3d.Primitive;
import eu.mihosoft.vrl.v3d.PropertyStorage;
import eu.mihosoft.vrl.v3d.Vector3d;
import eu.mihosoft.vrl.v3d.Vertex;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTriangles;

public class IndexedTrianglesPrimitive implements Primitive {

    private final PropertyStorage properties = new PropertyStorage();
    private final IndexedTriangles indexedTriangles;

    public IndexedTrianglesPrimitive(IndexedTriangles indexedTriangles) {
        this.indexedTriangles = indexedTriangles;
    }

    @Override
    public List<Polygon> toPolygons() {
        List<Polygon> polygons = new ArrayList<>();
        int[] indices = indexedTriangles.createIndices();
        float[] coordinates = indexedTriangles.createCoordinates();

        for (int i = 0; i < indices.length; i += 3) {
            int a = indices[i];
            int b = indices[i + 1];
            int c = indices[i + 2];

            // Vertex index a occupies coordinates[3a..3a+2]; for example, index 2 reads elements
            // 6, 7 and 8.
            Vec3 p0 = new Vec3(coordinates[a * 3], coordinates[a * 3 + 1], coordinates[a * 3 + 2]);
            Vec3 p1 = new Vec3(coordinates[b * 3], coordinates[b * 3 + 1], coordinates[b * 3 + 2]);
            Vec3 p2 = new Vec3(coordinates[c * 3], coordinates[c * 3 + 1], coordinates[c * 3 + 2]);

            Vec3 normal = new Vec3().cross_(new Vec3(p1).sub_(p0), new Vec3(p2).sub_(p0)).normalize_();

            polygons.add(new Polygon(
                    new Vertex(new Vector3d(p0.x, p0.y, p0.z), new Vector3d(normal.x, normal.y, normal.z)),
                    new Vertex(new Vector3d(p1.x, p1.y, p1.z), new Vector3d(normal.x, normal.y, normal.z)),
                    new Vertex(new Vector3d(p2.x, p2.y, p2.z), new Vector3d(normal.x, normal.y, normal.z))
            ));
        }

        return polygons;
    }

    @Override
    public PropertyStorage getProperties() {
        return properties;
    }
}
