package no.zenriro.hvrc.vreng.keyframe;

import java.util.Collection;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * Provides a filter for which properties should be animatable and by
 * implication also recorded.
 */
public interface AnimateablePropertyFilter {
    /**
     * What properties to animate on the object
     */
    public Collection<Property> getAnimateableObjectProperties(SimulationObject simObj);

    /**
     * What properties to animate on the component
     */
    public Collection<Property> getAnimateableComponentProperties(SimulationComponent simComp);
}
