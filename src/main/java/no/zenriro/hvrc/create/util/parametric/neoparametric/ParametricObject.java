/*
 * Implemented by objects that expose their geometry as a Java 3D branch root.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import org.jogamp.java3d.BranchGroup;

public interface ParametricObject
{
    BranchGroup getObject();
}
