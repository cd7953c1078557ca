package no.zenriro.hvrc.rad.calc.model.impl;

import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.Source;

/**
 * A scene that never changes. Sources and shields of other kinds are turned into their immutable
 * forms when the scene is made, so every source is an ImmutableSource and every shield an
 * ImmutableShield.
 */
public class ImmutableScene implements Scene {

    private final List<ImmutableSource> sources;
    private final List<Shield> shields;

    public ImmutableScene() {
        this(Collections.emptyList(), Collections.emptyList());
    }

    public ImmutableScene(List<? extends Source> sources, List<? extends Shield> shields) {
        this.sources = Collections.unmodifiableList(ToImmutable.getImmutableSources(sources));
        this.shields = Collections.unmodifiableList(ToImmutable.getImmutableShields(shields));
    }

    @Override
    public List<ImmutableSource> getSources() {
        return sources;
    }

    /**
     * Every element is an ImmutableShield.
     */
    @Override
    public List<Shield> getShields() {
        return shields;
    }
}
