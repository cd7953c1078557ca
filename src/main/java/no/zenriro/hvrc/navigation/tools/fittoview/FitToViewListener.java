package no.zenriro.hvrc.navigation.tools.fittoview;

/**
 * Should be implemented classes that is interested in 
 * the fittoview action event.
 * 
 */
public interface FitToViewListener {

	/**
	 * The fittoview method should be implemented in accordance with the
	 * fittoview action. See FitToViewAction.
	 *
	 */
	public void fitToView();

}
