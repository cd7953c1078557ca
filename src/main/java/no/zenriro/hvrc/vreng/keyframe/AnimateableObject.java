/*
 * Tracks a set of properties of one simulation object and captures their current values into
 * ObjectKeyframes. It writes interpolated values back from neighbouring keyframes, using Hermite,
 * linear or discrete interpolation as chosen by its InterpolationSettings. Keyframes are written
 * to and read from XML, and each value is tagged with its owning component's id and its property
 * name. Static lookups return the animateable already registered for a simulation object in a
 * KeyframeModel, or build a new one through a filter. Property changes can also be pushed into the
 * existing keyframes of a wrapper so those keyframes stay in step with the set.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import no.zenriro.hvrc.keyframe.Animateable;
import no.zenriro.hvrc.keyframe.AnimateableInterpolateParams;
import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.InterpolationSettings;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.Keyframeable;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/**
 * Keeps track of a collection of properties and interpolate these properties
 */
public class AnimateableObject implements Animateable {
    public final SimulationObject simObj;
    /**
     * Iteration order of this HashSet decides the order in which values are put into new
     * ObjectKeyframes, and that order matters to ObjectKeyframe equality.
     */
    private final Set<Property> properties;
    private final InterpolationSettings interpolateSettings;

    public AnimateableObject(SimulationObject simObject, InterpolationSettings interpolateSettings) {
        this.simObj = simObject;
        // A null argument is replaced with default settings, so the interpolation and equality
        // code can dereference interpolateSettings without a null check.
        this.interpolateSettings = interpolateSettings == null
                ? new InterpolationSettings()
                : interpolateSettings;
        properties = new HashSet<>();
    }

    public AnimateableObject(SimulationObject simObject, Collection<Property> properties) {
        this.simObj = simObject;
        // Copies the given collection, so duplicate properties collapse and later changes to the
        // caller's collection have no effect here.
        this.properties = new HashSet<>(properties);
        this.interpolateSettings = new InterpolationSettings();
    }

    /**
     * Change which properties to animate
     */
    public void setProperties(Collection<Property> properties) {
        // Only the tracked set changes; keyframes created earlier keep their old values maps,
        // which the wrapper-taking add and remove methods update.
        this.properties.clear();
        this.properties.addAll(properties);
    }

    public Set<Property> getProperties() {
        // Returns a copy, so callers cannot alter the animated set through the result.
        return new HashSet<>(properties);
    }

    @Override
    public Keyframeable createKeyframe() {
        // Captures the value of every tracked property at the moment of this call.
        return new ObjectKeyframe(properties);
    }

    @Override
    public void addProperties(Collection<Property> properties) {
        this.properties.addAll(properties);
    }

    public void addProperties(Collection<Property> properties, AnimateableWrapper animateableWrapper) {
        // Each ObjectKeyframe in the wrapper receives the new properties with their current
        // values, not values from that keyframe's time, and then the tracked set is extended.
        for (Keyframe kf : animateableWrapper) {
            if (kf.keyframeable instanceof ObjectKeyframe) {
                ((ObjectKeyframe) kf.keyframeable).addProperties(properties);
            }
        }
        this.addProperties(properties);
    }

    @Override
    public boolean removeProperties(Collection<Property> properties) {
        return this.properties.removeAll(properties);
    }

    @Override
    public boolean removeProperties(Collection<Property> properties, AnimateableWrapper animateableWrapper) {
        // Removes the properties from every ObjectKeyframe in the wrapper first. The returned flag
        // reports only whether the tracked set changed.
        for (Keyframe kf : animateableWrapper) {
            if (kf.keyframeable instanceof ObjectKeyframe) {
                ((ObjectKeyframe) kf.keyframeable).removeProperties(properties);
            }
        }
        return this.removeProperties(properties);
    }

    @Override
    public void interpolate(AnimateableInterpolateParams p) {
        // kf1 must be an ObjectKeyframe, and its properties, not the tracked set, decide which
        // properties get written.
        ObjectKeyframe kf1 = (ObjectKeyframe) p.kf1;
        for (Property property : kf1.values.keySet()) {
            Object value = interpolateProperty(property, p);
            // Null from a neighbour keyframe that lacks the property is not written; a null held
            // by kf1 itself is.
            if (value != null || kf1.values.get(property).value == null) {
                property.set(value);
            }
        }
    }

    public Object interpolateProperty(Property property, AnimateableInterpolateParams p) {
        return interpolateProperty(property, p, interpolateSettings);
    }

    /**
     * Interpolates a value using Hermit, linear or discrete interpolation as
     * given by the settings, passing on whether Euler angles are used.
     *
     * @return interpolated value of the property, or null if the keyframes lack it
     */
    public static Object interpolateProperty(
            Property property, AnimateableInterpolateParams p, InterpolationSettings interpolateSettings) {

        if (interpolateSettings.type.get() == InterpolationSettings.Type.HERMIT) {
            MathUtils.HermitConstants h = new MathUtils.HermitConstants(p.t, interpolateSettings.tension.get());
            ObjectKeyframe kf0 = (ObjectKeyframe) p.kf0;
            ObjectKeyframe kf1 = (ObjectKeyframe) p.kf1;
            ObjectKeyframe kf2 = (ObjectKeyframe) p.kf2;
            ObjectKeyframe kf3 = (ObjectKeyframe) p.kf3;
            KeyframeValue kfv0 = kf0.values.get(property);
            KeyframeValue kfv1 = kf1.values.get(property);
            KeyframeValue kfv2 = kf2.values.get(property);
            KeyframeValue kfv3 = kf3.values.get(property);
            // If kf0, kf2 or kf3 lacks the property, a message is printed and the method falls
            // through to return null.
            if (kfv0 == null || kfv2 == null || kfv3 == null) {
                System.err.println("Keyframes do not have the same properties: " + property);
            } else {
                // alwaysUseShortestPath is true only when the angle type is EULER, and the
                // property type receives it unchanged.
                boolean alwaysUseShortestPath = interpolateSettings.angleType.get() == InterpolationSettings.Angle.EULER;
                return property.getPropertyType().interpolateHermite(
                        kfv0.value, kfv1.value, kfv2.value, kfv3.value, h, alwaysUseShortestPath);
            }
        } else {
            boolean alwaysUseShortestPath = interpolateSettings.angleType.get() == InterpolationSettings.Angle.EULER;
            ObjectKeyframe kf1 = (ObjectKeyframe) p.kf1;
            ObjectKeyframe kf2 = (ObjectKeyframe) p.kf2;
            KeyframeValue kfv1 = kf1.values.get(property);
            KeyframeValue kfv2 = kf2.values.get(property);
            // Only kf2 is checked here. With LINEAR and kf2 lacking the property, null is
            // returned, and interpolate keeps the current value unless kf1 itself holds null.
            if (kfv2 != null) {
                if (interpolateSettings.type.get() == InterpolationSettings.Type.LINEAR) {
                    return property.getPropertyType()
                            .interpolateLinear(kfv1.value, kfv2.value, p.t, alwaysUseShortestPath);
                } else {
                    // Any type other than HERMIT or LINEAR lands here and uses discrete
                    // interpolation.
                    return property.getPropertyType()
                            .interpolateDiscrete(kfv1.value, kfv2.value, p.t, alwaysUseShortestPath);
                }
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return simObj.getName();
    }

    @Override
    public InterpolationSettings getInterpolationSettings() {
        return interpolateSettings;
    }

    @Override
    public XMLElement getAsElement(Object keyframeable, XMLOut out) {
        // The argument must be an ObjectKeyframe produced by this class; anything else throws
        // ClassCastException.
        AnimateableObject.ObjectKeyframe objectKeyframe = (AnimateableObject.ObjectKeyframe) keyframeable;
        XMLElement keyframeXml = XMLElement.create("keyframe", "");
        for (KeyframeValue kfv : objectKeyframe.values.values()) {
            Property property = kfv.property;
            String componentRef = out.getId(property.owner);
            // A value whose owning component has no id in out is skipped after a message, so it is
            // missing from the saved keyframe.
            if (componentRef == null) {
                System.err.println(getClass().getSimpleName() + ".getAsElement() "
                        + "Failed to find id of propertys compoent: " + property.owner);
                continue;
            }
            XMLElement value = property.getPropertyType().writeObject(kfv.value, out);
            // The element is renamed "value" and tagged with compId and name, the exact names
            // getFromElement looks up when reading back.
            value.name = "value";
            value.addAttribute(new XMLAttribute("compId", componentRef));
            value.addAttribute(new XMLAttribute("name", property.getName()));
            keyframeXml.children.add(value);
        }
        return keyframeXml;
    }

    @Override
    public Object getFromElement(XMLElement keyframeElement, XMLIn xmlIn) throws ParseException {
        // Starts with no values; entries are added only inside the callbacks below as references
        // and values resolve.
        ObjectKeyframe objectKeyframe = new ObjectKeyframe(new ArrayList<>());
        for (XMLElement value : keyframeElement.getChildrenWithName("value")) {
            String compId = value.attributeValue("compId");
            xmlIn.get(compId, comp -> {
                if (comp instanceof SimulationComponent) {
                    SimulationComponent simComp = (SimulationComponent) comp;
                    String propName = value.attributeValue("name");
                    Property prop = simComp.getProperty(propName);
                    // An unknown property name is reported and that value is dropped, leaving the
                    // rest of the keyframe intact.
                    if (prop == null) { // not found
                        System.err.println("CCCCCCCCCCC animated property not found "
                                + simComp + "." + propName);
                        return;
                    }
                    prop.getPropertyType().readObject(value, xmlIn, value1 -> {
                        KeyframeValue kfv = new KeyframeValue(prop, value1);
                        objectKeyframe.values.put(prop, kfv);
                        // Each property read back also joins this animateable's tracked set, so
                        // loading keyframes restores which properties are animated.
                        properties.add(prop);
                    });
                } else {
                    System.err.println("AnimateableObject.getFromElement failed to resolve reference to "
                            + "component with id " + compId);
                }
            });
        }
        return objectKeyframe;
    }

    /**
     * Get, or create, AnimateableObject for simObject using the supplied
     * animatable object filter
     */
    public static AnimateableObject getAnimateable(
            SimulationObject simObj, KeyframeModel model, AnimateablePropertyFilter filter) {
        // Reusing the registered instance keeps one AnimateableObject per simulation object in the
        // model. A newly built one is not added to the model here.
        AnimateableObject ao = getExistingAnimateable(simObj, model);
        if (ao != null) {
            return ao;
        }
        return new AnimateableObject(simObj, filter.getAnimateableObjectProperties(simObj));
    }

    public static AnimateableObject getExistingAnimateable(SimulationObject simObj, KeyframeModel model) {
        // Scans every wrapper, matches the simulation object by identity and returns the first
        // match, or null when none matches.
        for (AnimateableWrapper aw : model) {
            if (aw.animatable instanceof AnimateableObject) {
                AnimateableObject ao = (AnimateableObject) aw.animatable;
                if (ao.simObj == simObj) {
                    return ao;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equalsAnimateable(Animateable other) {
        if (other instanceof AnimateableObject) {
            AnimateableObject ao = (AnimateableObject) other;
            // Equal only for the same simulation object instance, equal property sets and equal
            // interpolation settings.
            return this.simObj == ao.simObj &&
                    this.properties.equals(ao.properties) &&
                    this.interpolateSettings.equals(ao.interpolateSettings);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "AnimateableObject{" + getName() + "}";
    }

    // *************************
    // ***** STATIC CLASSES
    // *************************

    /**
     * Holds values for a collection of properties
     */
    public static class ObjectKeyframe implements Keyframeable {
        /**
         * LinkedHashMap keeps insertion order, and getValueObjectsAsList relies on that order for
         * equals and hashCode.
         */
        public Map<Property, KeyframeValue> values = new LinkedHashMap<>();

        public ObjectKeyframe(ObjectKeyframe original) {
            for (KeyframeValue kfv : original.values.values()) {
                // New KeyframeValue holders are made, but the value objects inside them are shared
                // with the original, not copied.
                this.values.put(kfv.property, new KeyframeValue(kfv.property, kfv.value));
            }
        }

        public ObjectKeyframe(Collection<Property> properties) {
            addProperties(properties);
        }

        public void addProperties(Collection<Property> properties) {
            for (Property property : properties) {
                // Reads each property's value at call time; a property already present has its
                // value overwritten.
                values.put(property, new KeyframeValue(property, property.get()));
            }
        }

        public void removeProperties(Collection<Property> properties) {
            for (Property property : properties) {
                this.values.remove(property);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ObjectKeyframe{");
            for (KeyframeValue kfv : values.values()) {
                sb.append("   ")
                        .append(kfv.property.getName())
                        .append("=")
                        .append(kfv.value);
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ObjectKeyframe that = (ObjectKeyframe) o;
            // Only the values are compared, in order, not which properties they belong to.
            // Keyframes holding equal values for different properties therefore compare equal.
            if (!getValueObjectsAsList().equals(that.getValueObjectsAsList()))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getValueObjectsAsList().hashCode();
        }

        private List<Object> getValueObjectsAsList() {
            return values.values().stream().map(value -> value.value).collect(Collectors.toList());
        }
    }

    /**
     * Stores value and the property it belongs
     */
    public static class KeyframeValue implements Keyframeable {
        public Property property;
        public Object value;

        /**
         * Pairs a property with one captured value; both fields are public and mutable.
         */
        public KeyframeValue(Property property, Object value) {
            this.property = property;
            this.value = value;
        }
    }

}
