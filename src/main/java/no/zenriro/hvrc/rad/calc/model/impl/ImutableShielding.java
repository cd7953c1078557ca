package no.zenriro.hvrc.rad.calc.model.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Layers of material (thickness in cm) around a source, through which all of its radiation
 * passes. Never changes; set returns a new instance.
 */
public class ImutableShielding {

    private final Map<String, Float> layers;

    public ImutableShielding() {
        this(new LinkedHashMap<>());
    }

    private ImutableShielding(LinkedHashMap<String, Float> layers) {
        this.layers = Collections.unmodifiableMap(layers);
    }

    public ImutableShielding set(String material, float thicknessCm) {
        LinkedHashMap<String, Float> map = new LinkedHashMap<>(layers);
        map.put(material, thicknessCm);
        return new ImutableShielding(map);
    }

    /**
     * Material name to thickness in cm, in the order they were set.
     */
    public Map<String, Float> getLayers() {
        return layers;
    }

    @Override
    public String toString() {
        return "Shielding" + layers;
    }
}
