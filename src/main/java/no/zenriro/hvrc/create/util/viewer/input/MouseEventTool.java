package no.zenriro.hvrc.create.util.viewer.input;

import java.awt.event.MouseEvent;

public interface MouseEventTool {

    /**
     * Handle a MouseEvent Tool specific
     * @param event AWT MouseEvent
     * @return TRUE if event was handled (and no further handling should be carried out)
     * else FALSE.
     */
    boolean handleMouseEvent(MouseEvent event);
    /**
     * handleMouseEvent is called only when this returns true.
     */
    boolean isEventCriteriaSupported(MouseEvent event);
}
