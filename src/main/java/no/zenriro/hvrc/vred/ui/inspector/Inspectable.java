/*
 * Supplies a header and content for the inspector, and releases them on destroy.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import javax.swing.JComponent;

public interface Inspectable
{
	public JComponent getHeader();
	public JComponent getContent();
	public void destroy();
}
