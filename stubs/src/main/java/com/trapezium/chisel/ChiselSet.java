/*
 * Stand-in for the Chisel VRML reducers' chisel sets (com.trapezium.chisel), which no registry
 * serves. Only the polygon reducers are here, at the index the LOD tool reads.
 */
package com.trapezium.chisel;

import com.trapezium.util.ProgressIndicator;

/**
 * The chisels of one kind, in the order a file is run through them. The sets are numbered by kind;
 * set REDUCERS holds the polygon reducers, the other kinds have no chisels in this stand-in.
 */
public class ChiselSet {
    /** Index of the polygon reducers among the sets createChiselSets makes */
    public static final int REDUCERS = 4;

    private static final ProgressIndicator[] indicators = new ProgressIndicator[REDUCERS + 1];

    private final ChiselDescriptor[] entries;

    private ChiselSet(int index, ChiselDescriptor... entries) {
        this.entries = entries;
        for (ChiselDescriptor d : entries)
            ((Optimizer) d.getOptionHolder()).set = index;
    }

    /** Makes every set with new chisels holding their default options. */
    public static ChiselSet[] createChiselSets() {
        ChiselSet[] sets = new ChiselSet[REDUCERS + 1];
        for (int i = 0; i < REDUCERS; i++)
            sets[i] = new ChiselSet(i);
        sets[REDUCERS] = new ChiselSet(REDUCERS, new ChiselDescriptor(new Optimizer("Remove smallest edges") {
            {
                addOption("Percent of edges to remove", 20, new IntegerConstraints(5, 90, 5));
                addOption("Keep border edges", true);
            }

            int apply(FaceSet faces) {
                return faces.collapseShortestEdges(getInt(0), getBoolean(1));
            }
        }), new ChiselDescriptor(new Optimizer("Remove smallest triangles") {
            {
                addOption("Percent of triangles to remove", 10, new IntegerConstraints(5, 90, 5));
                addOption("Keep border triangles", true);
            }

            int apply(FaceSet faces) {
                return faces.collapseSmallestTriangles(getInt(0), getBoolean(1));
            }
        }), new ChiselDescriptor(new Optimizer("Merge parallel edges") {
            {
                addOption("Angle tolerance (degrees)", 1, new IntegerConstraints(0, 20, 1));
            }

            int apply(FaceSet faces) {
                return faces.mergeParallelEdges(getInt(0));
            }
        }), new ChiselDescriptor(new Optimizer("Coplanar triangles to quads") {
            {
                addOption("Angle tolerance (degrees)", 1, new IntegerConstraints(0, 20, 1));
            }

            int apply(FaceSet faces) {
                return faces.trianglesToQuads(getInt(0));
            }
        }));
        return sets;
    }

    public int getNumberChisels() {
        return entries.length;
    }

    public ChiselDescriptor getEntry(int index) {
        return entries[index];
    }

    /** Sets where the chisels of a set report their progress; null for nowhere. */
    public static void setProgressIndicator(int set, ProgressIndicator indicator) {
        indicators[set] = indicator;
    }

    static ProgressIndicator getProgressIndicator(int set) {
        return indicators[set];
    }
}
