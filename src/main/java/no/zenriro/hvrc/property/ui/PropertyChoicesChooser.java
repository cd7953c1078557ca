/*
 * Contract for a dialog that lets the user pick a subset of the given choices.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.Component;

import no.zenriro.hvrc.property.PropertyChoices;

public interface PropertyChoicesChooser {

    PropertyChoices choose(Component parent, PropertyChoices selected, PropertyChoices choices, String title);
}
