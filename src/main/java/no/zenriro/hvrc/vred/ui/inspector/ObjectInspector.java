/*
 * Keeps one SimulationObjectInspect that is reused for every object. inspect retargets it,
 * optionally to a particular component, and then hands it to the Inspector. isInspecting asks the
 * Inspector what it currently shows. When a PopupCreator is given, a "+" button in the header
 * builds a popup for the current object on each click.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class ObjectInspector {
	/**
	 * Supplies the add-component menu for the object being inspected.
	 */
	public interface PopupCreator {
		JPopupMenu createPopup(SimulationObject simulationObject);
	}
	private final Inspector             inspector;
	private final SimulationObjectInspect simObjInspect;
	
	public ObjectInspector(Editor editor, Inspector inspector, final PopupCreator addComponentsCreator) {
		this.inspector = inspector;
		// Starts with no object. inspect supplies one later.
		simObjInspect = new SimulationObjectInspect(editor, null);
		
		if (addComponentsCreator != null) {
			final JButton addButton = new JButton("+");
			addButton.setToolTipText(VREditorI18N.get("AddComponent"));
			addButton.setMargin(new Insets(1, 2, 1, 2));
			addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The menu is built anew on every click, so it always targets whichever object
					// was inspected last.
					JPopupMenu menu = addComponentsCreator.createPopup(simObjInspect
							.getSimulationObject());
					// Opens the menu just below the button.
					menu.show(addButton, 0, addButton.getHeight());
				}
			});
			simObjInspect.getHeader().add(addButton);
		}
	}
	
	public boolean isInspecting(SimulationObject simObj) {
		// Checks the Inspector's current inspectable rather than simObjInspect, and compares by
		// identity. It returns false whenever something else is on show.
		if (inspector.getInspectable() instanceof SimulationObjectInspect) {
			return ((SimulationObjectInspect)inspector.getInspectable())
				.getSimulationObject() ==  simObj;
		}
		return false;
	}
	
	public void inspect(SimulationObject simObj, SimulationComponent comp) {
		// Retargets before handing over, so the Inspector receives an already updated view.
		simObjInspect.setSimulationObject(simObj, comp);
		inspector.inspect(simObjInspect);
	}
	
	public SimulationObjectInspect getSimulationObjectInspect() {
		return simObjInspect;
	}
}
