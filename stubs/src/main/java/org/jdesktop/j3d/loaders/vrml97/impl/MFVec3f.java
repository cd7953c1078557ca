/* Stand-in for the VRML97 loader's MFVec3f field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class MFVec3f extends MFFloats {
    public MFVec3f() {
        super(3);
    }
}
