/*
 * Calls handlePopupTrigger for any click, press or release that the platform marks as a popup
 * trigger.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

public abstract class PopupTriggerHandler extends MouseAdapter {
    /**
     * All three events are checked because platforms differ on which of them carries the popup
     * trigger.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if(e.isPopupTrigger()) {
            handlePopupTrigger(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if(e.isPopupTrigger()) {
            handlePopupTrigger(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger()) {
            handlePopupTrigger(e);
        }
    }

    protected abstract void handlePopupTrigger(MouseEvent e);
    
    /**
     * Wraps a consumer as a handler, so a lambda can replace a subclass.
     */
    public static PopupTriggerHandler create(Consumer<MouseEvent> mouseEventConsumer) {
        return new PopupTriggerHandler() {
            @Override protected void handlePopupTrigger(MouseEvent e) { mouseEventConsumer.accept(e); }
        };
    }
}
