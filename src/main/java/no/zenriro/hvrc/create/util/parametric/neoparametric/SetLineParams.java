/*
 * Declares setters for a width value and a colour.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import org.jogamp.vecmath.Color3f;

public interface SetLineParams {
    void setWidth(float width);
    void setColour(Color3f colour);
}
