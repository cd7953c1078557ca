/*
 * Maps a screen pixel to a point on a plane, placed either by a transform or by position, normal
 * and up point.
 */
package no.zenriro.hvrc.vred.tools;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

/**
 * Interface for pick plane implementations
 */
public interface PickPlane {
    Vec3 pick(int x, int y);

    void fromTransform(Transform3D t3d);

    void fromPosAndNormal(Tuple3f pos, Tuple3f normal, Tuple3f upDir);
}
