/*
 * Callback through which the input manager hands cursor changes to the view.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;

import no.zenriro.hvrc.vred.tools.navigation.InputActionEvent;

public interface CursorChangeListener {
    
    public void setCursor(InputActionEvent event);

}
