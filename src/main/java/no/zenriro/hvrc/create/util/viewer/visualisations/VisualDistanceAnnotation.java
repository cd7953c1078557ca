/*
 * An annotation holder that also exposes its distance results as a list.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations;

import java.util.List;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;

public interface VisualDistanceAnnotation extends VisualAnnotation {

    List<DistanceResult> getDistances();

}
