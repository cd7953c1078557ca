package no.zenriro.hvrc.rad.calc.model;

import java.util.List;

/**
 * What a source emits: isotope activities (Bq) and free energy lines (photons per second).
 */
public interface Activities {

    List<IsotopeActivity> getIsotopeActivities();

    List<EnergySpectrumPeak> getEnergySpectrum();
}
