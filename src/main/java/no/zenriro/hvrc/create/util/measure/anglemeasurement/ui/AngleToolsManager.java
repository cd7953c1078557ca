/*
 * Keeps a list of AngleMeasurementHandlers mirrored, in the same order, by the items of a
 * Tool3DChooser combo box, and tracks the selected one as the current handler. Selecting an item
 * deactivates the previous handler and activates the new one when selectedAngleToolActive is set.
 * New tools are numbered one above the highest number already listed. Turning the measurement
 * state off either just hides the tools or removes them all, depending on onlyHideTools.
 */
package no.zenriro.hvrc.create.util.measure.anglemeasurement.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import no.zenriro.hvrc.utils.tool3dchooser.Tool3DChooser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;

public class AngleToolsManager implements ItemListener, AngleToolListener, AngleMeasurementStateListener {
	
	Tool3DChooser chooser;
	Vector handlers;
	AngleMeasurementHandler handler;
	Canvas3D canvas;
	Locale locale;
	BranchGroup sceneBG;
	TransformGroup viewTG;
	boolean angleState;
	boolean selectedAngleToolActive = true;
	int newToolIndex = 0;
	boolean onlyHideTools = false;
	boolean toolsAlwaysVisible = false;
	
	public AngleToolsManager(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG) {
		this.canvas = canvas;
		this.locale = locale;
		this.sceneBG = sceneBG;
		this.viewTG = viewTG;
		handlers = new Vector();
		chooser = new Tool3DChooser();
		chooser.getObjectsComboBox().addItemListener(this);
	}
	
	/**
	 * The cast assumes every combo item is a handler. Deselection and selection events both arrive
	 * here; after the pair fired by a change, the newly selected handler is current and, if
	 * allowed, active while the previous one is inactive.
	 */
	public void itemStateChanged(ItemEvent event) {
		if(handler != null) handler.setActive(false);
		handler = (AngleMeasurementHandler) event.getItem();
		if(selectedAngleToolActive) {
			handler.setActive(true);
		}
	}
	
	public void addNewAngleTool() {
		if(chooser.getObjectsComboBox().getItemCount() == 0) chooser.setEnabled(true);
		AngleMeasurementHandler handler = new AngleMeasurementHandler(canvas, locale, sceneBG, viewTG);
		handler.setAngleMeasurementState(true);
		this.handler = handler;
		addAngleMeasurementHandler(handler);
		setChooserVisible(true);
	}
	
	public void removeAngleTool() {
		if(chooser.getObjectsComboBox().getSelectedItem() != null) 
			removeAngleMeasurementHandler((AngleMeasurementHandler) chooser.getObjectsComboBox().getSelectedItem());

		// Replaces a removed last tool with a fresh one, so the chooser does not stay empty after
		// a removal.
		if(chooser.getObjectsComboBox().getItemCount() == 0) addNewAngleTool();
	}
	
	public void setAngleMeasurementState(boolean b) {
		angleState = b;
		// When switched off with onlyHideTools, the tools stay in place but hidden; otherwise all
		// are removed and numbering restarts. Switching on only re-shows tools when in hide mode.
		if(!b) {
			if(onlyHideTools)	showAllHandlers(false);
			else {
			    removeAllAngleMeasurementHandlers();
			    handler = null;
			    newToolIndex = 0;
			}
			setChooserVisible(b);
		} else if(onlyHideTools)	showAllHandlers(true);
	}
	
	public void setOnlyManualRemovalOfTools(boolean b) {
	    onlyHideTools = b;
	}
	
	public void setToolsAlwaysVisible(boolean b) {
	    toolsAlwaysVisible = b;
	    // Always-visible tools are also only hidden on switch-off; clearing this flag leaves
	    // onlyHideTools as it is.
	    if(toolsAlwaysVisible) setOnlyManualRemovalOfTools(true);
	}
	
	public boolean getAngleMeasurementState() {
		return angleState;
	}
	
	public void setSelectedAngleToolActive(boolean b) {
		selectedAngleToolActive = b;
		if(handler != null) handler.setActive(b);
	}
	
	public void setChooserVisible(boolean b) {
		chooser.setVisible(b);
	}
	public Tool3DChooser getChooser() {
		return chooser;
	}	
	
	public void addAngleMeasurementHandler(AngleMeasurementHandler h) {
		//		always add at end of Vector
		newToolIndex = computeToolIndex();
		h.setDescription(""+newToolIndex);
		newToolIndex++;
		handlers.addElement(h);
		chooser.getObjectsComboBox().addItem(h);
		chooser.getObjectsComboBox().setSelectedItem(h);
	}
	
	public void removeAngleMeasurementHandler(AngleMeasurementHandler h) {
		int i;
		for(i = 0 ; i < handlers.size() ; i++) {
			if((AngleMeasurementHandler) handlers.elementAt(i) == h) {
				handlers.removeElementAt(i);
			}
		}
		chooser.getObjectsComboBox().removeItem(h);
		h.removeAngleMeasurementToolFromSceneGraph();
		h = null;
	}
	
	public void showAllHandlers(boolean b) {
		int i;
		AngleMeasurementHandler handler;
		int selected = chooser.getObjectsComboBox().getSelectedIndex();
		for(i = 0 ; i < handlers.size() ; i++) {
			handler = (AngleMeasurementHandler) handlers.elementAt(i);
			// Matches vector position to combo index, so both lists must keep the same order; only
			// the selected handler's activity changes, and visibility stays on when
			// toolsAlwaysVisible is set.
			if(i == selected) handler.setActive(b);
			handler.setVisible(b || toolsAlwaysVisible);
		}
	}
	
	public boolean containsHandlers() {
		return (handlers.size() > 0);
	}
	
	public void removeAllAngleMeasurementHandlers() {
		int i;
		AngleMeasurementHandler handler;
		// Each handler is switched off, deactivated and detached from the scene before the list is
		// emptied, whatever the combo box's removal events did to the current handler.
		this.handler = null;
		chooser.getObjectsComboBox().removeAllItems();
		for(i = 0 ; i < handlers.size() ; i++) {
			handler = (AngleMeasurementHandler) handlers.elementAt(i);
			handler.setAngleMeasurementState(false);
			handler.setActive(false);
			handler.removeAngleMeasurementToolFromSceneGraph();
			handler = null;
		}
		handlers.removeAllElements();
	}
	
	public void setAngleMeasurementToolsVisible(boolean b) {
		int i;
		for(i = 0 ; i < handlers.size() ; i++)
			((AngleMeasurementHandler) handlers.elementAt(i)).setVisible(b);
	}
	
	private int computeToolIndex() {
		int index;
		int max = -1;
		int length = 0;
		
		//		if the chooser is empty, the index should be 1
		if((length = chooser.getObjectsComboBox().getItemCount()) == 0) return 1;
		
		for(index = 0 ; index < length ; index++) {
			String s = chooser.getObjectsComboBox().getItemAt(index).toString();
			// Reads the number after the last space of each item's text, which
			// addAngleMeasurementHandler set as its description, so items "Angle 1" and "Angle 3"
			// give a max of 3 and a result of 4.
			int i = Integer.parseInt(s.substring(s.lastIndexOf(" ")).trim());
			if(i > max) max = i;
		}
		
		return max+1;
	}
}
