package no.zenriro.hvrc.rad.calc.model;

import java.util.List;

/**
 * The radiation sources and the shields between them and the points of interest.
 */
public interface Scene {

    List<? extends Source> getSources();

    List<? extends Shield> getShields();
}
