/*
 * Provides a toggle button, with the angle icon and a localized tooltip, that switches angle
 * measurement on and off. Each click flips the stored state, makes the button's selection match it
 * and pushes it to every registered listener. Calls from outside through setAngleMeasurementState
 * update state and selection without notifying anyone, while setOnlyState changes the state alone
 * and notifyListenersOnStateChange pushes it afterwards.
 */
package no.zenriro.hvrc.create.util.measure.anglemeasurement.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;

public class AngleMeasurementToolbar extends JToggleButton implements ActionListener, AngleMeasurementStateListener, MeasurementTool.MeasureInterface {
	boolean  angleMeasurementState;
	Vector<AngleMeasurementStateListener> angleMeasurementStateListeners;

	private static final String ANGLE_BUTTON = "no/zenriro/hvrc/create/util/measure/anglemeasurement/ui/images/ButtonMeasureAngle.gif";

	public AngleMeasurementToolbar() {	    
	    setIcon(new ImageIcon(ClassLoader.getSystemResource(ANGLE_BUTTON)));
	    setMargin(new Insets(0, 0, 0, 0));
	    setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Angle"));
	    setSelected(false);
	    addActionListener(this);
	    
		angleMeasurementStateListeners = new Vector<>();
	}

	/**
	 * Toggles the angle measurement state and notifies the listeners.
	 */
	public void actionPerformed(ActionEvent e) {
		// The stored field, not the button's own toggling, decides the result; setSelected then
		// makes the button agree with it.
		angleMeasurementState = !angleMeasurementState;
		setSelected(angleMeasurementState);
		notifyAngleMeasurementStateListeners();
	}

	public void setAngleMeasurementState(boolean b) {
		this.angleMeasurementState = b;
		setSelected(angleMeasurementState);
	}
	public boolean getAngleMeasurementState() {
		return angleMeasurementState;
	}
	
	public void addAngleMeasurementStateListener(AngleMeasurementStateListener l) {
	    angleMeasurementStateListeners.add(l);
	}
	public void removeAngleMeasurementStateListener(AngleMeasurementStateListener l) {
	    int i;
	    // Steps i back after a removal so the element shifted into slot i is also checked; every
	    // entry identical to l is removed.
	    for(i = 0 ; i < angleMeasurementStateListeners.size() ; i++) {
		if(angleMeasurementStateListeners.elementAt(i) == l) {
		    angleMeasurementStateListeners.removeElementAt(i--);
		}
	    }
	}
	public void notifyAngleMeasurementStateListeners() {
		int i;
		for(i = 0 ; i < angleMeasurementStateListeners.size() ; i++)
		angleMeasurementStateListeners.elementAt(i).setAngleMeasurementState(angleMeasurementState);
	}
	public void setOnlyState(boolean b) {
		angleMeasurementState = b;
	}
	public void notifyListenersOnStateChange() {
		notifyAngleMeasurementStateListeners();
	}
}
