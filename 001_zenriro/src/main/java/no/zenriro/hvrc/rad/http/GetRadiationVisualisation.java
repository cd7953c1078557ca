package no.zenriro.hvrc.rad.http;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.model.SceneXmlOutput;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.utils.xml.XMLElement;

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

        /**
         * &lt;getRadiationVisualisation unit="mSv/h"&gt; holding the scene and the visualisation
         * settings.
         */
        public XMLElement toXml() {
            XMLElement xml = XMLElement.create("getRadiationVisualisation");
            xml.addAttribute("unit", unit.toString());
            xml.children.add(SceneXmlOutput.toXml(scene));
            xml.children.add(RadVisXmlUtils.toXml(config));
            return xml;
        }
    }
}
