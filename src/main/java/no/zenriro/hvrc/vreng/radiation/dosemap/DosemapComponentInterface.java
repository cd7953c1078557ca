/*
 * Lets a component supply a dosemap animation that scene calculators can gather.
 */
package no.zenriro.hvrc.vreng.radiation.dosemap;

import no.zenriro.hvrc.rad.calc.dosemap.DosemapAnimation;

public interface DosemapComponentInterface {
    DosemapAnimation getDosemapAnimation();
}
