/*
 * Supplies the object for the object-creation tool to place.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

public interface ObjectCreator {

	GenericObject getObject();
}
