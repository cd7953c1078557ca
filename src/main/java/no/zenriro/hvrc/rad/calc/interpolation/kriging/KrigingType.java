package no.zenriro.hvrc.rad.calc.interpolation.kriging;

public enum KrigingType {
    /**
     * Unknown constant mean.
     */
    ORDINARY_KRIGING,
    /**
     * Mean that varies linearly with x, y and z.
     */
    UNIVERSAL_KRIGING
}
