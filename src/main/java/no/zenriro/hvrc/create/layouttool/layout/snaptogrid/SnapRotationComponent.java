/*
 * Component holding a per-object rotation snap interval, used by SnapRotations as degrees and
 * defaulting to 5; its update does nothing.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.property.Property;

public class SnapRotationComponent extends LTComponent {

    public final Property<Double> rotationInterval = addObjectProperty("RotationInterval", 5d);

    @Override
    public void update() {
    }
}
