package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.Source;

/**
 * Base of the sources that never change. Equality is identity, so equal-looking sources stay
 * apart as map keys.
 */
public abstract class ImmutableSource implements Source {

    private final int id;
    private final ImutableActivities activities;
    private final ImutableShielding shielding;

    protected ImmutableSource(int id, ImutableActivities activities, ImutableShielding shielding) {
        this.id = id;
        this.activities = activities;
        this.shielding = shielding;
    }

    public int getId() {
        return id;
    }

    @Override
    public ImutableActivities getActivities() {
        return activities;
    }

    public ImutableShielding getShielding() {
        return shielding;
    }

    /**
     * A copy of this source with other activities.
     */
    public abstract ImmutableSource setActivities(ImutableActivities activities);
}
