/*
 * Exposes this component as a Swing action for a popup menu: the action is labelled with the
 * Caption text and fires the Out event when performed, while PopupVisible decides whether the
 * action is offered.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

/**
 * A component that can trigger a popup menu item.
 * 
 */
@I18N
public class PopupTrigger extends SimulationComponent implements HasSwingAction {

    public final Property<String> caption = addObjectProperty("Caption", EventI18N.get("Activate"));
	public final Property<EventOut> out = addObjectProperty("Out", new EventOut());
	public final Property<Boolean> popupVisible = addObjectProperty("PopupVisible", true);
	
	@Override
	public Action getSwingAction() {
		// The caption is read once, when the action is built, so a later caption change shows only
		// in actions created afterwards.
		return new AbstractAction(this.caption.get()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				out.get().invoke();
			}
		};
	}
	
	
	@Override
	public boolean isActionVisible() {
		return popupVisible.get();
	}

}
