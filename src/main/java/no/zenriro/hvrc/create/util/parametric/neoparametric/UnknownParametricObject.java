/*
 * Stands in for a parametric object of an unsupported class: it keeps that class name and adds
 * only an empty BranchGroup to the scene.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import no.zenriro.hvrc.property.DefaultPropertyOwner;

import org.jogamp.java3d.BranchGroup;

/**
 * Container for unsupported ParametricObjects
 */
public class UnknownParametricObject extends DefaultPropertyOwner implements ParametricObject {

    private final String originalClassName;
    private final BranchGroup emptyObject = new BranchGroup();

    public UnknownParametricObject(String originalClassName) {
        this.originalClassName = originalClassName;
    }

    public BranchGroup getObject() {
        return emptyObject;
    }

    public String getOriginalClassName() {
        return originalClassName;
    }

    /**
     * Shows the stored class name so that such placeholders can be told apart.
     */
    public String toString() {
        return "UnknownParametricObject[" + originalClassName + "]";
    }
}
