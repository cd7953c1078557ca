/* Stand-in for the VRML97 loader's MFVec2f field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class MFVec2f extends MFFloats {
    public MFVec2f() {
        super(2);
    }
}
