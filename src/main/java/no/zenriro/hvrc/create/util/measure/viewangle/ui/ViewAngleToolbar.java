package no.zenriro.hvrc.create.util.measure.viewangle.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;

/**
 * The toggle button to activate the viewangle tool.
 *
 */
public class ViewAngleToolbar extends JToggleButton implements ActionListener,
        ViewAngleStateListener, MeasurementTool.MeasureInterface {
    /**
     * The button icon
     */
    private static final String VIEWANGLE_BUTTON = "no/zenriro/hvrc/create/util/measure/viewangle/ui/images/ButtonAngle.gif";
    /**
     * The state. True indicates that the viewangle is active
     */
    boolean viewAngleState;
    /**
     * The listeners that are notified when the button state changes
     */
    Vector<ViewAngleStateListener> viewAngleStateListeners;
    
    /** Constructor;
     */
    public ViewAngleToolbar() {
        ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource(VIEWANGLE_BUTTON));
        setIcon(icon);
        setMargin(new Insets(0, 0, 0, 0));
        ResourceBundle rb = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure");
        setToolTipText(rb.getString("View_Angle"));
        setSelected(false);
        // The button listens to its own clicks to keep viewAngleState and the listeners in step.
        addActionListener(this);
        viewAngleStateListeners = new Vector();
    }
    
    /**
     * An ActionEvent is fired when the button is selected.
     */
    public void actionPerformed(ActionEvent e) {
        // The flag, not the button's built-in toggle, decides the state. setSelected then brings
        // the button's look in line with the flag.
        viewAngleState = !viewAngleState;
        setSelected(viewAngleState);
        // notify listeners that state is changed
        notifyViewAngleStateListeners();
    }
    
    /**
     * Sets the state of ViewAngle tool button
     */
    public void setViewAngleState(boolean aState) {
        // Does not notify listeners, so a listener that pushes state back here cannot start a
        // loop.
        viewAngleState = aState;
        setSelected(viewAngleState);
    }
    
    /**
     * Gets the state of ViewAngle tool button
     */
    public boolean getViewAngleState() {
        return viewAngleState;
    }
    
    /**
     * Adds a new state listener to the list of listeners
     */
    public void addViewAngleStateListener(ViewAngleStateListener aListener) {
        viewAngleStateListeners.add(aListener);
    }
    
    /**
     * Removes a state listener from the list of listeners
     */
    public void removeViewAngleStateListener(ViewAngleStateListener aListener) {
        for (int i = 0; i < viewAngleStateListeners.size(); i++) {
            // Listeners are matched by identity, not by equals.
            if (viewAngleStateListeners.elementAt(i) == aListener) {
                viewAngleStateListeners.removeElementAt(i--);
            }
        }
    }
    
    public void notifyViewAngleStateListeners() {
        // loop through all the listeners that
        // needs to be notified of state change
        for (int i = 0; i < viewAngleStateListeners.size(); i++) {
            // pass on the current ViewAngle state
            viewAngleStateListeners.elementAt(i).setViewAngleState(viewAngleState);
        }
    }
    
    @Override
    public void setOnlyState(boolean state){
        // Changes only the flag. The button's selected look and the listeners are left alone until
        // notifyListenersOnStateChange runs.
        this.viewAngleState = state;
    }
    
    @Override
    public void notifyListenersOnStateChange() {
        notifyViewAngleStateListeners();
    }
    
}
