package no.zenriro.hvrc.create.util.measure.distance.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.zenriro.hvrc.create.util.measure.MeasurementTool;

/**
 * The toolbar for distance tool access.
 *
 */
public class DistanceToolbar extends JToggleButton implements ActionListener, DistanceStateListener,
        MeasurementTool.MeasureInterface {

    // icons
    private static final String DISTANCE_BUTTON = "no/zenriro/hvrc/create/util/measure/distance/ui/images/ButtonDistance.gif";

    // listener stuff
    boolean distanceState;

    // list of distanceStateListeners
    Vector<DistanceStateListener> distanceStateListeners;

    /**
     * Creates an instance of the distance tool toolbar button.
     */
    public DistanceToolbar() {

        // distance button
        this.setIcon(new ImageIcon(ClassLoader.getSystemResource(DISTANCE_BUTTON)));
        // The button starts deselected, matching distanceState, which starts false.
        this.setSelected(false);
        this.setMargin(new Insets(0, 0, 0, 0));
        this.setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Distance"));
        // The button handles its own clicks and turns them into state changes.
        this.addActionListener(this);

        // Instantiate the list of listeners
        distanceStateListeners = new Vector<DistanceStateListener>();

    }

    /**
     * Swing ActionEvent handler.
     */
    public void actionPerformed(ActionEvent e) {

        // The state is toggled from the field, and setSelected then keeps the button look in step
        // with it.
        distanceState = !distanceState;

        this.setSelected(distanceState);

        notifyDistanceStateListeners();

    }

    /**
     * Sets the measurement state of the distance tool.
     *
     * @param    distanceState             the measurement state of the distance tool.
     */
    public void setDistanceState(boolean distanceState) {

        // No notification here, so a state pushed in from a listener is not echoed back to the
        // listeners.
        this.distanceState = distanceState;

        this.setSelected(this.distanceState);

    }

    /**
     * Gets the measurement state distance tool.
     * @return      the measurement state of the distance tool.
     */
    public boolean getDistanceState() {

        return this.distanceState;
    }

    /**
     * Adds a distanceStateListener to the distance state listener of this toolbar.
     *
     * @param   l                          The distanceStateListener.
     */
    public void addDistanceStateListener(DistanceStateListener l) {

        // add the listener
        distanceStateListeners.add(l);
    }

    /**
     * Removes a distanceStateListener from the list of this toolbar.
     *
     * @param   l                          The distanceStateListener.
     */
    public void removeDistanceStateListener(DistanceStateListener l) {

        // remove the listener
        for (int k = 0; k < distanceStateListeners.size(); k++) {
            // Listeners are matched by reference.
            if (distanceStateListeners.elementAt(k) == l) {
                distanceStateListeners.removeElementAt(k--);
            }
        }
    } // removeDistanceStateListener()

    /**
     * Notifies all registered distanceStateListeners to the distance toolbar.
     */
    public void notifyDistanceStateListeners() {

        // Iterate over our listeners and notify them
        for (int k = 0; k < distanceStateListeners.size(); k++) {
            distanceStateListeners.elementAt(k).setDistanceState(distanceState);
        }
    } // notifyDistanceStateListeners()

    /* (non-Javadoc)
     * @see no.zenriro.hvrc.create.util.measure.MeasurementTool.MeasureInterface#setOnlyState(boolean)
     */
    public void setOnlyState(boolean b) {
        // Changes only the field, without updating the button or notifying;
        // notifyListenersOnStateChange sends the state later.
        this.distanceState = b;
    }

    /* (non-Javadoc)
     * @see no.zenriro.hvrc.create.util.measure.MeasurementTool.MeasureInterface#notifyListenersOnStateChange()
     */
    public void notifyListenersOnStateChange() {
        notifyDistanceStateListeners();
    }

}
