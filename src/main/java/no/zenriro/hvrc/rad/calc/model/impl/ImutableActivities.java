package no.zenriro.hvrc.rad.calc.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Activities;
import no.zenriro.hvrc.rad.calc.model.EnergySpectrumPeak;
import no.zenriro.hvrc.rad.calc.model.IsotopeActivity;

/**
 * Activities that never change; every modifier returns a new instance. Isotope activities are in
 * Bq, spectrum yields in photons per second.
 */
public class ImutableActivities implements Activities {

    private final List<IsotopeActivity> isotopes;
    private final List<EnergySpectrumPeak> spectrum;

    public ImutableActivities() {
        this(Collections.emptyList(), Collections.emptyList());
    }

    private ImutableActivities(List<IsotopeActivity> isotopes, List<EnergySpectrumPeak> spectrum) {
        this.isotopes = Collections.unmodifiableList(isotopes);
        this.spectrum = Collections.unmodifiableList(spectrum);
    }

    @Override
    public List<IsotopeActivity> getIsotopeActivities() {
        return isotopes;
    }

    @Override
    public List<EnergySpectrumPeak> getEnergySpectrum() {
        return spectrum;
    }

    /**
     * Sets one isotope's activity, replacing an earlier value for the same name.
     */
    public ImutableActivities set(String isotope, float activity) {
        List<IsotopeActivity> list = new ArrayList<>();
        for (IsotopeActivity a : isotopes) {
            if (!a.name.equals(isotope)) {
                list.add(a);
            }
        }
        list.add(new IsotopeActivity(isotope, activity));
        return new ImutableActivities(list, spectrum);
    }

    public ImutableActivities setEnergySpectrum(List<EnergySpectrumPeak> peaks) {
        return new ImutableActivities(isotopes, new ArrayList<>(peaks));
    }

    /**
     * Keeps only the isotopes named in the list; the energy spectrum, which names no isotope, is
     * kept as it is.
     */
    public ImutableActivities filter(Collection<String> names) {
        List<IsotopeActivity> list = new ArrayList<>();
        for (IsotopeActivity a : isotopes) {
            if (names.contains(a.name)) {
                list.add(a);
            }
        }
        return new ImutableActivities(list, spectrum);
    }

    /**
     * Multiplies every activity and spectrum yield by the factor.
     */
    public ImutableActivities scale(float factor) {
        List<IsotopeActivity> list = new ArrayList<>();
        for (IsotopeActivity a : isotopes) {
            list.add(new IsotopeActivity(a.name, a.activity * factor));
        }
        List<EnergySpectrumPeak> peaks = new ArrayList<>();
        for (EnergySpectrumPeak p : spectrum) {
            peaks.add(new EnergySpectrumPeak(p.energy, p.yield * factor));
        }
        return new ImutableActivities(list, peaks);
    }

    @Override
    public String toString() {
        return "Activities" + isotopes + spectrum;
    }
}
