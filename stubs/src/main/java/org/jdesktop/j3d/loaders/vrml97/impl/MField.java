/* Stand-in for the VRML97 loader's multiple-value field base (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A field holding a list of values. */
public abstract class MField extends Field {
    /** The number of elements, e.g. vectors for an MFVec3f. */
    public abstract int getSize();
}
