/* Stand-in for the VRML97 loader's MFFloat field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class MFFloat extends MFFloats {
    public MFFloat() {
        super(1);
    }
}
