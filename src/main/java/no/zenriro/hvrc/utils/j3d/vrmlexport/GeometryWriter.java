/*
 * Writes a Java 3D Geometry as a VRML geometry node through the shared Writer and reuses earlier
 * output through DEF and USE names. writeGeometry builds a Key from the geometry and two
 * appearance flags and looks it up in the caller's defCounters map. On a hit it emits a USE. On a
 * miss it numbers the node by the map's size and dispatches on the geometry class. Polygon arrays
 * go through writeTriangles, which uses GeometryInfo to produce an IndexedFaceSet with optional
 * texture coordinates, normals and colours. Point and line arrays are written directly as PointSet
 * or IndexedLineSet nodes.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.util.Arrays;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryStripArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedGeometryStripArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3b;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4b;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3f;

class GeometryWriter {

    /**
     * defCounters belongs to the caller and must be the same map for the whole output, so DEF
     * names stay unique and later calls can USE earlier nodes. A geometry that is not one of the
     * handled GeometryArray subclasses writes nothing and records no key.
     */
    public static void writeGeometry(Writer writer,
                                     Geometry geometry,
                                     AppearanceInformation appearanceInformation,
                                     boolean reverseNormals,
                                     boolean coordIndexOnly,
                                     Map<Key, Integer> defCounters) {
        if (geometry == null) return;

        Key key = new Key(geometry, appearanceInformation);

        // Keys match when the geometries are equal and both appearances agree on culling and flat
        // shading. A geometry first written as geometry_0 and then passed again with the same two
        // flags produces "geometry USE geometry_0".
        Integer def = defCounters.get(key);
        if (def != null) {
            System.out.println("found key " + def);
            writer.writeln("geometry USE geometry_" + def);
            return;
        }
        // Naming by map size gives sequential names as long as each new key is stored once. With
        // three entries already present, the next node becomes geometry_3.
        Integer nextIndex = defCounters.size();
        String defString = "DEF geometry_" + nextIndex + " ";

        if (geometry instanceof GeometryArray) {
            GeometryArray geom = (GeometryArray) geometry;

            // Every filled-polygon type, including strips and fans, goes through GeometryInfo,
            // which turns them into indexed triangles before writing.
            if (geom instanceof IndexedTriangleArray || geom instanceof IndexedQuadArray
                    || geom instanceof IndexedTriangleStripArray || geom instanceof IndexedTriangleFanArray
                    || geom instanceof TriangleStripArray || geom instanceof TriangleFanArray
                    || geom instanceof TriangleArray || geom instanceof QuadArray) {

                writeTriangles(writer, geom, appearanceInformation, reverseNormals, coordIndexOnly, defString);
                // The key is stored only after the node has been written, so a later lookup can
                // only refer to a DEF that exists in the output.
                defCounters.put(key, nextIndex);

            } else {
                // Coordinates are read as packed x, y, z floats for the valid vertices only,
                // starting at the initial vertex index. The same array feeds every non-triangle
                // branch below.
                int vertexCount = geom.getValidVertexCount();
                float[] coords = new float[3 * vertexCount];
                int initialVertexIndex = geom.getInitialVertexIndex();
                geom.getCoordinates(initialVertexIndex, coords);

                if (geom instanceof PointArray) {
                    writer.start("geometry " + defString + "PointSet {");
                    defCounters.put(key, nextIndex);
                    writeCoord(writer, vertexCount, coords);
                    writeColors(writer, geom, vertexCount);

                    writer.end("}");
                } else if (geom instanceof LineArray) {
                    writer.start("geometry " + defString + "IndexedLineSet {");
                    defCounters.put(key, nextIndex);
                    writeCoord(writer, vertexCount, coords);

                    writer.start("coordIndex [");
                    // A LineArray holds independent segments, so vertices pair up as (0,1), (2,3)
                    // and so on, and an odd trailing vertex is dropped. With 4 vertices the output
                    // is "0, 1, -1," followed by "2, 3".
                    int sections = vertexCount / 2;
                    for (int i = 0; i < sections; i++) {
                        writer.write(i * 2);
                        writer.write(", ");
                        writer.write(i * 2 + 1);
                        if (i < sections - 1) writer.write(", -1,");
                        writer.newLine();
                    }
                    writer.end("]");

                    writeColors(writer, geom, vertexCount);

                    writer.end("}");
                } else if (geom instanceof LineStripArray) {
                    // A non-indexed strip array stores its strips back to back, so the per-strip
                    // vertex counts are all that is needed to split the coordinate list.
                    GeometryStripArray strips = (GeometryStripArray) geom;
                    int[] stripCounts = new int[strips.getNumStrips()];
                    strips.getStripVertexCounts(stripCounts);
                    writer.start("geometry " + defString + "IndexedLineSet {");
                    defCounters.put(key, nextIndex);
                    writeCoord(writer, vertexCount, coords);

                    // The total of all strip lengths sizes the identity index list passed to
                    // writeIndicesForStrips.
                    int count = 0;
                    for (int i = 0; i < stripCounts.length; i++) {
                        count += stripCounts[i];
                    }

                    // Non-indexed strips: use the identity mapping as indices
                    int[] stripToIndex = new int[count];
                    for (int i = 0; i < stripToIndex.length; i++) {
                        stripToIndex[i] = i;
                    }

                    writeIndicesForStrips(writer, stripCounts, stripToIndex);

                    writer.end("}");
                } else if (geom instanceof IndexedGeometryArray) {
                    IndexedGeometryArray geometryArray = (IndexedGeometryArray) geom;

                    // Indices are read for the valid index count, starting at the initial index
                    // index.
                    int indexCount = geometryArray.getValidIndexCount();
                    int[] coordinateIndices = new int[indexCount];
                    int initialIndexIndex = geometryArray.getInitialIndexIndex();
                    geometryArray.getCoordinateIndices(initialIndexIndex, coordinateIndices);

                    if (geometry instanceof IndexedPointArray) {
                        writer.start("geometry " + defString + "PointSet {");
                        defCounters.put(key, nextIndex);
                        writeColors(writer, geom, vertexCount);

                        writeCoord(writer, vertexCount, coords);
                        writer.end("}");
                    } else if (geometry instanceof IndexedLineArray) {
                        writer.start("geometry " + defString + "IndexedLineSet {");
                        defCounters.put(key, nextIndex);
                        writeCoord(writer, vertexCount, coords);

                        writer.start("coordIndex [");
                        // Indices are consumed two at a time, one segment per pair, with -1
                        // between segments but not after the last. For indices [0,1,1,2] the
                        // output is "0, 1, -1," followed by "1, 2".
                        for (int i = 0; i < indexCount; i += 2) {
                            writer.write(coordinateIndices[i]);
                            writer.write(", ");
                            writer.write(coordinateIndices[i + 1]);
                            if (i < indexCount - 2) writer.write(", -1,");
                            writer.newLine();
                        }
                        writer.end("]");
                        writer.end("}");
                    } else if (geometry instanceof IndexedLineStripArray) {
                        IndexedGeometryStripArray strips = (IndexedGeometryStripArray) geometry;
                        // Strip indices are re-read here using getIndexCount, and the per-strip
                        // index counts drive the splitting in writeIndicesForStrips.
                        coordinateIndices = new int[strips.getIndexCount()];
                        initialIndexIndex = strips.getInitialIndexIndex();
                        strips.getCoordinateIndices(initialIndexIndex, coordinateIndices);

                        int[] stripCounts = new int[strips.getNumStrips()];
                        strips.getStripIndexCounts(stripCounts);
                        writer.start("geometry " + defString + "IndexedLineSet {");
                        defCounters.put(key, nextIndex);
                        writeCoord(writer, vertexCount, coords);

                        writeIndicesForStrips(writer, stripCounts, coordinateIndices);

                        writer.end("}");
                    }
                }
            }
        }
    }

    /**
     * Writes positions as a VRML Coordinate node with three floats per point.
     */
    private static void writeCoord(Writer writer, int vertexCount, float[] coords) {
        writeCoordinates(writer, "coord Coordinate", "point", vertexCount, coords, 3);
    }

    /** Writes per-vertex colours as RGB, dropping the alpha of COLOR_4; writes nothing without colours. */
    private static void writeColors(Writer writer, GeometryArray geom, int vertexCount) {
        // COLOR_4 contains the COLOR_3 bit, so test for exactly COLOR_3 first
        if ((geom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_3) {
            float[] colors = new float[3 * vertexCount];
            geom.getColors(0, colors);
            writeCoordinates(writer, "color Color", "color", vertexCount, colors, 3);
        } else if ((geom.getVertexFormat() & GeometryArray.COLOR_4) != 0) {
            float[] colors = new float[4 * vertexCount];
            geom.getColors(0, colors);
            // The four-component colours are repacked into three components per vertex, because
            // the VRML Color node takes only RGB.
            float[] colors3 = ArrayUtils.unpack(colors, 0, 3, 4, vertexCount);
            writeCoordinates(writer, "color Color", "color", vertexCount, colors3, 3);
        }
    }

    /**
     * Emits a node of the form "header { arrayName [ ... ] }". Each tuple has stride values
     * separated by spaces, and commas separate tuples. For example, 2 values with stride 3 give
     * "0.0 1.0 2.0," and then "3.0 4.0 5.0". NaNs are replaced in the caller's array itself, so
     * that array is changed after the call.
     */
    private static void writeCoordinates(Writer writer, String header, String arrayName, int valueCount, float[] values, int stride) {
        replaceNaNWith0(values);
        writer.write(header).start(" {");
        writer.write(arrayName).start(" [");
        for (int i = 0; i < valueCount; i++) {
            for (int j = 0; j < stride; j++) {
                writer.write(values[i * stride + j]);
                if (j < stride - 1) writer.write(' ');
            }
            if (i < valueCount - 1) writer.write(",");
            writer.newLine();
        }
        writer.end("]");
        writer.end("}");
    }

    /**
     * Overwrites NaN entries with 0 in place; infinities are left as they are.
     */
    private static void replaceNaNWith0(float[] values) {
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(values[i])) values[i] = 0;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static void writeIndicesForStrips(Writer writer, int[] stripIndexCounts, int[] stripToIndex) {
        writer.start("coordIndex [");
        int index = 0;
        for (int stripCount : stripIndexCounts) {
            for (int i = 0; i < stripCount; i++) {
                writer.write(stripToIndex[index] + ", ");
                index++;
            }
            writer.write("-1");
            writer.newLine();
        }
        writer.end("]");
    }

    private static void writeTriangles(Writer writer,
                                       GeometryArray geom,
                                       AppearanceInformation appearanceInformation,
                                       boolean reverseNormals,
                                       boolean coordIndexOnly,
                                       String defString) {
        // Flat-shading colours are adjusted before the first triangle conversion. That adjustment
        // only acts while the primitive is still QUAD_ARRAY or TRIANGLE_ARRAY, and the conversion
        // would change it.
        GeometryInfo geometryInfo = new GeometryInfo(geom);
        convertColorsToMimicFlatShading(appearanceInformation, geometryInfo);
        geometryInfo.convertToIndexedTriangles();

        // Generate normals only when requested and the geometry has none of its own
        if (reverseNormals && (geom.getVertexFormat() & GeometryArray.NORMALS) == 0) {
            NormalGenerator normalGenerator = new NormalGenerator();
            normalGenerator.generateNormals(geometryInfo);
        }

        // With coordIndexOnly set, GeometryInfo uses the coordinate indices for every vertex
        // attribute, which is why the separate texCoordIndex, normalIndex and colorIndex nodes are
        // skipped below. compact then drops vertex data that no index refers to.
        geometryInfo.setUseCoordIndexOnly(coordIndexOnly);
        geometryInfo.convertToIndexedTriangles();
        geometryInfo.compact();

        Point3f[] coordinates = geometryInfo.getCoordinates();
        int[] coordinateIndices = geometryInfo.getCoordinateIndices();

        writer.start("geometry " + defString + "IndexedFaceSet {");

        // VRML treats a shape as solid by default, allowing back faces to be culled. Writing solid
        // FALSE keeps both sides visible when the appearance disables culling.
        if (!appearanceInformation.isCullingEnabled) {
            writer.writeln("solid FALSE");
        }

        writeCoord(writer, coordinates.length, Vec3.toPackedFloats(Arrays.asList(coordinates)));
        // After conversion to indexed triangles, every three indices form one triangle. The same
        // triangle count is reused for each attribute index list, so those lists must be at least
        // as long as the coordinate indices.
        int nRealTriangles = coordinateIndices.length / 3;

        writeIndexNode(writer, coordinateIndices, nRealTriangles, "coordIndex");

        // Only the first texture coordinate set is written, and only when it has two components.
        if (geometryInfo.getTexCoordSetCount() > 0 && geometryInfo.getNumTexCoordComponents() == 2) {
            TexCoord2f[] texCoords = (TexCoord2f[]) geometryInfo.getTextureCoordinates(0);
            if (texCoords != null && texCoords.length > 0) {
                float[] textureCoordinates = Vec3.tuple2fToPackedFloats(Arrays.asList(texCoords));

                writeCoordinates(writer, "texCoord TextureCoordinate", "point", textureCoordinates.length / 2, textureCoordinates, 2);
                if (!coordIndexOnly) writeIndexNode(writer, geometryInfo.getTextureCoordinateIndices(0), nRealTriangles, "texCoordIndex");
            }
        }

        Vector3f[] geometryInfoNormals = geometryInfo.getNormals();
        if (geometryInfoNormals != null && geometryInfoNormals.length > 0) {
            // Infinite normal components are clamped to ±1 before packing, so the output holds
            // finite numbers.
            fixInfinity(geometryInfoNormals);
            float[] normals = Vec3.toPackedFloats(Arrays.asList(geometryInfoNormals));
            writeCoordinates(writer, "normal Normal", "vector", normals.length / 3, normals, 3);
            if (!coordIndexOnly) writeIndexNode(writer, geometryInfo.getNormalIndices(), nRealTriangles, "normalIndex");
        }

        Object[] colors = geometryInfo.getColors();
        if (colors != null && colors.length > 0) {
            int[] colorIndices = geometryInfo.getColorIndices();

            // Colour arrays with three components are written directly, and four-component ones
            // are reduced to RGB. Any other count is reported on stderr, and the face set is then
            // closed without colours.
            if (geometryInfo.getNumColorComponents() == 3) {
                float[] geometryInfoColors = Vec3.toPackedFloats(Arrays.asList(((Color3f[]) colors)));
                writeCoordinates(writer, "color Color", "color", geometryInfoColors.length / 3, geometryInfoColors, 3);
                if (!coordIndexOnly) writeIndexNode(writer, colorIndices, nRealTriangles, "colorIndex");
            } else if (geometryInfo.getNumColorComponents() == 4) {
                float[] geometryInfoColors = Vec3.tuple4fToPackedFloats(Arrays.asList(((Color4f[]) colors)));
                float[] colors3 = ArrayUtils.unpack(geometryInfoColors, 0, 3, 4, ((Color4f[]) colors).length);
                writeCoordinates(writer, "color Color", "color", colors3.length / 3, colors3, 3);
                if (!coordIndexOnly) writeIndexNode(writer, colorIndices, nRealTriangles, "colorIndex");
            } else {
                System.err.println("Unsupported number of color components: " + geometryInfo.getNumColorComponents());
            }
        }

        writer.end("}");
    }

    /**
     * Replaces each infinite component with 1 or -1 according to its sign, modifying the vectors
     * in place. For example, (inf, 0, -inf) becomes (1, 0, -1).
     */
    public static void fixInfinity(Vector3f[] normals) {
        for (Vector3f vec : normals) {
            if (Float.isInfinite(vec.x)) vec.x = vec.x < 0 ? -1 : 1;
            if (Float.isInfinite(vec.y)) vec.y = vec.y < 0 ? -1 : 1;
            if (Float.isInfinite(vec.z)) vec.z = vec.z < 0 ? -1 : 1;
        }
    }

    /**
     * When the appearance uses flat shading and the primitive is separate triangles or quads,
     * every vertex of a face takes the colour of that face's last vertex, so each face is uniform.
     * Colour indices are changed when present, otherwise the colours themselves. For a quad with
     * colour indices [5,6,7,8] the result is [8,8,8,8]. The array length must be a multiple of the
     * face size.
     */
    private static void convertColorsToMimicFlatShading(AppearanceInformation appearanceInformation, GeometryInfo geometryInfo) {
        if (appearanceInformation.isShadeFlat) {
            int vertsIn = -1;
            if (geometryInfo.getPrimitive() == GeometryInfo.QUAD_ARRAY) {
                vertsIn = 4;
            } else if (geometryInfo.getPrimitive() == GeometryInfo.TRIANGLE_ARRAY) {
                vertsIn = 3;
            }

            if (vertsIn > 0) {
//              loop over colorIndices or colors and give the first vertices of each face the color of its last vertex.
                if (geometryInfo.getColorIndices() != null) {
                    // The changes are made on a copy, and the new array is handed back through the
                    // setter.
                    int[] geometryInfoColorIndices = geometryInfo.getColorIndices().clone();
                    for (int i = 0; i < geometryInfoColorIndices.length; i += vertsIn) {
                        for (int j = 0; j < vertsIn - 1; j++) {
                            geometryInfoColorIndices[i + j] = geometryInfoColorIndices[i + vertsIn - 1];
                        }
                    }
                    geometryInfo.setColorIndices(geometryInfoColorIndices);
                } else if (geometryInfo.getColors() != null) {
                    Object[] geometryInfoColors = geometryInfo.getColors().clone();
                    for (int i = 0; i < geometryInfoColors.length; i += vertsIn) {
                        for (int j = 0; j < vertsIn - 1; j++) {
                            geometryInfoColors[i + j] = geometryInfoColors[i + vertsIn - 1];
                        }
                    }
                    // The array copy keeps the runtime element type of the original, so this chain
                    // picks the matching typed setColors overload.
                    if (geometryInfoColors instanceof Color3f[]) {
                        geometryInfo.setColors((Color3f[]) geometryInfoColors);
                    } else if (geometryInfoColors instanceof Color4f[]) {
                        geometryInfo.setColors((Color4f[]) geometryInfoColors);
                    } else if (geometryInfoColors instanceof Color3b[]) {
                        geometryInfo.setColors((Color3b[]) geometryInfoColors);
                    } else if (geometryInfoColors instanceof Color4b[]) {
                        geometryInfo.setColors((Color4b[]) geometryInfoColors);
                    }

                }
            }
        }
    }

    /**
     * Wraps the triangle indices in a named VRML index field such as coordIndex or normalIndex.
     */
    private static void writeIndexNode(Writer writer, int[] coordinateIndices, int nRealTriangles, String header) {
        writer.start(header + " [");
        writeIndices(writer, nRealTriangles, coordinateIndices);
        writer.end("]");
    }

    /**
     * Writes three indices per triangle, with -1 between triangles but not after the last one. For
     * [0,1,2,2,1,3] and 2 triangles the output is "0, 1, 2, -1," followed by "2, 1, 3".
     */
    private static void writeIndices(Writer writer, int nRealTriangles, int[] coordinateIndices) {
        for (int i = 0; i < nRealTriangles; i++) {
            writer.write(coordinateIndices[i * 3]).write(", ");
            writer.write(coordinateIndices[i * 3 + 1]).write(", ");
            writer.write(coordinateIndices[i * 3 + 2]);
            if (i < nRealTriangles - 1) writer.write(", -1,");
            writer.newLine();
        }
    }

    /**
     * Culling counts as enabled unless the appearance explicitly sets CULL_NONE. A missing
     * appearance or missing polygon attributes therefore counts as culled.
     */
    private static boolean isCullingEnabled(Appearance app) {
        return app == null || app.getPolygonAttributes() == null || app.getPolygonAttributes().getCullFace() != PolygonAttributes.CULL_NONE;
    }

    /**
     * Keeps only the two appearance facts that change the written geometry: whether faces are
     * culled and whether shading is flat.
     */
    static class AppearanceInformation {
        boolean isCullingEnabled;
        boolean isShadeFlat;

        AppearanceInformation(Appearance appearance) {
            this.isCullingEnabled = isCullingEnabled(appearance);
            this.isShadeFlat = appearance != null && appearance.getColoringAttributes() != null && appearance.getColoringAttributes().getShadeModel() == ColoringAttributes.SHADE_FLAT;
        }

        /**
         * Equality looks only at the two flags, so different Appearance objects with the same
         * culling and shading compare equal and can share a DEF.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppearanceInformation that = (AppearanceInformation) o;

            if (isCullingEnabled != that.isCullingEnabled) return false;
            if (isShadeFlat != that.isShadeFlat) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // The hash depends only on the two flags. For example, culling on with smooth shading
            // gives 31, and both flags off gives 0.
            int result = (isCullingEnabled ? 1 : 0);
            result = 31 * result + (isShadeFlat ? 1 : 0);
            return result;
        }
    }

    /**
     * Map key pairing a geometry with its appearance flags. The same geometry under different
     * culling or shading gets its own DEF.
     */
    static class Key {
        private final Geometry geometry;
        private final AppearanceInformation appearanceInformation;

        Key(Geometry geometry, AppearanceInformation appearanceInformation) {
            this.geometry = geometry;
            this.appearanceInformation = appearanceInformation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            // The geometry is compared with Geometry.equals, and the appearance is compared by its
            // two flags.
            if (!appearanceInformation.equals(key.appearanceInformation)) return false;
            if (!geometry.equals(key.geometry)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = geometry.hashCode();
            result = 31 * result + appearanceInformation.hashCode();
            return result;
        }
    }
}
