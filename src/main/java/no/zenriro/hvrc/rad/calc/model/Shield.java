package no.zenriro.hvrc.rad.calc.model;

/**
 * A volume of one material that attenuates radiation passing through it.
 */
public interface Shield {

    String getMaterial();

    /**
     * Whether scattered radiation is accounted for with a buildup factor.
     */
    boolean getUseBuildup();
}
