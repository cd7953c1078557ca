/*
 * Callback told which CloseTab closed and which content component it removed.
 */
package no.zenriro.hvrc.utils.swing.closetab;

import java.awt.Component;

public interface CloseListener
{
	void tabClosed(CloseTab tabButton, Component comp);
}
