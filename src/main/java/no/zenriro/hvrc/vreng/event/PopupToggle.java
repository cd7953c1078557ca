/*
 * A Toggle that also offers itself as a Swing action whose caption shows the on or off text, with
 * its visibility taken from PopupVisible.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

@I18N
public class PopupToggle extends Toggle implements HasSwingAction {

    public final Property<Boolean> popupVisible = addObjectProperty("PopupVisible", true);
    public final Property<String> onCaption = addObjectProperty("OnCaption", EventI18N.get("Toggle_is_on"));
    public final Property<String> offCaption = addObjectProperty("OffCaption", EventI18N.get("Toggle_is_off"));

    @Override
    public Action getSwingAction() {
        // The caption is fixed when the action is built, so a caller must request a new action
        // after toggling to see the other text. Each click on an action calls toggle().
        String caption = "";
        if (on.get()) {
            caption = onCaption.get();
        } else {
            caption = offCaption.get();
        }
        return new AbstractAction(caption) {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggle();
            }
        };
    }

    @Override
    public boolean isActionVisible() {
        return popupVisible.get();
    }
}
