/*
 * Implemented by objects whose display color can be set from outside.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import org.jogamp.vecmath.Color3f;

public interface SetColor
{
    void setColor(Color3f color);
}
