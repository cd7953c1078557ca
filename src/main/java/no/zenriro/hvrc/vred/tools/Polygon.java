/*
 * Stores a polygon as an ordered list of points and cuts it by planes. Each Point carries any
 * number of float components, and its last three are the position. Cutting an edge interpolates
 * every component, so extra attributes move along with the position. clip trims the polygon in
 * place to the side whose distance is at most EPSILON. clipInTwo leaves the polygon as it is and
 * returns both sides plus the points on the cut.
 */
package no.zenriro.hvrc.vred.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class Polygon {

    private final float EPSILON = 1e-6f;
    public final List<Point> points = new ArrayList<Point>();

    /**
     * Walks the fan from point 0 and returns the first nonzero cross product of (b - a) and (c -
     * a), normalized, so collinear leading points are skipped. With fewer than three points, or
     * all points collinear, it reports to stderr and returns (0,1,0).
     */
    public Vec3 calculateNormal() {
        for (int i = 1; i < points.size() - 1; i++) {
            Vec3 a = points.get(0).coord;
            Vec3 b = points.get(i).coord;
            Vec3 c = points.get(i + 1).coord;
            Vec3 ab = new Vec3(b).sub_(a);
            Vec3 cross = ab.cross_(ab, new Vec3(c).sub_(a));
            if (cross.length() > 0) {
                cross.normalize();
                return cross;
            }
        }
        System.err.println("Failed to calculate normal for polygon");
        return new Vec3(0, 1, 0);
    }

    /**
     * Distances above EPSILON count as behind and are cut away; points with distance up to EPSILON
     * stay. When nothing is behind, including an empty polygon, it returns false and leaves the
     * points alone. When everything is behind, it clears the points and returns true. Otherwise it
     * cuts edge by edge.
     */
    public boolean clip(Plane plane) {
        boolean behind = true;
        boolean infront = true;

        float[] distances = new float[points.size()];
        for (int i = 0; i < distances.length; i++) {
            float distance = plane.distanceTo(points.get(i).getCoord());
            distances[i] = distance;
            if (isBehind(distance))
                infront = false;
            else
                behind = false;
        }

        if (infront)
            return false;
        if (behind) {
            points.clear();
            return true;
        }
        return clip(distances);
    }

    private boolean isBehind(float distance) {
        return distance > EPSILON;
    }

    /**
     * Walks each edge from i to next, wrapping back to 0, and keeps the points that are not
     * behind. When an edge changes side, the crossing point is inserted right after point i, which
     * preserves the winding. For example, distances -1, 1, -1 for A, B, C give A, midpoint of AB,
     * midpoint of BC, C.
     */
    private boolean clip(float[] distances) {
        boolean clipped = false;

        List<Point> originalPoints = new ArrayList<Point>();
        for (int i = 0; i < points.size(); i++) {
            float distance = distances[i];

            boolean isBehind = isBehind(distance);
            if (!isBehind)
                originalPoints.add(points.get(i));
            else
                clipped |= isBehind;

            int next = (i + 1) % distances.length;
            float nextDistance = distances[next];
            if (isBehind(distance)
                    ^ isBehind(nextDistance)) { // transition occurred
                originalPoints.add(points.get(i)
                        .interpolateTo(points.get(next), -distance / (nextDistance - distance)));
                clipped = true;
            }
        }
        points.clear();
        points.addAll(originalPoints);
        return clipped;
    }


    /**
     * Splits without changing this polygon. When one side would be empty, this polygon itself is
     * returned as the only side and edge is null; an empty polygon lands in infront.
     */
    public ClipInTwo clipInTwo(Plane plane) {
        boolean behind = true;
        boolean infront = true;
        float[] distances = new float[points.size()];
        for (int i = 0; i < distances.length; i++) {
            float distance = plane.distanceTo(points.get(i).getCoord());
            distances[i] = distance;
            if (isBehind(distance))
                infront = false;
            else
                behind = false;
        }

        if (infront)
            return new ClipInTwo(this, null, null);
        if (behind)
            return new ClipInTwo(null, this, null);
        return clipInTwo(distances);
    }

    private ClipInTwo clipInTwo(float[] distances) {
        Polygon front = new Polygon();
        Polygon behind = new Polygon();
        List<Point> cutEdge = new ArrayList<Point>();


        for (int i = 0; i < points.size(); i++) {
            float distance = distances[i];

            boolean isBehind = isBehind(distance);
            if (!isBehind) {
                front.points.add(points.get(i));
            } else {
                behind.points.add(points.get(i));
            }

            int next = (i + 1) % distances.length;
            float nextDistance = distances[next];
            if (isBehind(distance)
                    ^ isBehind(nextDistance)) { // transition occurred
                // The same intersection Point goes into both halves and into cutEdge, so the
                // halves share those objects along the cut, in walk order.
                Point intersect = points.get(i).interpolateTo(points.get(next), -distance / (nextDistance - distance));
                front.points.add(intersect);
                behind.points.add(intersect);
                cutEdge.add(intersect);
            }
        }
        return new ClipInTwo(front, behind, cutEdge);
    }


    public boolean isEmpty() {
        return points.isEmpty();
    }

    /**
     * Compares positions only, point by point in the same order and within EPSILON, so the same
     * shape starting at another vertex does not match.
     */
    public boolean epsilonEquals(Polygon other) {
        if (points.size() != other.points.size())
            return false;
        for (int i = 0; i < points.size(); i++) {
            Point a = points.get(i);
            Point b = other.points.get(i);
            if (!a.epsilonEquals(b, EPSILON))
                return false;
        }
        return true;
    }

    /**
     * Exact test on every component of every point, unlike epsilonEquals, which checks positions
     * only.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Polygon other = (Polygon) obj;
        if (this.points != other.points && (this.points == null || !this.points.equals(other.points))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (this.points != null ? this.points.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Polygon(\n");
        for (Point point : points) {
            builder.append("   ").append(point).append("\n");
        }
        builder.append(")");
        return builder.toString();
    }

    public static class Point {
        public final float[] components;
        public final Vec3 coord;

        /**
         * Needs at least three components, the last three forming coord; the array is stored as
         * given, without copying.
         */
        public Point(float... components) {
            this.components = components;
            coord = new Vec3(
                    components[components.length - 3],
                    components[components.length - 2],
                    components[components.length - 1]
            );
        }

        public Vec3 getCoord() {
            return coord;
        }

        /**
         * Blends every component linearly: alpha 0 gives this point and 1 gives other, and other
         * must have at least as many components.
         */
        private Point interpolateTo(Point other, float alpha) {
            float[] c = new float[components.length];
            for (int i = 0; i < c.length; i++) {
                c[i] = components[i] * (1 - alpha) + other.components[i] * alpha;
            }
            return new Point(c);
        }

        public boolean epsilonEquals(Point other, float epsilon) {
            return coord.epsilonEquals(other.coord, epsilon);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Point other = (Point) obj;
            if (!Arrays.equals(this.components, other.components)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 79 * hash + Arrays.hashCode(this.components);
            return hash;
        }

        @Override
        public String toString() {
            return coord.toString();
        }
    }


    /**
     * Result of clipInTwo: when the polygon lies wholly on one side, the other half and edge are
     * null.
     */
    public static class ClipInTwo {
        public final Polygon infront;
        public final Polygon behind;
        public final List<Point> edge;

        public ClipInTwo(Polygon infront, Polygon behind, List<Point> edge) {
            this.infront = infront;
            this.behind = behind;
            this.edge = edge;
        }

        @Override
        public String toString() {
            return (infront != null) + " " + (behind != null) + " " + (edge != null);
        }
    }
}
