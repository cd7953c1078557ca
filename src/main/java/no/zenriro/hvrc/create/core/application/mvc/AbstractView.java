/*
 * Receives each model property change that a controller forwards to its registered views.
 */
package no.zenriro.hvrc.create.core.application.mvc;

import java.beans.PropertyChangeEvent;

public interface AbstractView {
	void modelPropertyChange(final PropertyChangeEvent evt);
}
