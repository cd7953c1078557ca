/*
 * Holds a fixed, ordered table of gamma emitting isotopes, built once in a static block and read
 * through name lookup or as a whole list. Each entry is written as a name, a half-life in seconds
 * and a flat run of alternating energy and yield values. add splits that run into two parallel
 * arrays, so index i in energies belongs to index i in yields.
 */
package no.zenriro.hvrc.rad.dosim.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gamma emitting isotopes with their half-lives and main gamma lines (energy in MeV and photons
 * per decay, annihilation photons included for positron emitters).
 */
public class RadIsotopeDatabase {

    /**
     * One isotope. energies and yields are parallel arrays of equal length, with lines in the
     * order they were listed.
     */
    public static class Isotope {
        public final String name;
        public final double halfLifeSeconds;
        public final float[] energies;
        public final float[] yields;

        public Isotope(String name, double halfLifeSeconds, float[] energies, float[] yields) {
            this.name = name;
            this.halfLifeSeconds = halfLifeSeconds;
            this.energies = energies;
            this.yields = yields;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Seconds, with a year of 365.25 days; 5.271 * YEAR is about 1.66e8 s.
     */
    private static final double DAY = 86400, YEAR = 365.25 * DAY;
    /**
     * Insertion order is kept, so getIsotopes lists isotopes in the order added below.
     */
    private static final Map<String, Isotope> ISOTOPES = new LinkedHashMap<>();

    static {
        // Arguments after the half-life alternate energy and yield; Co-60 gets energies {1.1732,
        // 1.3325} and yields {0.9985, 0.9998}.
        add("Co-60", 5.271 * YEAR, 1.1732f, 0.9985f, 1.3325f, 0.9998f);
        add("Co-58", 70.86 * DAY, 0.8108f, 0.9945f, 0.511f, 0.298f);
        add("Co-57", 271.7 * DAY, 0.1221f, 0.856f, 0.1365f, 0.1068f);
        add("Cs-137", 30.08 * YEAR, 0.6617f, 0.851f);
        add("Cs-134", 2.065 * YEAR, 0.6047f, 0.976f, 0.7958f, 0.855f, 0.5693f, 0.154f, 0.8019f, 0.087f, 0.5633f, 0.084f, 1.365f, 0.030f);
        // Half-lives shorter than a day are written as minutes times 60 here, and as hours times
        // 3600 for Tc-99m.
        add("Cs-138", 33.41 * 60, 1.4358f, 0.763f, 0.4628f, 0.307f, 1.0096f, 0.298f, 2.218f, 0.152f, 0.5475f, 0.108f, 2.6396f, 0.076f);
        add("Ag-110m", 249.8 * DAY, 0.6577f, 0.9438f, 0.8848f, 0.75f, 0.9375f, 0.3451f, 1.3843f, 0.2505f, 0.7634f, 0.2231f,
                0.7064f, 0.1648f, 1.5052f, 0.1316f, 0.6776f, 0.107f, 0.8181f, 0.0733f, 0.6868f, 0.0645f);
        add("Mn-54", 312.2 * DAY, 0.8348f, 0.9998f);
        add("Fe-59", 44.5 * DAY, 1.0992f, 0.565f, 1.2916f, 0.432f, 0.1923f, 0.0308f);
        add("Cr-51", 27.7 * DAY, 0.3201f, 0.0991f);
        add("Zn-65", 243.9 * DAY, 1.1155f, 0.5004f, 0.511f, 0.0284f);
        add("Nb-95", 34.99 * DAY, 0.7658f, 0.998f);
        add("Zr-95", 64.03 * DAY, 0.7567f, 0.54f, 0.7242f, 0.4417f);
        add("Sb-124", 60.2 * DAY, 0.6027f, 0.978f, 1.691f, 0.4757f, 0.7228f, 0.1075f);
        add("Sb-125", 2.76 * YEAR, 0.4279f, 0.2955f, 0.6006f, 0.1776f, 0.6359f, 0.1122f, 0.4634f, 0.1048f);
        add("I-131", 8.02 * DAY, 0.3645f, 0.815f, 0.637f, 0.0717f, 0.2843f, 0.0612f, 0.0802f, 0.0262f, 0.7229f, 0.0177f);
        add("Ir-192", 73.83 * DAY, 0.3165f, 0.8286f, 0.4681f, 0.4783f, 0.3085f, 0.2968f, 0.296f, 0.2867f, 0.6044f, 0.082f,
                0.6125f, 0.0534f, 0.5886f, 0.0452f);
        add("Ba-133", 10.55 * YEAR, 0.356f, 0.6205f, 0.081f, 0.329f, 0.3029f, 0.1834f, 0.3839f, 0.0894f, 0.2764f, 0.0716f);
        // The 0.511 MeV yield is above one because each positron annihilation gives two photons.
        add("Na-22", 2.602 * YEAR, 1.2745f, 0.9994f, 0.511f, 1.798f);
        add("K-40", 1.248e9 * YEAR, 1.4608f, 0.1066f);
        add("Tc-99m", 6.01 * 3600, 0.1405f, 0.89f);
        add("Am-241", 432.6 * YEAR, 0.0595f, 0.359f);
    }

    private static void add(String name, double halfLife, float... energyYieldPairs) {
        // An odd count of values drops the last one through integer division.
        float[] e = new float[energyYieldPairs.length / 2], y = new float[e.length];
        for (int i = 0; i < e.length; i++) {
            e[i] = energyYieldPairs[2 * i];
            y[i] = energyYieldPairs[2 * i + 1];
        }
        // A repeated name would replace the earlier entry but keep its place in the order.
        ISOTOPES.put(name, new Isotope(name, halfLife, e, y));
    }

    public static Isotope[] getIsotopes() {
        // A new array on each call, but the Isotope objects in it are the shared ones.
        return ISOTOPES.values().toArray(new Isotope[0]);
    }

    /**
     * The isotope of that name, or null when it is not known.
     */
    public static Isotope getIsotope(String name) {
        // The match is exact and case-sensitive, so "co-60" gives null.
        return ISOTOPES.get(name);
    }
}
