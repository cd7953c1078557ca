package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.Shield;

/**
 * Base of the shields that never change. Equality is identity, so equal-looking shields stay
 * apart as map keys.
 */
public abstract class ImmutableShield implements Shield {

    private final String material;
    private final boolean useBuildup;

    protected ImmutableShield(String material, boolean useBuildup) {
        this.material = material;
        this.useBuildup = useBuildup;
    }

    @Override
    public String getMaterial() {
        return material;
    }

    @Override
    public boolean getUseBuildup() {
        return useBuildup;
    }
}
