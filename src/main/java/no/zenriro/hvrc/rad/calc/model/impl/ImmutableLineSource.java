/*
 * A straight line source between two points. Each endpoint is copied into a private Point3f on
 * construction and copied again by each getter, so neither a caller's tuple nor a returned point
 * can move the stored line.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.LineSource;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;

public class ImmutableLineSource extends ImmutableSource implements LineSource {

    private final Point3f start;
    private final Point3f end;

    public ImmutableLineSource(int id, ImutableActivities activities, ImutableShielding shielding, Tuple3f start, Tuple3f end) {
        super(id, activities, shielding);
        this.start = new Point3f(start);
        this.end = new Point3f(end);
    }

    @Override
    public Point3f getStartPos() {
        return new Point3f(start);
    }

    @Override
    public Point3f getEndPos() {
        return new Point3f(end);
    }

    @Override
    public ImmutableSource setActivities(ImutableActivities activities) {
        // Passing the stored points directly is fine, because the constructor copies them.
        return new ImmutableLineSource(getId(), activities, getShielding(), start, end);
    }
}
