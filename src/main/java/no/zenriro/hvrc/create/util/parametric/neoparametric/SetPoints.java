/*
 * Sets and reads an array of points plus a single normal vector.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import no.zenriro.hvrc.utils.j3d.Vec3;

public interface SetPoints {
    void setPoints(Vec3[] points);
    void setNormal(Vec3 normal);
    Vec3[] getPoints();
    Vec3 getNormal();
}
