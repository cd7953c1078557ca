/*
 * Stand-in for the Chisel VRML reducers (com.trapezium.chisel), which no registry serves: the
 * polygons of one IndexedFaceSet and the reductions the chisels apply to them.
 */
package com.trapezium.chisel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The faces of one IndexedFaceSet. Each face corner keeps the indices its per-vertex attributes
 * (normal, color, texture coordinate) had in the file, and each face its per-face ones, so the
 * attribute nodes stay as they were and only the index fields are written anew.
 */
final class FaceSet {
    /** Vertex positions by the file's vertex number */
    private final double[][] pts;
    /** The vertex each vertex was merged into (itself if none) */
    private final int[] parent;
    /** Index fields of the per-corner and of the per-face attributes */
    private final String[] cornerFields, faceFields;
    private List<Face> faces = new ArrayList<Face>();

    private static final class Face {
        int[] v;
        /** per corner, the index of each per-corner attribute */
        int[][] corner;
        /** the index of each per-face attribute */
        final int[] attr;

        Face(int[] v, int[][] corner, int[] attr) {
            this.v = v;
            this.corner = corner;
            this.attr = attr;
        }
    }

    /**
     * @param cornerIndex per corner attribute, its index list, or null where coordIndex serves
     * @param faceIndex per face attribute, its index list, or null where the face number serves
     */
    FaceSet(double[][] pts, int[] coordIndex, String[] cornerFields, int[][] cornerIndex, String[] faceFields,
            int[][] faceIndex) {
        this.pts = pts;
        this.cornerFields = cornerFields;
        this.faceFields = faceFields;
        parent = new int[pts.length];
        for (int i = 0; i < parent.length; i++)
            parent[i] = i;
        int start = 0, number = 0;
        for (int i = 0; i <= coordIndex.length; i++) {
            if (i < coordIndex.length && coordIndex[i] >= 0)
                continue;
            if (i > start) {
                int[] v = Arrays.copyOfRange(coordIndex, start, i);
                int[][] corner = new int[v.length][cornerFields.length];
                for (int k = 0; k < v.length; k++) {
                    if (v[k] >= pts.length)
                        throw new IllegalArgumentException("coordIndex " + v[k] + " beyond " + pts.length + " points");
                    for (int a = 0; a < cornerFields.length; a++)
                        corner[k][a] = cornerIndex[a] == null ? v[k] : cornerIndex[a][start + k];
                }
                int[] attr = new int[faceFields.length];
                for (int a = 0; a < faceFields.length; a++)
                    attr[a] = faceIndex[a] == null ? number : faceIndex[a][number];
                faces.add(new Face(v, corner, attr));
                number++;
            }
            start = i + 1;
        }
        rebuild(null);
    }

    private int find(int v) {
        while (parent[v] != v)
            v = parent[v] = parent[parent[v]];
        return v;
    }

    /**
     * Gives each face its merged vertices, drops the corners of removed vertices and of repeats,
     * and drops faces left with fewer than three corners.
     */
    private void rebuild(boolean[] removed) {
        List<Face> kept = new ArrayList<Face>();
        for (Face f : faces) {
            int n = 0;
            int[] v = new int[f.v.length];
            int[][] corner = new int[f.v.length][];
            for (int k = 0; k < f.v.length; k++) {
                int x = find(f.v[k]);
                if ((removed == null || !removed[x]) && (n == 0 || v[n - 1] != x)) {
                    v[n] = x;
                    corner[n++] = f.corner[k];
                }
            }
            if (n > 1 && v[n - 1] == v[0])
                n--;
            if (n >= 3) {
                f.v = Arrays.copyOf(v, n);
                f.corner = Arrays.copyOf(corner, n);
                kept.add(f);
            }
        }
        faces = kept;
    }

    private Map<Long, Integer> edgeUses() {
        Map<Long, Integer> uses = new HashMap<Long, Integer>();
        for (Face f : faces)
            for (int k = 0; k < f.v.length; k++)
                uses.merge(key(f.v[k], f.v[(k + 1) % f.v.length]), 1, Integer::sum);
        return uses;
    }

    /** Key of the undirected edge a-b */
    private long key(int a, int b) {
        return (long) Math.min(a, b) * pts.length + Math.max(a, b);
    }

    /** Marks the vertices of edges used by one face only. */
    private boolean[] borderVertices(Map<Long, Integer> uses) {
        boolean[] border = new boolean[pts.length];
        for (Map.Entry<Long, Integer> e : uses.entrySet())
            if (e.getValue() == 1)
                border[(int) (e.getKey() / pts.length)] = border[(int) (e.getKey() % pts.length)] = true;
        return border;
    }

    /**
     * Collapses the shortest edges, each into its midpoint, shortest first. An edge next to one
     * collapsed in this pass is left for the next pass.
     *
     * @return the number of edges collapsed
     */
    int collapseShortestEdges(int percent, boolean keepBorders) {
        Map<Long, Integer> uses = edgeUses();
        boolean[] border = borderVertices(uses);
        Long[] edges = uses.keySet().toArray(new Long[0]);
        double[] length = new double[edges.length];
        Integer[] order = new Integer[edges.length];
        for (int i = 0; i < edges.length; i++) {
            order[i] = i;
            length[i] = distance(pts[(int) (edges[i] / pts.length)], pts[(int) (edges[i] % pts.length)]);
        }
        Arrays.sort(order, (x, y) -> Double.compare(length[x], length[y]));
        int target = Math.round(edges.length * percent / 100f), done = 0;
        boolean[] touched = new boolean[pts.length];
        for (int i = 0; i < order.length && done < target; i++) {
            int a = (int) (edges[order[i]] / pts.length), b = (int) (edges[order[i]] % pts.length);
            if (touched[a] || touched[b] || keepBorders && (border[a] || border[b]))
                continue;
            for (int c = 0; c < 3; c++)
                pts[a][c] = (pts[a][c] + pts[b][c]) / 2;
            parent[b] = a;
            touched[a] = touched[b] = true;
            done++;
        }
        rebuild(null);
        return done;
    }

    /**
     * Collapses the triangles of least area, each into its centre, smallest first. A triangle
     * next to one collapsed in this pass is left for the next pass.
     *
     * @return the number of triangles collapsed
     */
    int collapseSmallestTriangles(int percent, boolean keepBorders) {
        boolean[] border = borderVertices(edgeUses());
        List<Face> triangles = new ArrayList<Face>();
        for (Face f : faces)
            if (f.v.length == 3)
                triangles.add(f);
        Map<Face, Double> area = new HashMap<Face, Double>();
        for (Face f : triangles)
            area.put(f, length(normal(f.v[0], f.v[1], f.v[2])));
        triangles.sort((x, y) -> Double.compare(area.get(x), area.get(y)));
        int target = Math.round(triangles.size() * percent / 100f), done = 0;
        boolean[] touched = new boolean[pts.length];
        for (Face f : triangles) {
            if (done >= target)
                break;
            int a = f.v[0], b = f.v[1], c = f.v[2];
            if (touched[a] || touched[b] || touched[c] || keepBorders && (border[a] || border[b] || border[c]))
                continue;
            for (int i = 0; i < 3; i++)
                pts[a][i] = (pts[a][i] + pts[b][i] + pts[c][i]) / 3;
            parent[b] = parent[c] = a;
            touched[a] = touched[b] = touched[c] = true;
            done++;
        }
        rebuild(null);
        return done;
    }

    /**
     * Removes the vertices that lie, in every face using them, on a straight line between their
     * neighbours (within the angle), so the two edges at each such vertex become one.
     *
     * @return the number of vertices removed
     */
    int mergeParallelEdges(int maxDegrees) {
        boolean[] used = new boolean[pts.length], bent = new boolean[pts.length];
        double cos = Math.cos(Math.toRadians(maxDegrees));
        for (Face f : faces)
            for (int k = 0, n = f.v.length; k < n; k++) {
                int v = f.v[k];
                used[v] = true;
                double[] in = minus(pts[v], pts[f.v[(k + n - 1) % n]]), out = minus(pts[f.v[(k + 1) % n]], pts[v]);
                double l = length(in) * length(out);
                if (l == 0 || dot(in, out) / l < cos)
                    bent[v] = true;
            }
        boolean[] removed = new boolean[pts.length];
        int done = 0;
        for (int v = 0; v < pts.length; v++)
            if (removed[v] = used[v] && !bent[v])
                done++;
        rebuild(removed);
        return done;
    }

    /**
     * Joins pairs of triangles that share an edge and lie in one plane (within the angle) into
     * quads where the quad is convex.
     *
     * @return the number of quads made
     */
    int trianglesToQuads(int maxDegrees) {
        double cos = Math.cos(Math.toRadians(maxDegrees));
        Map<Long, Face> byEdge = new HashMap<Long, Face>();
        for (Face f : faces)
            if (f.v.length == 3)
                for (int k = 0; k < 3; k++)
                    byEdge.put((long) f.v[k] * pts.length + f.v[(k + 1) % 3], f);
        Set<Face> joined = new HashSet<Face>(), gone = new HashSet<Face>();
        int done = 0;
        for (Face f : faces) {
            if (f.v.length != 3 || joined.contains(f))
                continue;
            for (int k = 0; k < 3; k++) {
                int a = f.v[k], b = f.v[(k + 1) % 3], x = f.v[(k + 2) % 3];
                Face g = byEdge.get((long) b * pts.length + a);
                if (g == null || g == f || joined.contains(g))
                    continue;
                int j = 0;
                while (g.v[j] == a || g.v[j] == b)
                    j++;
                int y = g.v[j];
                double[] n = normal(a, b, x), m = normal(b, a, y);
                double l = length(n) * length(m);
                int[] q = { a, y, b, x };
                if (l == 0 || dot(n, m) / l < cos || !convex(q, n))
                    continue;
                f.corner = new int[][] { f.corner[k], g.corner[j], f.corner[(k + 1) % 3], f.corner[(k + 2) % 3] };
                f.v = q;
                joined.add(f);
                joined.add(g);
                gone.add(g);
                done++;
                break;
            }
        }
        faces.removeAll(gone);
        return done;
    }

    private boolean convex(int[] q, double[] n) {
        for (int i = 0; i < q.length; i++) {
            double[] p = pts[q[i]], r = pts[q[(i + 1) % q.length]], s = pts[q[(i + 2) % q.length]];
            if (dot(cross(minus(r, p), minus(s, r)), n) <= 0)
                return false;
        }
        return true;
    }

    /**
     * Writes the coord, coordIndex and attribute index fields as VRML97 text, with only the
     * vertices still used, numbered anew.
     *
     * @param def the DEF name of the Coordinate node, or null
     */
    String toVrml(String def) {
        int[] number = new int[pts.length];
        Arrays.fill(number, -1);
        StringBuilder points = new StringBuilder(), index = new StringBuilder();
        int count = 0;
        for (Face f : faces) {
            for (int v : f.v) {
                if (number[v] < 0) {
                    number[v] = count++;
                    points.append("\t\t").append((float) pts[v][0]).append(' ').append((float) pts[v][1])
                            .append(' ').append((float) pts[v][2]).append(",\n");
                }
                index.append(number[v]).append(' ');
            }
            index.append("-1\n\t\t");
        }
        StringBuilder text = new StringBuilder("\tcoord ").append(def == null ? "" : "DEF " + def + " ")
                .append("Coordinate { point [\n").append(points).append("\t] }\n\tcoordIndex [\n\t\t")
                .append(index).append("]\n");
        for (int a = 0; a < cornerFields.length; a++) {
            text.append('\t').append(cornerFields[a]).append(" [\n\t\t");
            for (Face f : faces) {
                for (int[] c : f.corner)
                    text.append(c[a]).append(' ');
                text.append("-1\n\t\t");
            }
            text.append("]\n");
        }
        for (int a = 0; a < faceFields.length; a++) {
            text.append('\t').append(faceFields[a]).append(" [");
            for (Face f : faces)
                text.append(' ').append(f.attr[a]);
            text.append(" ]\n");
        }
        return text.toString();
    }

    /** The face normal, twice the triangle's area long */
    private double[] normal(int a, int b, int c) {
        return cross(minus(pts[b], pts[a]), minus(pts[c], pts[a]));
    }

    private static double[] minus(double[] p, double[] q) {
        return new double[] { p[0] - q[0], p[1] - q[1], p[2] - q[2] };
    }

    private static double[] cross(double[] p, double[] q) {
        return new double[] { p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2], p[0] * q[1] - p[1] * q[0] };
    }

    private static double dot(double[] p, double[] q) {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    private static double length(double[] p) {
        return Math.sqrt(dot(p, p));
    }

    private static double distance(double[] p, double[] q) {
        return length(minus(p, q));
    }
}
