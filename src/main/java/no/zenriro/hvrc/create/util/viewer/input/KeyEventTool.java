package no.zenriro.hvrc.create.util.viewer.input;

import java.awt.event.KeyEvent;

public interface KeyEventTool {

    /**
     * Handle a KeyEvent Tool specific
     * @param event AWT KeyEvent
     * @return TRUE if event was handled (and no further handling should be carried out)
     * else FALSE.
     */
    boolean handleKeyEvent(KeyEvent event);
    /**
     * handleKeyEvent is called only when this returns true.
     */
    boolean isEventCriteriaSupported(KeyEvent event);
    /**
     * Called on default tools after every dispatched event, whatever its type.
     */
    void handleKeyModifiersChanged();
}
