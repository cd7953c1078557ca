/*
 * Contract for drag editors: edit is called as the selection updates and reports a change, and
 * cleanUp ends the drag.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;

public interface SelectionEditor {
    
    boolean edit(Selection selection, TransformObject editObject);
    
    void cleanUp();
    
}
