/*
 * Contract for a property editor: its Swing component and listener teardown.
 */
package no.zenriro.hvrc.property.editor;

import javax.swing.JComponent;

public interface PropertyEditor {

    JComponent getEditorUI();

    void removeListeners();
}
