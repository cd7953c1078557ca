/*
 * Saves a model given by URL string or scene group and returns a path string.
 */
package no.zenriro.hvrc.vred.animationexporter;

import org.jogamp.java3d.Group;

public interface ModelSaver
{

	public String save(String url);

	public String save(Group group);

}
