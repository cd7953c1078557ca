package no.zenriro.hvrc.rad.calc.model;

/**
 * A radiation source: what it emits, whatever its shape.
 */
public interface Source {

    Activities getActivities();
}
