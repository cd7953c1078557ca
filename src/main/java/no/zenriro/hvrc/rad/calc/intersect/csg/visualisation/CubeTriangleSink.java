package no.zenriro.hvrc.rad.calc.intersect.csg.visualisation;

import org.jogamp.java3d.BranchGroup;

/**
 * Collects the triangles a marching cube emits and shows them in its branch group.
 */
public interface CubeTriangleSink {

    void addTriangle(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz);

    /**
     * The group showing the triangles; its content changes on updateBranchGroup.
     */
    BranchGroup getBG();

    /**
     * Drops the collected triangles; the group keeps showing the old ones until the next update.
     */
    void clear();

    /**
     * Replaces the shown geometry with the collected triangles. Call it from the thread that may
     * change the live scene graph.
     */
    void updateBranchGroup();
}
