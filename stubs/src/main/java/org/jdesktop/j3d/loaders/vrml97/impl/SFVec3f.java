/* Stand-in for the VRML97 loader's SFVec3f field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFVec3f extends SFFloats {
    public SFVec3f() {
        super(3);
    }

    public float getX() {
        return value[0];
    }

    public float getY() {
        return value[1];
    }

    public float getZ() {
        return value[2];
    }
}
