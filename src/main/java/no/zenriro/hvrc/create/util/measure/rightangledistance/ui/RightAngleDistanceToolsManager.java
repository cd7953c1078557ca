/*
 * Keeps a list of RightAngleDistanceHandler objects mirrored as items of a Tool3DChooser combo
 * box. Combo selection events decide which handler is current and whether it is active. New tools
 * get a number one above the highest number found in the combo labels. Turning the state off
 * either only deactivates the current tool or tears down every tool, depending on onlyHideTools,
 * and it hides the chooser in both cases.
 */
package no.zenriro.hvrc.create.util.measure.rightangledistance.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import no.zenriro.hvrc.utils.tool3dchooser.Tool3DChooser;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;

public class RightAngleDistanceToolsManager implements ItemListener,
	RightAngleDistanceToolListener, RightAngleDistanceStateListener {

    public RightAngleDistanceToolsManager(Canvas3D canvas, BranchGroup sceneBG) {
	this.canvas = canvas;
	this.sceneBG = sceneBG;
	handlers = new Vector();
	chooser = new Tool3DChooser();

	// Selection changes made in code, such as setSelectedItem in addRightAngleDistanceHandler,
	// also arrive in itemStateChanged.
	chooser.getObjectsComboBox().addItemListener(this);
    }

    /*
     * ItemListener interface implementation.
     */
    public void itemStateChanged(ItemEvent event) {
	// A deselect event carries the handler being left. It is deactivated, and the current handler
	// is not changed.
	if (event.getStateChange() != ItemEvent.SELECTED) {
	    ((RightAngleDistanceHandler) event.getItem()).setActive(false);
	    return;
	}
	// The handler leaving the selection stops being active before the new one becomes current.
	if (handler != null)handler.setActive(false);
	handler = (RightAngleDistanceHandler) event.getItem();
	// The new selection is activated only if the selected-tool flag is on; it starts out true.
	if (selectedDistanceToolActive) {
	    handler.setActive(true);
	}
    }

    /*
     * Add new tool handler.
     */
    public void addNewRightAngleDistanceTool() {


	// This is checked before the new handler is added, so it holds only for the first tool.
	if (chooser.getObjectsComboBox().getItemCount() == 0) {
	    // Until the first distance tool has been created, the measure parts chooser is not active.
	    chooser.setEnabled(true);
	}

	handler = new RightAngleDistanceHandler(canvas, sceneBG);
	handler.setRightAngleDistanceState(true);
	addRightAngleDistanceHandler(handler);
	setChooserVisible(true);
    }

    /*
     * Remove tool handler.
     */
    public void removeRightAngleDistanceTool() {
	if (chooser.getObjectsComboBox().getSelectedItem() != null) {
	    removeRightAngleDistanceHandler((RightAngleDistanceHandler) chooser
		    .getObjectsComboBox().getSelectedItem());
	}

	// Removing the last tool creates a fresh one, so the chooser is not left empty by this call.
	if (chooser.getObjectsComboBox().getItemCount() == 0)
	    // If no distance tool, we add one a new one.
	    addNewRightAngleDistanceTool();
    }

    /*
     * RightAngleDistanceStateListener interface implementation.
     */
    public void setRightAngleDistanceState(boolean distanceState) {
	this.distanceState = distanceState;
	// When the state goes off, onlyHideTools decides between deactivating the current tool and
	// removing everything with the number counter reset. When it goes on and onlyHideTools is
	// false, nothing happens here, because tools come from addNewRightAngleDistanceTool.
	if (!distanceState) {
		if (onlyHideTools == true ){
			setSelectedRightAngleDistanceToolActive(false);
		}else{
			removeAllRightAngleDistanceHandlers();
			handler = null;
			newToolIndex = 0;
		}
		setChooserVisible(distanceState);
	}else if (onlyHideTools == true ){
		setSelectedRightAngleDistanceToolActive(true);
	}
    }

    // set true to only hide tools on state change not to remove tools
    public void setOnlyManualRemovalOfTools(boolean onlyHideTools) {
		this.onlyHideTools = onlyHideTools;
	}
    
    // Set true to make tools always visible (regardless of their state)
    // it also sets setOnlyManualRemovalOfTools(true)
    public void setToolsAlwaysVisible(boolean toolsAlwaysVisible) {
		this.toolsAlwaysVisible = toolsAlwaysVisible;
    	// Enabling forces onlyHideTools on; disabling leaves it as it was.
    	if (this.toolsAlwaysVisible)
    		setOnlyManualRemovalOfTools(true);
	}

	public boolean getRightAngleDistanceState() {
	return distanceState;
    }

    /*
     * Activate / deactivate the selected tool.
     */
    public void setSelectedRightAngleDistanceToolActive(
	    boolean selectedDistanceToolActive) {
	this.selectedDistanceToolActive = selectedDistanceToolActive;
    // The flag is stored even with no current handler, so a later selection in itemStateChanged
    // uses it.
    if(handler != null)handler.setActive(selectedDistanceToolActive);
    }

    public void setChooserVisible(boolean visible) {
	chooser.setVisible(visible);
    }

    public Tool3DChooser getChooser() {
	return chooser;
    }

    public void addRightAngleDistanceHandler(RightAngleDistanceHandler handler) {
	// The number is recomputed from the combo labels each time, so the increment below is
	// overwritten on the next call.
	newToolIndex = computeToolIndex();
	handler.setDescription(newToolIndex + "");
	newToolIndex++;

	handlers.addElement(handler);
	chooser.getObjectsComboBox().addItem(handler);
	// Selecting the item explicitly makes itemStateChanged set it as the current handler.
	chooser.getObjectsComboBox().setSelectedItem(handler);
    }

    public void removeRightAngleDistanceHandler(
	    RightAngleDistanceHandler handler) {
	for (int i = 0; i < handlers.size(); i++) {
	    if ((RightAngleDistanceHandler) handlers.elementAt(i) == handler) {
		handlers.removeElementAt(i);
	    }
	}

	// Removing the selected item from the combo changes its selection, and that change reaches
	// itemStateChanged.
	chooser.getObjectsComboBox().removeItem(handler);
	handler.removeToolFromSceneGraph();
	handler = null;
    }
    public void showAllHandlers(boolean visible) {
	    // Relies on the vector and the combo box listing the same handlers in the same order, as
	    // the add and remove methods keep them. Only the selected handler has its active flag
	    // changed. toolsAlwaysVisible keeps every tool shown even when visible is false.
	    int selectedIndex = chooser.getObjectsComboBox().getSelectedIndex();
	    for (int i = 0; i < handlers.size(); i++) {
	    	RightAngleDistanceHandler handler = ((RightAngleDistanceHandler) handlers
			    .elementAt(i));
	    	if (i == selectedIndex)
	    		handler.setActive((visible));
	    	handler.setVisible(visible || (toolsAlwaysVisible == true));
	    }
    }

    // to check if this tool has Any active measures
    public boolean containsHandlers() {
	return handlers.size() > 0;
    }

    public void removeAllRightAngleDistanceHandlers() {
	// The combo box is cleared first. Each handler is then switched off, deactivated and taken out
	// of the scene graph.
	handler = null;
	chooser.getObjectsComboBox().removeAllItems();

	for (int i = 0; i < handlers.size(); i++) {
	    RightAngleDistanceHandler handler = ((RightAngleDistanceHandler) handlers
		    .elementAt(i));
		handler.setRightAngleDistanceState(false);
		handler.setActive(false);
	    handler.removeToolFromSceneGraph();
	    handler = null;
	}
	handlers.removeAllElements();
    }

    public void setRightAngleDistanceToolsVisible(boolean visible) {
	for (int i = 0; i < handlers.size(); i++) {
	    ((RightAngleDistanceHandler) handlers.elementAt(i)).setVisible(visible);
	}
    }

    // Returns the value of the highest index + 1.
    private int computeToolIndex() {
	// With items labelled "… 1" and "… 4", the loop finds 4 and returns 5; an empty combo returns
	// 1. Gaps are not reused, but after the highest tool is removed its number comes back.
	int myint = -1;
	int count = chooser.getObjectsComboBox().getItemCount();
	if (count == 0)
	    return 1;

	for (int i = 0; i < count; i++) {
	    String str = chooser.getObjectsComboBox().getItemAt(i).toString();
	    int index = Integer.parseInt(str.substring(str.lastIndexOf(" "))
		    .trim());

	    if (index > myint)
		myint = index;
	}
	return myint + 1;
    }

    private int newToolIndex = 0;

    private Tool3DChooser chooser;

    private Vector handlers;

    private RightAngleDistanceHandler handler;

    private Canvas3D canvas;

    private Locale locale;

    private BranchGroup sceneBG;

    private boolean distanceState;

    private boolean selectedDistanceToolActive = true;

    /**
     * Chooses between hiding and removing tools when the state goes off.
     */
    boolean onlyHideTools = false;
	boolean toolsAlwaysVisible = false;
}
