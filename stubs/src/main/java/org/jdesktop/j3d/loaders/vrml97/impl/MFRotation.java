/* Stand-in for the VRML97 loader's MFRotation field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class MFRotation extends MFFloats {
    public MFRotation() {
        super(4);
    }
}
