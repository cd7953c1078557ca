/* Stand-in for the VRML97 loader's SFVec2f field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFVec2f extends SFFloats {
    public SFVec2f() {
        super(2);
    }

    public void setValue(float x, float y) {
        setValue(new float[]{x, y});
    }

    public float getX() {
        return value[0];
    }

    public float getY() {
        return value[1];
    }
}
