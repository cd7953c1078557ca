/*
 * Keeps a header and a ComponentsPane in step with one SimulationObject. setSimulationObject moves
 * the name and structure listeners only when the object actually changes. The name listener
 * refreshes the header text, and the structure listener tells compsPane that the object changed.
 * compsPane is retargeted on every call, so calling again with the same object can still change
 * the selected component. destroy detaches every listener and forgets the object.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;

public class SimulationObjectInspect implements Inspectable {
	private final ComponentsPane          compsPane;
	private final Header                  header;
	private SimulationObject              simObj;
	/**
	 * Reads the simObj field when it fires, so it always names the object currently inspected.
	 */
	private final PropertyChangeListener  nameListener      = new PropertyChangeListener() {
																@Override
		public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
			header.setHeaderText(simObj.getName());
		}
	};
	private final StructureListener       structureListener = new StructureAdapter() {
																public void propertyListChanged(SimulationComponent simComp) {
			compsPane.objectChanged();
		}
	};

	public SimulationObjectInspect(Editor editor, SimulationObject simObj) {
		this.compsPane = new ComponentsPane(editor);
		this.header = new Header("", SimulationObject.class);
		setSimulationObject(simObj, null);
	}

	public void setSimulationObject(SimulationObject simObj, SimulationComponent comp) {
		// The identity check keeps the same object from being registered twice.
		if (this.simObj != simObj) {
			if (this.simObj != null) {
				// Listeners come off the old object before the field changes, while the old
				// reference is still available.
				this.simObj.getTransform().name.removeListener(nameListener);
				this.simObj.removeStructureListener(structureListener);
			}
			this.simObj = simObj;
			// A null object is allowed and gives an empty header.
			if (simObj != null) {
				header.setHeaderText(simObj.getName());
				simObj.addWeakStructureListener(structureListener);
				simObj.getTransform().name.addWeakListener(nameListener);
			} else {
				header.setHeaderText("");
			}
		}
		// Runs even when the object is unchanged, so that a new comp selection still reaches the
		// pane.
		compsPane.setSimulationObject(simObj, comp);
	}

	public SimulationObject getSimulationObject() {
		return simObj;
	}
	
	@Override
	public JComponent getContent() {
		return compsPane.panes;
	}

	@Override
	public JComponent getHeader() {
		return header;
	}

	@Override
	public void destroy() {
		// The components pane's listeners and the object's name and structure listeners are removed here.
		compsPane.removeListeners();
		if (simObj != null) {
			simObj.getTransform().name.removeListener(nameListener);
			simObj.removeStructureListener(structureListener);
			// Forgotten so the next setSimulationObject, even with the same object, adds the
			// listeners again.
			simObj = null;
		}
	}
}
