package no.zenriro.hvrc.database.modeldb.ui;

/* An interface that is implemented by widgets that are interested in receiving events when a drag
 * and drop action occurs on any ModelIcon or derivative object.
 */
public interface ModelIconListener {
	/**
	 * Receives the ModelIconEvent that belongs to a ModelIcon drag.
	 */
	public void setModelIconEvent(ModelIconEvent mie);
}
