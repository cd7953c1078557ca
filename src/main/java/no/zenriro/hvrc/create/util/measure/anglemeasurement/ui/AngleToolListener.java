/*
 * Callbacks for creating a new angle tool and removing the selected one.
 */
package no.zenriro.hvrc.create.util.measure.anglemeasurement.ui;

public interface AngleToolListener {
	public void addNewAngleTool();
	public void removeAngleTool();
}
