package no.zenriro.hvrc.rad.calc;

import java.util.Objects;

/**
 * A dose or dose-rate unit made of a prefix, a symbol and a time unit, written like "mSv/h". Any
 * part may be empty: "m/h" is a scale without a symbol and "h" a bare time unit. Known prefixes are
 * p, n, mu (also µ), m, k, M and G; known time units are s, min, h, d and y.
 */
public final class Unit {

    private static final String[] PREFIXES = { "mu", "µ", "p", "n", "m", "k", "M", "G" };
    private static final double[] PREFIX_FACTORS = { 1e-6, 1e-6, 1e-12, 1e-9, 1e-3, 1e3, 1e6, 1e9 };
    private static final String[] TIMES = { "s", "min", "h", "d", "y" };
    private static final double[] TIME_SECONDS = { 1, 60, 3600, 86400, 365.25 * 86400 };
    public static final Unit mSvh = fromString("mSv/h");

    private final String prefix;
    private final String symbol;
    private final String time;

    private Unit(String prefix, String symbol, String time) {
        this.prefix = prefix;
        this.symbol = symbol;
        this.time = time;
    }

    /**
     * Parses the form written by toString. A text without "/" that is a time unit is read as that
     * time unit alone.
     */
    public static Unit fromString(String s) {
        s = s == null ? "" : s.trim();
        int slash = s.indexOf('/');
        String left = slash < 0 ? s : s.substring(0, slash).trim();
        String time = slash < 0 ? "" : s.substring(slash + 1).trim();
        if (slash < 0 && indexOf(TIMES, left) >= 0) {
            return new Unit("", "", left);
        }
        if (indexOf(PREFIXES, left) >= 0) {
            return new Unit(left, "", time);
        }
        for (String p : PREFIXES) {
            // A prefix is split off only when an upper-case symbol follows, so "Gy" stays a symbol.
            if (left.startsWith(p) && left.length() > p.length() && Character.isUpperCase(left.charAt(p.length()))) {
                return new Unit(p, left.substring(p.length()), time);
            }
        }
        return new Unit("", left, time);
    }

    public Unit withSymbol(String symbol) {
        return new Unit(prefix, symbol == null ? "" : symbol, time);
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The unit of an accumulated value, e.g. "mSv".
     */
    public String getUnitString() {
        return prefix + symbol;
    }

    /**
     * The unit of a rate, e.g. "mSv/h".
     */
    public String getUnitRateString() {
        return time.isEmpty() ? getUnitString() : getUnitString() + "/" + time;
    }

    /**
     * The factor that turns a value in this unit into a value in the given unit; 1 mSv/h gives
     * 1000 for muSv/h and 1/3600 for mSv/s. Symbols are not compared, and a missing or unknown time
     * unit on either side leaves time out of the factor.
     */
    public float getConvertionFactor(Unit to) {
        double factor = prefixFactor(prefix) / prefixFactor(to.prefix);
        if (indexOf(TIMES, time) >= 0 && indexOf(TIMES, to.time) >= 0) {
            factor *= TIME_SECONDS[indexOf(TIMES, to.time)] / TIME_SECONDS[indexOf(TIMES, time)];
        }
        return (float) factor;
    }

    private static double prefixFactor(String prefix) {
        int i = indexOf(PREFIXES, prefix);
        return i < 0 ? 1 : PREFIX_FACTORS[i];
    }

    private static int indexOf(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return getUnitRateString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Unit)) {
            return false;
        }
        Unit u = (Unit) o;
        return prefix.equals(u.prefix) && symbol.equals(u.symbol) && time.equals(u.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, symbol, time);
    }
}
