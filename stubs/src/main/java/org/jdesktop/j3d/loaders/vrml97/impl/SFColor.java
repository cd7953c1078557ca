/* Stand-in for the VRML97 loader's SFColor field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFColor extends SFFloats {
    public SFColor() {
        super(3);
    }
}
