package no.zenriro.hvrc.parametric.j3d;

import no.zenriro.hvrc.parametric.ParametricObject;

import org.jogamp.java3d.BranchGroup;

// Parametric object that provides a Java 3D branch group
public interface J3DParametricObject extends ParametricObject {
   /**
    * Gives the Java 3D branch group this parametric object provides.
    */
   public BranchGroup getBranchGroup();
}
