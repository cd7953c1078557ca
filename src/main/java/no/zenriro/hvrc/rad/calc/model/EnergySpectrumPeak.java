package no.zenriro.hvrc.rad.calc.model;

/**
 * One photon line: energy in MeV and yield. In a user's spectrum the yield is photons per decay;
 * in a source's activities it is photons per second.
 */
public class EnergySpectrumPeak {

    public final float energy;
    public final float yield;

    public EnergySpectrumPeak(float energy, float yield) {
        this.energy = energy;
        this.yield = yield;
    }

    @Override
    public String toString() {
        return "EnergySpectrumPeak{energy=" + energy + ", yield=" + yield + "}";
    }
}
