package no.zenriro.hvrc.keyframe;

import java.util.Objects;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

/**
 * How values are interpolated between keyframes.
 */
@I18N
public class InterpolationSettings extends DefaultPropertyOwner {

    public enum Type {
        /** Smooth curve through the keyframes, shaped by the tension. */
        HERMIT,
        LINEAR,
        /** Holds each keyframe's value until the next keyframe. */
        DISCRETE
    }

    public enum Angle {
        /** Angles turn the shortest way. */
        EULER,
        /** Angles are interpolated as given. */
        QUATERNION
    }

    public final Property<Type> type = addObjectProperty("Type", Type.HERMIT);
    /** Scales the curve's tangents; 0.5 gives a Catmull-Rom curve. */
    public final Property<Float> tension = addObjectProperty("Tension", 0.5f);
    public final Property<Angle> angleType = addObjectProperty("AngleType", Angle.EULER);

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof InterpolationSettings))
            return false;
        InterpolationSettings other = (InterpolationSettings) o;
        return type.get() == other.type.get() && Objects.equals(tension.get(), other.tension.get())
                && angleType.get() == other.angleType.get();
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.get(), tension.get(), angleType.get());
    }
}
