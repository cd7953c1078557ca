/*
 * Lets callers check whether an object has help, then show it.
 */
package no.zenriro.hvrc.vred.ui.inspector;

public interface Help
{
	public boolean hasHelp(Object obj);

	public void showHelp(Object obj);
}
