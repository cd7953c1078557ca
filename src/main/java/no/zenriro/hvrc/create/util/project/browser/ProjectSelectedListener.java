/*
 * Callback the browser queues on the Swing event thread after OK is handled.
 */
package no.zenriro.hvrc.create.util.project.browser;

public interface ProjectSelectedListener
{
	public void projectSelected();
}
