/* Stand-in for the VRML97 loader's MFColor field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class MFColor extends MFFloats {
    public MFColor() {
        super(3);
    }
}
