package no.zenriro.hvrc.keyframe;

import java.text.ParseException;
import java.util.Collection;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * Something a keyframe model animates: it records its state as keyframes and sets itself from
 * the keyframes around a point in time.
 */
public interface Animateable {

    /** Records the current state. */
    Keyframeable createKeyframe();

    /** Sets the state interpolated between the given keyframes. */
    void interpolate(AnimateableInterpolateParams params);

    void addProperties(Collection<Property> properties);

    /** @return true if any of the properties was animated */
    boolean removeProperties(Collection<Property> properties);

    /** Removes the properties, also from the keyframes of the wrapper. */
    boolean removeProperties(Collection<Property> properties, AnimateableWrapper animateableWrapper);

    String getName();

    InterpolationSettings getInterpolationSettings();

    /** Writes one of its keyframes. */
    XMLElement getAsElement(Object keyframeable, XMLOut out);

    /** Reads a keyframe written by getAsElement. */
    Object getFromElement(XMLElement keyframeElement, XMLIn in) throws ParseException;

    /** True when the other animates the same thing in the same way. */
    boolean equalsAnimateable(Animateable other);
}
