/*
 * Callback that CategoryIcon invokes for every left-button press.
 */
package no.zenriro.hvrc.database.modeldb.ui;

public interface CategoryIconListener {

	public void notifyCategoryIconEvent(CategoryIconEvent cie);
}
