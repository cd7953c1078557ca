/*
 * A source at one position, kept as a private Vec3 built from the given tuple and copied again by
 * getPosition. Changes to either outside object never move the source, and setActivities keeps the
 * id, shielding and position.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.PointSource;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;

public class ImmutablePointSource extends ImmutableSource implements PointSource {

    private final Vec3 position;

    public ImmutablePointSource(int id, ImutableActivities activities, ImutableShielding shielding, Tuple3f position) {
        super(id, activities, shielding);
        this.position = new Vec3(position);
    }

    @Override
    public Vec3 getPosition() {
        return new Vec3(position);
    }

    @Override
    public ImmutableSource setActivities(ImutableActivities activities) {
        return new ImmutablePointSource(getId(), activities, getShielding(), position);
    }
}
