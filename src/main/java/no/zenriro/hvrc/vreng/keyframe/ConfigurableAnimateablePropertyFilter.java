/*
 * Decides which properties of a simulation object's components may be animated. A component whose
 * exact class is excluded contributes nothing. Otherwise a property qualifies if its name is
 * explicitly included for the component's class, or if it is serialized, not excluded by name, and
 * its type is assignable to one of includeTypes. The constructor presets the "Text" property of
 * Text and HUDLabel and excludes SelectionVisualisation.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.hud.HUDLabel;
import no.zenriro.hvrc.vreng.sg.SelectionVisualisation;
import no.zenriro.hvrc.vreng.sg.Text;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

public class ConfigurableAnimateablePropertyFilter implements AnimateablePropertyFilter {

    /**
     * Matched with isAssignableFrom, so any subtype qualifies, for example Integer through Number
     * or any enum through Enum; primitive classes match only themselves.
     */
    public final Set<Class> includeTypes = new HashSet<>(Arrays.asList(
            float.class, double.class, int.class, long.class, short.class, byte.class, boolean.class,
            Number.class, Boolean.class, Enum.class,
            Tuple3f.class, TransformData.class, Transform3D.class, Color.class, Font.class
    ));
    /**
     * Keyed by exact component class; lookups use getClass(), so names registered for a superclass
     * do not apply to its subclasses.
     */
    private final Map<Class, Set<String>> includedProperties = new HashMap<>();
    private final Map<Class, Set<String>> excludedProperties = new HashMap<>();
    private final Set<Class> excludedComponents = new HashSet<>();

    public ConfigurableAnimateablePropertyFilter() {
        getIncludedProperties(Text.class).add("Text");
        getIncludedProperties(HUDLabel.class).add("Text");
        excludedComponents.add(SelectionVisualisation.class);
    }

    @Override
    public Collection<Property> getAnimateableObjectProperties(SimulationObject ownerObj) {

        Collection<Property> properties = new ArrayList<>();

        for (SimulationComponent component : ownerObj) {
            properties.addAll(getAnimateableComponentProperties(component));
        }

        return properties;
    }

    @Override
    public Collection<Property> getAnimateableComponentProperties(SimulationComponent component) {

        Collection<Property> properties = new ArrayList<>();

        // Exact class check; a subclass of an excluded component class is not excluded.
        if (!excludedComponents.contains(component.getClass())) {

            Set<String> includedProperties = getIncludedProperties(component.getClass());
            Set<String> excludedProperties = getExcludedProperties(component.getClass());

            for (Property property : component) {
                // An explicit include wins over the serialize flag, the name exclusions and the
                // type check.
                if (includedProperties.contains(property.getName())) {
                    properties.add(property);

                } else if (property.serialize && !excludedProperties.contains(property.getName())) {

                    for (Class clazz : includeTypes) {
                        if (clazz.isAssignableFrom(property.getType())) {
                            properties.add(property);
                            break;
                        }
                    }
                }
            }
        }

        return properties;
    }

    /**
     * Creates and stores an empty set on first request, even for a plain query; the returned set
     * is the one held here, so names added to it take effect.
     */
    public Set<String> getIncludedProperties(Class<? extends SimulationComponent> clazz) {
        Set<String> propertyNames = includedProperties.get(clazz);
        if (propertyNames == null) {
            propertyNames = new HashSet<>();
            includedProperties.put(clazz, propertyNames);
        }
        return propertyNames;
    }

    public Set<String> getExcludedProperties(Class<? extends SimulationComponent> clazz) {
        Set<String> propertyNames = excludedProperties.get(clazz);
        if (propertyNames == null) {
            propertyNames = new HashSet<>();
            excludedProperties.put(clazz, propertyNames);
        }
        return propertyNames;    }

    public void excludeComponent(Class<? extends SimulationComponent> clazz) {
        excludedComponents.add(clazz);
    }

    /**
     * Removes the class from the exclusion set; does nothing if it was not excluded.
     */
    public void includeComponent(Class<? extends SimulationComponent> clazz, boolean include) {
        excludedComponents.remove(clazz);
    }

    public boolean isComponentExcluded(Class<? extends SimulationComponent> clazz) {
        return excludedComponents.contains(clazz);
    }

}
