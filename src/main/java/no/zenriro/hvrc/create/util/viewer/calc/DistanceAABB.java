/*
 * Axis-aligned box with min and max corners, used as a cheap lower bound on the squared distance
 * from a triangle to another triangle or to a point.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class DistanceAABB {
    float minx = 0;
    float miny = 0;
    float minz = 0;
    float maxx = 0;
    float maxy = 0;
    float maxz = 0;

    /**
     * Reads six floats starting at offset: min x, y and z, then max x, y and z. This is the layout
     * DistanceMesh writes for each triangle.
     */
    void set(float[] src, int offset) {
        // Set minimum values
        minx = src[offset + 0];
        miny = src[offset + 1];
        minz = src[offset + 2];
        // Set maximum values
        maxx = src[offset + 3];
        maxy = src[offset + 4];
        maxz = src[offset + 5];
    }

    /**
     * On each axis the gap is zero when the intervals overlap, else the space between them; boxes
     * [0,1] and [3,4] on x alone give a gap of 2, squared 4. Overlapping boxes give 0.
     */
    float distanceSquared(DistanceAABB cube) {
        float distX = 0;
        if (maxx < cube.minx) {
            distX = cube.minx - maxx;
        } else if (cube.maxx < minx) {
            distX = minx - cube.maxx;
        }
        float distY = 0;
        if (maxy < cube.miny) {
            distY = cube.miny - maxy;
        } else if (cube.maxy < miny) {
            distY = miny - cube.maxy;
        }
        float distZ = 0;
        if (maxz < cube.minz) {
            distZ = cube.minz - maxz;
        } else if (cube.maxz < minz) {
            distZ = minz - cube.maxz;
        }
        return distX * distX + distY * distY + distZ * distZ;
    }

    float distanceSquared(Vec3 v) {
        float distX = 0;
        if (maxx < v.x) {
            distX = v.x - maxx;
        } else if (v.x < minx) {
            distX = minx - v.x;
        }
        float distY = 0;
        if (maxy < v.y) {
            distY = v.y - maxy;
        } else if (v.y < miny) {
            distY = miny - v.y;
        }
        float distZ = 0;
        if (maxz < v.z) {
            distZ = v.z - maxz;
        } else if (v.z < minz) {
            distZ = minz - v.z;
        }
        return distX * distX + distY * distY + distZ * distZ;
    }
}
