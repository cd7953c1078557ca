package no.zenriro.hvrc.rad.calc.model;

/**
 * The activity (Bq) of one isotope, named like "Co-60".
 */
public class IsotopeActivity {

    public final String name;
    public final float activity;

    public IsotopeActivity(String name, float activity) {
        this.name = name;
        this.activity = activity;
    }

    @Override
    public String toString() {
        return name + "=" + activity;
    }
}
