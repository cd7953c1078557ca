/*
 * Breaks geometry on Shape3D nodes whose vertex or index count exceeds given limits into several
 * indexed geometries that each stay within them. split(Node) gathers every Shape3D under a node,
 * split(Shape3D) checks each of its geometries and swaps an oversized one for its pieces, and
 * split(GeometryArray) extracts the data into a mesh and replays its indexes into fresh meshes,
 * starting a new one on a primitive boundary when the current one nears a limit. main is a manual
 * driver that loads a model through the pluggable loader, flattens it, splits it and shows it.
 */
package no.zenriro.hvrc.utils.j3d.collada;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.PrimitiveType;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;

/**
 * Splits geometry that is too large into several smaller geometries.
 */
public class GeometrySplitter {

    public static void main(String[] args) {
        try {
            // Registers SAXLoader for the "dae" extension so PluggableLoader.load can read the
            // file below.
            PluggableLoader.addLoader("no.zenriro.hvrc.utils.j3d.collada.SAXLoader",null,"dae");
            final BranchGroup root = PluggableLoader.load(new File("C:\\Users\\exampleuser\\Documents\\vrdev\\drive\\terrainviewer\\data\\kml\\models\\building154\\b154_floor1\\models\\untitled.dae").toURI().toURL()).getSceneGroup();
            Combiner.flatten(root);
            // Both limits are 65535, so any geometry with more vertexes or indexes than that is
            // replaced.
            split(root, 65535, 65535);
            System.out.println("shapes: " + SGUtils.getNodesByType(root, Shape3D.class).length);
            ColladaExporter.viewScene(root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void split(Node node, int maxVertexes, int maxIndexes) {
        final Shape3D[] shapes = SGUtils.getNodesByType(node, Shape3D.class);
        for(Shape3D shape3D: shapes) {
            split(shape3D, maxVertexes, maxIndexes);
        }
    }

    private static void split(Shape3D shape, int maxVertexes, int maxIndexes) {
        final List<Geometry> geometries = SGUtils.getGeometries(shape);
        for(Geometry geometry: geometries) {
            if (!(geometry instanceof GeometryArray)) continue;
            final GeometryArray ga = (GeometryArray)geometry;
            final int vertexCount = ga.getVertexCount();
            // A non-indexed array uses each vertex once, so its index count is taken to be its
            // vertex count.
            int indexCount = vertexCount;
            if (geometry instanceof IndexedTriangleArray) {
                indexCount = ((IndexedTriangleArray)geometry).getIndexCount();
            }
            // Exceeding either limit alone is enough to trigger a split.
            if (vertexCount > maxVertexes || indexCount > maxIndexes) {
                System.out.println("split geometry " + shape + " " + geometry + " " + vertexCount + " " + indexCount);
                // The original is removed before the pieces are appended, so the shape holds the
                // pieces in its place rather than both.
                shape.removeGeometry(geometry);
                final List<Geometry> splitted = split(ga, maxVertexes, maxIndexes);
                for(Geometry geometry2: splitted) {
                    shape.addGeometry(geometry2);
                }
            }
        }
    }

    /**
     * Returns the pieces in source order; their concatenated indexes reproduce the source
     * primitives.
     */
    private static List<Geometry> split(GeometryArray geometry, int maxVertexes, int maxIndexes) {
        final List<Geometry> result = new ArrayList<>();
        final DataArrays dataArrays = Extractor.extract(geometry);
        final DataConverter converter = new DataConverter(dataArrays);
        Mesh mesh = new Mesh(converter.mesh.meta);
        // 3 indexes per triangle, 2 per line, and 1 for any other primitive type.
        int vertexesPerPrimitive = converter.mesh.meta.type == PrimitiveType.TRIANGLE ? 3 : converter.mesh.meta.type == PrimitiveType.LINE ? 2 : 1;
        // Walks the source index list and copies the vertex each index names into the current
        // piece. With triangles and maxIndexes 6 the check fires at i = 0, 3, 6, 9 and splits once
        // a piece holds more than 3 indexes, so at i = 6 a piece of 6 is flushed and no piece
        // exceeds 6.
        for(int i=0; i< converter.mesh.indexes.size(); i++) {
            // Only start a new mesh on a primitive boundary
            if (i%vertexesPerPrimitive == 0 && (mesh.indexes.size() > maxIndexes-vertexesPerPrimitive || mesh.compactedVertexes.size() > maxVertexes-vertexesPerPrimitive)) {
                System.out.println("combine had to split");
                // Flushes the full piece before the new primitive is added to a fresh mesh that
                // shares the source metadata.
                result.add(mesh.createIndexedGeometryArray());
                mesh = new Mesh(converter.mesh.meta);
            }
            // idx points into the source compacted vertex list, and the piece receives the vertex
            // itself, so it builds its own indexes.
            final int idx = converter.mesh.indexes.get(i);
            mesh.add(converter.mesh.compactedVertexes.get(idx));
        }

        // Adds the last partial piece, and skips it when it holds no indexes, as happens when the
        // source has none.
        if (mesh.indexes.size() > 0) {
            result.add(mesh.createIndexedGeometryArray());
        }
        return result;
    }

}
