/*
 * Helpers for splitting an extracted Mesh by vertex colour. buildMeshPerColor walks the index list
 * one primitive at a time and files each primitive under the colour of its first vertex. Each
 * colour gets its own uncoloured Mesh, with FloatArrayKey giving float arrays value-based map
 * equality. hasUniformColors checks whether every primitive is a single colour.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.MeshMeta;
import no.zenriro.hvrc.utils.j3d.extract.Vertex;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;

public class MeshPerColor {
    /**
     * True only when both colour bits of COLOR_4 are set in the vertex format.
     */
    public static boolean hasColor4(Geometry geometry) {
        return geometry instanceof GeometryArray && (((GeometryArray)geometry).getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4;
    }

    /**
     * True for either three- or four-component colours, because COLOR_4 covers the COLOR_3 bit.
     */
    public static boolean hasColor(Geometry geometry) {
        return geometry instanceof GeometryArray && (((GeometryArray)geometry).getVertexFormat() & GeometryArray.COLOR_4) != 0;
    }

    /**
     * The index list must hold a whole number of primitives of the mesh type's element count. A
     * mesh with no indices yields an empty map.
     */
    public static Map<FloatArrayKey, Mesh> buildMeshPerColor(Mesh mesh) {
        Map<FloatArrayKey, Mesh> mps = new HashMap<>();

        int elementCount = mesh.meta.type.getElementCount();
        for (int j = 0; j < mesh.indexes.size(); j += elementCount) {
            Integer index = mesh.indexes.get(j);

            // The first vertex's colour decides the group. Other vertices of the same primitive
            // may differ, and hasUniformColors can check for that.
            FloatArrayKey key = new FloatArrayKey(mesh.compactedVertexes.get(index).color);

            Mesh m = mps.get(key);
            if (m == null) {
                MeshMeta orgMeta = mesh.meta;
                // Clearing the colour bits makes each per-colour mesh uncoloured, which matches
                // the null colour set on every copied vertex.
                int format = orgMeta.vertexFormat & ~GeometryArray.COLOR_4;

                MeshMeta meta = new MeshMeta(orgMeta.type, format, orgMeta.texCoordSetCount, orgMeta.texCoordSetMap);

                m = new Mesh(meta);
                mps.put(key, m);
            }

            for (int offset = 0; offset < elementCount; offset++) {
                // Vertices are copied before their colour is cleared, so the source mesh keeps its
                // colours.
                Vertex compactedVertex = new Vertex(mesh.compactedVertexes.get(mesh.indexes.get(j + offset)));
                compactedVertex.color = null;
                m.add(compactedVertex);
            }
        }

        return mps;
    }

    /**
     * Returns false as soon as a primitive's vertices disagree on colour, compared with
     * Arrays.equals. An empty mesh returns true.
     */
    public static boolean hasUniformColors(Mesh mesh) {
        int elementCount = mesh.meta.type.getElementCount();
        for (int j = 0; j < mesh.indexes.size(); j += elementCount) {
            Integer index = mesh.indexes.get(j);

            float[] color = mesh.compactedVertexes.get(index).color;
            for (int k = 1; k < elementCount; k++) {
                if(!Arrays.equals(color, mesh.compactedVertexes.get(mesh.indexes.get(j + k)).color)) return false;
            }
        }
        return true;
    }

    /**
     * Gives float arrays value equality and a value hash for use as map keys. Two null arrays are
     * equal and hash to 0. The array is stored as given, so changing it after insertion changes
     * the key's hash.
     */
    public static class FloatArrayKey {
        public float[] array;

        public FloatArrayKey(float[] array) {
            this.array = array;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FloatArrayKey that = (FloatArrayKey) o;

            if (!Arrays.equals(array, that.array)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(array);
        }
    }
}
