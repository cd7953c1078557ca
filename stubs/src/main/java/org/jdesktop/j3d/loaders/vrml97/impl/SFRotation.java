/* Stand-in for the VRML97 loader's SFRotation field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFRotation extends SFFloats {
    public SFRotation() {
        super(4);
    }

    public void setValue(float x, float y, float z, float angle) {
        setValue(new float[]{x, y, z, angle});
    }
}
