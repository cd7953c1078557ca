package no.zenriro.hvrc.create.layouttool.ui.objectinfo;

/**
 * Interface used for sending the name of the selected object to the properties
 * panel.
 */
public interface ObjectNameListener {

	/**
	 * The method to be implemented for how the name of the selected object
	 * should be set in the properties panel.
	 */
	public void setObjectName(String name);
}
