package no.zenriro.hvrc.rad.dosim.split;

import org.jogamp.vecmath.Tuple3f;

/**
 * Splits a line source into points for one detector position. Weights add up to 1.
 */
public interface LineSplitter {
    void splitLineSource(Tuple3f start, Tuple3f end, Tuple3f detector, Fractions fractions);
}
