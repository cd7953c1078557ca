package no.zenriro.hvrc.utils.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/** Can be bound to a keyboard key in a given context. */
public class FireButtonClickAction extends AbstractAction {
    
    private AbstractButton button;
    
    public FireButtonClickAction(AbstractButton button) {
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Focus moves first, as with a mouse click; the button then shows as pressed for 100 ms.
        button.requestFocusInWindow();
        button.doClick(100);
    }
}
