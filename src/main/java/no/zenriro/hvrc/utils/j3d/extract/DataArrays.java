/*
 * Holds one geometry array's vertex format, its coordinate, normal, color and texture-coordinate
 * arrays and their index arrays, with type naming the Java 3D array class the data came from. The
 * copy constructor carries every field into a new instance. getVertexFormat derives the Java 3D
 * format flags from which arrays are set and from the color and texture dimensions.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import org.jogamp.java3d.GeometryArray;

public class DataArrays {
    // Vertex format parameters
    public Class type;
    public int texCoordDim;
    public int[] texCoordSetMap;
    /**
     * Starts as an empty array, not null, so loops over texCoords.length run zero times when no
     * texture sets exist.
     */
    public float[][] texCoords = new float[0][];
    public int colorDim;

    // Data and index arrays.
    // coordinates/normal/color arrays are consistent with the vertex format above
    public float[] colors;
    public float[] normals;
    public float[] coordinates;
    public int[] coordinateIndices;
    public int[] normalIndices;
    public int[] colorIndices;
    public int[][] texCoordIndices = new int[0][];
    public int[] stripCounts;

    public DataArrays(Class type) {
        this.type = type;
    }

    public DataArrays(DataArrays that) {
        this.type = that.type;

        this.texCoordDim = that.texCoordDim;
        if (that.texCoordSetMap != null) {
            texCoordSetMap = that.texCoordSetMap.clone();
        }
        // Keeps the set count of the source; sets that are null there stay null here.
        texCoords = new float[that.texCoords.length][];
        for (int i = 0; i < texCoords.length; i++) {
            if (that.texCoords[i] != null) {
                texCoords[i] = that.texCoords[i].clone();
            }
        }

        this.colorDim = that.colorDim;
        if (that.colors != null) this.colors = that.colors.clone();
        if (that.normals != null) this.normals = that.normals.clone();
        if (that.coordinates != null) this.coordinates = that.coordinates.clone();
        if (that.coordinateIndices != null) this.coordinateIndices = that.coordinateIndices.clone();
        if (that.normalIndices != null) this.normalIndices = that.normalIndices;
        if (that.colorIndices != null) this.colorIndices = that.colorIndices;
        texCoordIndices = new int[that.texCoordIndices.length][];
        for (int i = 0; i < texCoordIndices.length; i++) {
            if (that.texCoordIndices[i] != null) {
                texCoordIndices[i] = that.texCoordIndices[i].clone();
            }
        }
        if (that.stripCounts != null) this.stripCounts = that.stripCounts.clone();
    }

    /**
     * Replaces both texture arrays, dropping any earlier sets; each of the numSets entries starts
     * null and must be filled separately.
     */
    public void setTextureCoordinateParams(int numSets, int dim) {
        texCoordDim = dim;
        texCoords = new float[numSets][];
        texCoordIndices = new int[numSets][];
    }

    public int getVertexFormat() {
        int format = GeometryArray.COORDINATES;
        if (normals != null) format |= GeometryArray.NORMALS;
        // Colors count only with a dimension of at least 3: 4 gives COLOR_4 and any other such
        // value gives COLOR_3. With normals set, colorDim 4 and texCoordDim 2 the result is
        // COORDINATES|NORMALS|COLOR_4|TEXTURE_COORDINATE_2.
        if (colors != null && colorDim >= 3) format |= colorDim == 4 ? GeometryArray.COLOR_4 : GeometryArray.COLOR_3;
        // A texture dimension outside 2 to 4, such as the default 0, adds no texture flag even
        // when texCoords holds sets.
        if (texCoordDim == 2) format |= GeometryArray.TEXTURE_COORDINATE_2;
        else if (texCoordDim == 3) format |= GeometryArray.TEXTURE_COORDINATE_3;
        else if (texCoordDim == 4) format |= GeometryArray.TEXTURE_COORDINATE_4;
        return format;
    }
}
