/*
 * Finds the closest pair of points between the geometry of two nodes, or between a node and a
 * point, by extracting world-space triangles and testing them pairwise. Results accumulate in the
 * shared result field. Each helper compares its candidate with the current best squared distance
 * and overwrites it only when smaller. Per-triangle boxes skip pairs already farther than that
 * best. Each public call replaces result and reuses temp and segDist, so one instance must not run
 * two searches at once.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.SegmentSegmentDistance;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * Closest distance between the geometry of scene graph nodes, in world space.
 */
public class ClosestDistance {
    private DistanceResult result;
    private Vec3 temp = new Vec3();
    private SegmentSegmentDistance segDist = new SegmentSegmentDistance();

    /**
     * Closest distance between primitives only, optimized by AABB.
     */
    public DistanceResult distance(Node node1, Node node2) {
        result = new DistanceResult();
        GeometryExtractor extractor1 = GeometryExtractor.extractInWorldSpace(node1);
        GeometryExtractor extractor2 = GeometryExtractor.extractInWorldSpace(node2);
        DistanceMesh mesh1 = new DistanceMesh(extractor1.getCoords(), extractor1.getIndices());
        DistanceMesh mesh2 = new DistanceMesh(extractor2.getCoords(), extractor2.getIndices());
        DistanceTriangle mesh1Triangle = new DistanceTriangle();
        // Mesh 2 triangles are loaded once up front, because the inner loop revisits each of them
        // for every mesh 1 triangle.
        DistanceTriangle[] mesh2Triangles = new DistanceTriangle[mesh2.getFaceCount()];
        for (int i = 0; i < mesh2Triangles.length; i++) {
            mesh2Triangles[i] = new DistanceTriangle();
            mesh2.loadCollisionTriangle(i, mesh2Triangles[i]);
        }
        check:
        for (int i = 0; i < mesh1.getFaceCount(); i++) {
            mesh1.loadCollisionTriangle(i, mesh1Triangle);
            for (int j = 0; j < mesh2Triangles.length; j++) {
                distance(mesh1Triangle, mesh2Triangles[j]);
                // A zero distance means the geometry touches or intersects; no pair can improve on
                // it, so the whole search stops.
                if (result.getSquaredDistance() == 0) {
                    break check;
                }
            }
        }
        return result;
    }

    /**
     * Closest distance from the geometry of a node to a point.
     */
    public DistanceResult distance(Node node, Vec3 point) {
        result = new DistanceResult();
        GeometryExtractor extractor = GeometryExtractor.extractInWorldSpace(node);
        DistanceMesh mesh = new DistanceMesh(extractor.getCoords(), extractor.getIndices());
        DistanceTriangle mesh1Triangle = new DistanceTriangle();
        for (int i = 0; i < mesh.getFaceCount(); i++) {
            mesh.loadCollisionTriangle(i, mesh1Triangle);
            distance(mesh1Triangle, point);
            if (result.getSquaredDistance() == 0) {
                break;
            }
        }
        return result;
    }


    private void distance(DistanceTriangle t1, Vec3 v1) {
        // Pruning step. Until a distance is found the best is Float.MAX_VALUE, so the first
        // triangle is always tested.
        if (t1.aabb.distanceSquared(v1) > result.getSquaredDistance()) {
            return;
        }
        // The perpendicular foot on the triangle is recorded if it falls inside t1. The edges and
        // vertices are checked as well, treating the point as a zero-length segment.
        isProjectedInside(v1, t1);
        checkSegmentAgainstSegment(v1, v1, t1.p1, t1.p2);
        checkSegmentAgainstSegment(v1, v1, t1.p2, t1.p3);
        checkSegmentAgainstSegment(v1, v1, t1.p3, t1.p1);
    }

    /**
     * Projects v1 onto the plane of t1 and records the distance if the projection lies inside t1.
     */
    private boolean isProjectedInside(Vec3 v1, DistanceTriangle t1) {
        float vDis = t1.distanceToPlane(v1);
        return isProjectedInside(v1, t1, vDis);
    }

    /**
     * Projects v1 onto the plane of t1 and records the distance if the projection lies inside t1.
     */
    private boolean isProjectedInside(Vec3 v1, DistanceTriangle t1, float vDis) {
        // vDis is a signed plane distance, so its square is the squared distance to the foot of
        // the perpendicular. This is checked before the costlier containment test.
        float currDis = vDis * vDis;
        if (currDis < result.getSquaredDistance()) {
            // Moves v1 back along the normal by vDis to land on the plane; with vDis 2 and normal
            // (0,0,1), the point (1,1,2) lands at (1,1,0).
            temp.scaleAdd(-vDis, t1.normal, v1);
            if (t1.contains(temp)) {
                result.set(v1, temp, currDis);
                return true;
            }
        }
        return false;
    }

    private void distance(DistanceTriangle t1, DistanceTriangle t2) {

        // Box distance is a lower bound on triangle distance, so a pair whose boxes are farther
        // than the current best cannot improve it.
        if (t1.aabb.distanceSquared(t2.aabb) > result.getSquaredDistance()) {
            return;
        }

        // If an edge of either triangle pierces the other, the result is already zero and the
        // edge-to-edge tests are skipped.
        if (checkSegmentsAgainstTriangle(t1, t2)) {
            return;
        }
        if (checkSegmentsAgainstTriangle(t2, t1)) {
            return;
        }
        // every edge of t1 against every edge of t2
        checkSegmentAgainstSegment(t1.p1, t1.p2, t2.p1, t2.p2);
        checkSegmentAgainstSegment(t1.p1, t1.p2, t2.p2, t2.p3);
        checkSegmentAgainstSegment(t1.p1, t1.p2, t2.p3, t2.p1);
        checkSegmentAgainstSegment(t1.p2, t1.p3, t2.p1, t2.p2);
        checkSegmentAgainstSegment(t1.p2, t1.p3, t2.p2, t2.p3);
        checkSegmentAgainstSegment(t1.p2, t1.p3, t2.p3, t2.p1);
        checkSegmentAgainstSegment(t1.p3, t1.p1, t2.p1, t2.p2);
        checkSegmentAgainstSegment(t1.p3, t1.p1, t2.p2, t2.p3);
        checkSegmentAgainstSegment(t1.p3, t1.p1, t2.p3, t2.p1);
    }

    private void checkSegmentAgainstSegment(Vec3 s1u1, Vec3 s1u2, Vec3 s2u1, Vec3 s2u2) {
        // calculate yields a squared distance, which is compared directly with the squared best;
        // c1 and c2 hold its closest points.
        float currDis = segDist.calculate(s1u1, s1u2, s2u1, s2u2);
        if (currDis < result.getSquaredDistance()) {
            result.set(segDist.c1, segDist.c2, currDis);
        }
    }


    /**
     * Checks the edges of t1 against triangle t2; true if they intersect.
     */
    private boolean checkSegmentsAgainstTriangle(DistanceTriangle t1, DistanceTriangle t2) {
        Vec3 vi = t1.p1;
        Vec3 vj = t1.p2;
        Vec3 vk = t1.p3;

        // The signed plane distances of t1's vertices are computed once and shared by the three
        // edge tests.
        float viDis = t2.distanceToPlane(vi);
        float vjDis = t2.distanceToPlane(vj);
        float vkDis = t2.distanceToPlane(vk);

        if (checkSegmentAgainstTriangle(vi, vj, viDis, vjDis, t2)) {
            return true;
        }
        if (checkSegmentAgainstTriangle(vj, vk, vjDis, vkDis, t2)) {
            return true;
        }
        if (checkSegmentAgainstTriangle(vk, vi, vkDis, viDis, t2)) {
            return true;
        }
        return false;
    }

    /**
     * Tests one edge of t1 against t2. A plane crossing that falls inside t2 sets a zero result
     * and returns true. Otherwise only vi is projected onto t2; since the three calls start from
     * vi, vj and vk, each vertex of t1 is projected once.
     */
    private boolean checkSegmentAgainstTriangle(Vec3 vi, Vec3 vj, float viDis, float vjDis,
                                                DistanceTriangle t2) {
        //segment crosses the plane of t2
        if ((viDis * vjDis < 0.0f)) {
            //calculate intersection point
            float t = -viDis / (vjDis - viDis);
            // t is the fraction along vi to vj where the signed distance reaches zero; for
            // example, viDis 1 and vjDis -3 give t = 0.25. An endpoint exactly on the plane makes
            // the product 0, so this branch is skipped.
            temp.interpolate(vi, vj, t);
            if (t2.contains(temp)) {
                //intersection
                result.set(temp, temp, 0f);
                return true;
            }
        }
        //calculate point wise distances
        isProjectedInside(vi, t2, viDis);
        return false;
    }

    /**
     * Manual test harness. It loads two scene files from fixed local paths, offsets the second by
     * (0, 1, 2) in a transform group and prints the closest distance. Any failure prints a stack
     * trace, and the JVM exits afterwards.
     */
    public static void main(String[] x) {
        try {
            String dest1 = "C:\\Documents and Settings\\exampleuser\\TrainingEditor\\projects\\GenericControllRoom\\GenericControllRoom.wrl";
            String dest2 = "C:\\Documents and Settings\\exampleuser\\TrainingEditor\\projects\\models\\table\\cergo_56.wrl";

            Scene s1 = SGUtils.loadFile(dest1);
            Scene s2 = SGUtils.loadFile(dest2);

            System.out.println(s1 + " " + s2);
            TransformGroup tg = SGUtils.createTransformGroup(new Vec3(0, 1, 2), new Node[]{s2.getSceneGroup()});
            DistanceResult dis = new ClosestDistance().distance(s1.getSceneGroup(), tg);
            System.out.println(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

}
