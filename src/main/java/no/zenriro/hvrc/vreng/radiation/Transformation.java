/*
 * A property owner holding an activity factor (default 0), a box size (default 1, 1, 1) and a
 * transform matrix, each registered by name.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class Transformation extends DefaultPropertyOwner {
    public Property<Double> activityFactor = addObjectProperty("ActivityFactor", 0.0);
    public Property<Vec3> boxSize = addObjectProperty("BoxSize", new Vec3(1, 1, 1));
    public Property<Mat4> transform = addObjectProperty("Transform", new Mat4());
}
