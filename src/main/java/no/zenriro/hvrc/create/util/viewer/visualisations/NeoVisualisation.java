/*
 * Contract for a scene-graph visualisation: visibility, status colouring, transforms, its
 * BranchGroup and bounds, and a destroy lifecycle.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

public interface NeoVisualisation {

    void setVisible( boolean visible );

    void setStatus( Rule.Status status );

    void setTransform( Transform3D ... transforms );

    // >> General methods
    void setLocation( Vec3 ... vec3s );
    void setScale( Vec3 ... vec3s );
    void setRotation( Vec3 ... vec3s );

    // System methods
    Mat4 getTransform();
    BranchGroup getBranchGroup();
    BBox getBBox();

    void destroy();

    /**
     * NeoVisShare checks this to replace a destroyed shared instance.
     */
    boolean isDestroyed();
}
