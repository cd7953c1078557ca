/*
 * Toggle button for the perpendicular distance tool. A click flips its own state flag, mirrors it
 * in the button's selection and pushes it to the registered listeners. An external
 * setRightAngleDistanceState updates flag and selection without notifying, so an incoming state is
 * not sent back out. setOnlyState changes just the flag, and notifyListenersOnStateChange can then
 * broadcast it separately.
 */
package no.zenriro.hvrc.create.util.measure.rightangledistance.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;

public class RightAngleDistanceToolbar extends JToggleButton implements
	ActionListener, RightAngleDistanceStateListener,
	 MeasurementTool.MeasureInterface {

    public RightAngleDistanceToolbar() {
	// The icon path is resolved on the classpath through the system class loader.
	setIcon(new ImageIcon(ClassLoader.getSystemResource(RIGHT_ANGLE_DISTANCE_BUTTON)));
	setSelected(false);
	setMargin(new Insets(0, 0, 0, 0));
	setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Perpendicular_Distance"));
	addActionListener(this);
	stateListeners = new Vector();
    }

    public void actionPerformed(ActionEvent event) {
	// The new state comes from the stored flag, not from isSelected, and setSelected then brings
	// the button in line with it.
	state = !state;
	setSelected(state);
	notifyStateListeners();
    }

    /*
     * Enable / disable distance tool.
     * 
     * @param state enable / disable tool
     */
    public void setRightAngleDistanceState(boolean state) {
	// Unlike actionPerformed, no listeners are notified here.
	this.state = state;
	setSelected(this.state);
    }

    /*
     * Get distance tool state.
     * 
     * @return is tool enabled (true / false)
     */
    public boolean getRightAngleDistanceState() {
	return state;
    }

    public void addStateListener(RightAngleDistanceStateListener listener) {
	stateListeners.add(listener);
    }

    public void removeStateListener(RightAngleDistanceStateListener listener) {
	// After a removal, i-- re-checks the slot the next element moved into, so adjacent duplicates
	// are all removed.
	for (int i = 0; i < stateListeners.size(); i++) {
	    if (stateListeners.elementAt(i) == listener)
		stateListeners.removeElementAt(i--);
	}
    }

    public void notifyStateListeners() {
	for (int i = 0; i < stateListeners.size(); i++) {
	    ((RightAngleDistanceStateListener) stateListeners.elementAt(i))
		    .setRightAngleDistanceState(state);
	}
    }
    public void setOnlyState(boolean state) {
		// The button's selection is left as it was, and no listener is told.
		this.state = state;
	}
    
    public void notifyListenersOnStateChange() {
		notifyStateListeners();
	}
    private boolean state;

    private Vector stateListeners;
    /*
	 * Name of image files containing toolbar buttons.
	 */
    private final static String RIGHT_ANGLE_DISTANCE_BUTTON = "no/zenriro/hvrc/create/util/measure/rightangledistance/ui/images/ButtonRightAngleDistance.gif";
}
