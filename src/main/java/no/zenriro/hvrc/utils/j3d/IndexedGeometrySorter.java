package no.zenriro.hvrc.utils.j3d;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

/***********************************************************************
 * Sorts an IndexedGeometryArray so that all objects are drawn with respect
 * to how close their centers are to the viewer.
 */
public class IndexedGeometrySorter extends Behavior {

    private Node viewNode;
    private IndexedGeometryArray geomArray;

    private Node objectNode;
    private Vec3 prevViewPosInObjectSpace;

    private float[] centers;
    private int[] intDistances;
    private int[] indices, sortedIndices;
    private int indicesPerPoly;

    private RadixSort radixSort = new RadixSort();

    private WakeupCondition elapsedFrames0;

    /**
     *   @param viewNode A node that vertexes are sorted based upon
     *   the distance to.
     *
     *   @param geomArray the geometry to sort; coordinate index writing
     *   is enabled on it if needed
     *
     */
    public IndexedGeometrySorter(Node viewNode, IndexedGeometryArray geomArray) {
        this(viewNode, geomArray, null);
    }

    /**
     *   @param viewNode A node that vertexes are sorted based upon
     *   the distance to.
     *
     *   @param geomArray the geometry to sort; coordinate index writing
     *   is enabled on it if needed
     *
     *   @param objectNode Optional node whose world transform maps the
     *   view position into the space of geomArray.
     *
     */
    public IndexedGeometrySorter(Node viewNode, IndexedGeometryArray geomArray, Node objectNode) {
        this.viewNode = viewNode;
        this.geomArray = geomArray;
        this.objectNode = objectNode;

        // Determine geomArray type
        if (geomArray instanceof IndexedTriangleArray)
            indicesPerPoly = 3;
        else if (geomArray instanceof IndexedQuadArray)
            indicesPerPoly = 4;
        else if (geomArray instanceof IndexedPointArray)
            indicesPerPoly = 1;
        else if (geomArray instanceof IndexedLineArray)
            indicesPerPoly = 2;
        else {
            throw new UnsupportedOperationException(
                    "Only IndexedTriangleArray and IndexedQuadArray supported: " +
                    geomArray);
        }

        // Capabilities can only be set before the geometry is live or compiled, so the sorter must
        // be built before then.
        if (!geomArray.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE))
            geomArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);

        // VertexCount and coordCount should be the same
        float[] coord = new float[geomArray.getVertexCount() * 3];
        indices = new int[geomArray.getIndexCount()];
        sortedIndices = new int[geomArray.getIndexCount()];
        geomArray.getCoordinates(0, coord);
        geomArray.getCoordinateIndices(0, indices);

        // How many polygons have we got?
        int pc = indices.length / indicesPerPoly;

        // Calculate face centers, using the above info
        centers = new float[pc * 3];
        // A center is the mean of the primitive's vertices: (0,0,0), (3,0,0) and (0,3,0) give
        // (1,1,0). Indices after the last whole primitive are ignored.
        for (int i=0; i < pc; i++) {
            for (int j=0; j < indicesPerPoly; j++) {
                int index = indices[i * indicesPerPoly + j];
                centers[i * 3 + 0] += coord[index * 3 + 0];
                centers[i * 3 + 1] += coord[index * 3 + 1];
                centers[i * 3 + 2] += coord[index * 3 + 2];
            }
            centers[i * 3 + 0] /= indicesPerPoly;
            centers[i * 3 + 1] /= indicesPerPoly;
            centers[i * 3 + 2] /= indicesPerPoly;
        }

        intDistances = new int[pc];
        // Sorting once here means the geometry starts in order; with no viewNode it stays as
        // given.
        sort();
        setSchedulingBounds(SGUtils.infiniteSphere);
    }

    public void initialize() {
        // A passive wakeup runs on frames that render anyway without forcing extra frames.
        elapsedFrames0 = new WakeupOnElapsedFrames(0, true);
        wakeupOn(elapsedFrames0);
    }

    public void processStimulus(Iterator<WakeupCriterion> criteria) {
        sort();
        // The wakeup must be re-armed, or the behavior never runs again.
        wakeupOn(elapsedFrames0);
    }

    /**
     * Method which recalculates the sorted indices array. If the current viewpoint
     * has not changed since the last recalculation, then null is returned
     *
     * @return null if the viewpoint has not changed, otherwise the array of the
     * newly-sorted indices.
     */
    public int[] sortIndices() {
        Vec3 camPos = null;

        // No viewNode?
        if (viewNode == null) {
            return null;
        }

        // Only the translation is used, so rotating viewNode does not change the order.
        camPos = SGUtils.getWorldTransform(viewNode).getTranslation();

        // Relative object node?
        if (objectNode != null) {
            SGUtils.getWorldTransform(objectNode).invert_().
                transformAsPoint(camPos);
        }

        // No need to recalculate the faces unless the camera has moved
        if (!camPos.equals(prevViewPosInObjectSpace)) {
            prevViewPosInObjectSpace = camPos;

            // Sort the centers by their distances (the camera is the origin)
            for (int i=0; i < intDistances.length; i++) {
                float x = (camPos.x - centers[i * 3 + 0]);
                float y = (camPos.y - centers[i * 3 + 1]);
                float z = (camPos.z - centers[i * 3 + 2]);
                float distance = (float)Math.sqrt(x * x + y * y + z * z);
                // For non-negative floats the raw bits grow with the value, so they serve as
                // integer keys. Negating reverses the order, so an ascending sort puts the
                // farthest primitive first.
                intDistances[i] = -Float.floatToIntBits(distance);
            }
            radixSort.sort(intDistances);
            int[] sorted = radixSort.getIndices();

            // Rearrange the indices to match the sorted distances
            for (int i=0; i < intDistances.length; i++) {
                // sorted[i] is the original number of the primitive placed at rank i.
                int src = sorted[i];
                for (int j=0; j < indicesPerPoly; j++) {
                    int index = indices[src * indicesPerPoly + j];
                    sortedIndices[i * indicesPerPoly + j] = index;
                }
            }

            // This array is reused and overwritten the next time the view moves.
            return sortedIndices;
        }
        else {
            return null;
        }
    }

    /**
     * Method which re-sorts the geometry of this shape, according to the
     * current viewpoint.
     */
    public void sort() {
        int[] sortIndices = sortIndices();
        if (sortIndices != null) {
            geomArray.setCoordinateIndices(0, sortedIndices);
        }
    }

}
