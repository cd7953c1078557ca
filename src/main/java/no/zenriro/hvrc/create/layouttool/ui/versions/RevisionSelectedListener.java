package no.zenriro.hvrc.create.layouttool.ui.versions;

/**
 * Returning false keeps the version dialog open and makes it reload the history.
 */
public interface RevisionSelectedListener   
{
	/**
	 * Called when a revision is chosen to be opened
	 * @param revision the selected row index
	 * @return true if the revision can be selected
	 */
	public boolean revisionSelected(int revision);
}
