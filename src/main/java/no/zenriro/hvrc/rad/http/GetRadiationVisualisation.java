package no.zenriro.hvrc.rad.http;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;

/**
 * The request for a radiation visualisation: a scene, the unit the values are shown in and the
 * visualisations wanted.
 */
public class GetRadiationVisualisation {

    public static class VisualisationInput {
        public final ImmutableScene scene;
        public final Unit unit;
        public final RadVisXmlUtils.VisualisationConfig config;

        public VisualisationInput(ImmutableScene scene, Unit unit, RadVisXmlUtils.VisualisationConfig config) {
            this.scene = scene;
            this.unit = unit;
            this.config = config;
        }
    }
}
