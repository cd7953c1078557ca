/*
 * Turns the arrays of one geometry array into a Mesh. The constructor works on a copy of the given
 * data and builds the mesh meta from the primitive type, vertex format, texture set count and set
 * map. It then expands the data into one Vertex per entry of the primitive's iteration order and
 * adds each to the mesh in that order. Missing index arrays are filled from the coordinate indices
 * first, so every vertex component can be read by the same position.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jogamp.java3d.IndexedGeometryArray;

public class DataConverter {
    private final DataArrays data;
    public final List<Vertex> vertexList;
    public final Mesh mesh;

    public DataConverter(DataArrays data) {
        this.data = new DataArrays(data);

        // 0x200: coordinate indices are used for all vertex components
        MeshMeta meshMeta = new MeshMeta(PrimitiveType.from(data.type), data.getVertexFormat() | 0x200, data.texCoords.length, data.texCoordSetMap);
        mesh = new Mesh(meshMeta);

        vertexList = toVertexList();
        for (Vertex vertex : vertexList) {
            mesh.add(vertex);
        }
    }

    private List<Vertex> toVertexList() {
        if (!IndexedGeometryArray.class.isAssignableFrom(data.type)) {
            // Non-indexed arrays get ascending coordinate indices, counted in whole coordinate
            // triples: 9 floats give a count of 3.
            data.coordinateIndices = IterationOrder.createAscendingInts(0, data.coordinates.length / 3);
        }
        // Must follow the step above, since missing normal, color and texture index arrays are
        // filled from coordinateIndices.
        applyCoordinateIndicesToOtherIndices(data);

        int[] iterationOrder = IterationOrder.getIterationOrder(data.type, data.stripCounts, data.coordinateIndices.length);

        List<Vertex> list = new ArrayList<>();
        for (int vertexIndex : iterationOrder) {
            list.add(createVertexUsingIndexes(data, vertexIndex));
        }
        return list;
    }

    /**
     * If normal, color or texture coordinate index arrays are missing, the coordinate index list must be applied
     * to those arrays.
     */
    public static void applyCoordinateIndicesToOtherIndices(DataArrays data) {
        if (data.normalIndices == null && data.normals != null) {
            data.normalIndices = data.coordinateIndices;
        }

        if (data.colorIndices == null && data.colors != null) {
            data.colorIndices = data.coordinateIndices;
        }

        // When the index sets do not match the texture sets in number, all index sets are replaced
        // with empty slots before filling.
        if (data.texCoordIndices == null || data.texCoordIndices.length != data.texCoords.length) {
            data.texCoordIndices = new int[data.texCoords.length][];
        }

        for (int t = 0; t < data.texCoords.length; t++) {
            if (data.texCoordIndices[t] == null && data.texCoords != null && data.texCoords[t] != null) {
                data.texCoordIndices[t] = data.coordinateIndices;
            }
        }
    }

    /**
     * vertexIndex is a position in the index arrays, not in the data arrays; each component looks
     * up its own index there and copies one stride. A coordinate index of 4 copies floats 12 to
     * 14; a color index of 2 with colorDim 4 copies floats 8 to 11.
     */
    public static Vertex createVertexUsingIndexes(DataArrays data, int vertexIndex) {
        Vertex vertex = new Vertex();
        int index = data.coordinateIndices[vertexIndex];
        vertex.coord = Arrays.copyOfRange(data.coordinates, index * 3, (index + 1) * 3);

        if (data.normals != null) {
            index = data.normalIndices[vertexIndex];
            vertex.normal = Arrays.copyOfRange(data.normals, index * 3, (index + 1) * 3);
        }
        if (data.colors != null) {
            index = data.colorIndices[vertexIndex];
            vertex.color = Arrays.copyOfRange(data.colors, index * data.colorDim, (index + 1) * data.colorDim);
        }

        // One slot per texture set; slots for null sets stay null.
        vertex.texCoords = new float[data.texCoords.length][];
        for (int t = 0; t < data.texCoords.length; t++) {
            if (data.texCoords[t] != null) {
                index = data.texCoordIndices[t][vertexIndex];
                vertex.texCoords[t] = Arrays.copyOfRange(data.texCoords[t], index * data.texCoordDim, (index + 1) * data.texCoordDim);
            }
        }

        return vertex;
    }
}
