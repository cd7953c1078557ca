/*
 * Builds a scene-graph group that draws a bounding box together with up to three axis measures,
 * each shown as distance text only. The constructor puts the box drawing and each requested
 * measure under one root BranchGroup. update then moves the same nodes to a new box instead of
 * rebuilding them. All three measures start from the corner (min.x, min.y, max.z), so their labels
 * share one origin.
 */
package no.zenriro.hvrc.create.layouttool.layout.geometry;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxDoubleSided;

import org.jogamp.java3d.BranchGroup;

/**
 *  Displays a {@link BBox} with axis measures.
 *
 */
public class BBoxVis {

    /**
     * Holds the box drawing and every measure, so callers attach a single node to the scene.
     */
    private final BranchGroup root = SGUtils.createBranchGroup();

    private final BoundingBoxDoubleSided bboxVisualisation;

    /**
     * A measure stays null when its axis flag was false, and update skips null measures.
     */
    private DistanceVisualisation xAxisVis, yAxisVis, zAxisVis;

    public BBoxVis(BBox bbox) {
        this(bbox, true, true, true);
    }

    /**
     * The box is drawn in PARENT_COLOR from SelectionVisualisationFactory.
     */
    public BBoxVis(BBox bbox, boolean xAxis, boolean yAxis, boolean zAxis) {
        bboxVisualisation = new BoundingBoxDoubleSided(bbox, SelectionVisualisationFactory.PARENT_COLOR);

        root.addChild(bboxVisualisation);

        Vec3 min = bbox.getLower();
        Vec3 max = bbox.getUpper();

        if (xAxis) {
            // For a box from (0,0,0) to (2,1,3), this measure runs from (0,0,3) to (2,0,3), a
            // length of 2.
            xAxisVis = new DistanceVisualisation(
                    new DistanceResult(
                            new Vec3(min.x, min.y, max.z),
                            new Vec3(max.x, min.y, max.z)),
                    root);
            xAxisVis.showOnlyDistanceText(true);
            xAxisVis.setVisible(true);
        }

        if (yAxis) {
            // For the same box, this runs from (0,0,3) to (0,1,3), a length of 1.
            yAxisVis = new DistanceVisualisation(
                    new DistanceResult(
                            new Vec3(min.x, min.y, max.z),
                            new Vec3(min.x, max.y, max.z)),
                    root);
            yAxisVis.showOnlyDistanceText(true);
            yAxisVis.setVisible(true);
        }


        if (zAxis) {
            // This runs back from max.z to min.z, so for that box it goes from (0,0,3) to (0,0,0),
            // a length of 3.
            zAxisVis = new DistanceVisualisation(
                    new DistanceResult(
                            new Vec3(min.x, min.y, max.z),
                            new Vec3(min.x, min.y, min.z)),
                    root);
            zAxisVis.showOnlyDistanceText(true);
            zAxisVis.setVisible(true);
        }
    }

    /**
     * The endpoints here must match the constructor's, or the measures would jump to other edges
     * after the first update.
     */
    public void update(BBox bbox) {
        Vec3 min = bbox.getLower();
        Vec3 max = bbox.getUpper();

        // The box drawing updates itself from the bbox, while each measure gets new endpoints
        // below.
        bboxVisualisation.update(bbox);

        if (xAxisVis != null) {
            xAxisVis.setLocation(new Vec3[]{new Vec3(min.x, min.y, max.z), new Vec3(max.x, min.y, max.z)});
        }
        if (yAxisVis != null) {
            yAxisVis.setLocation(new Vec3[]{new Vec3(min.x, min.y, max.z), new Vec3(min.x, max.y, max.z)});
        }
        if (zAxisVis != null) {
            zAxisVis.setLocation(new Vec3[]{new Vec3(min.x, min.y, max.z), new Vec3(min.x, min.y, min.z)});
        }
    }

    public BranchGroup getRoot() {
        return root;
    }

}
