/*
 * Lets a component supply the highlight visualisations that SelectionVisualisation collects to
 * draw an object's dimensions.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.util.List;

import no.zenriro.hvrc.create.layouttool.layout.geometry.SelectionVisualisationFactory;

public interface DimensionVisualisation {

    List<SelectionVisualisationFactory.HighlightVisualisation> getDimensionVisualisation();

}
