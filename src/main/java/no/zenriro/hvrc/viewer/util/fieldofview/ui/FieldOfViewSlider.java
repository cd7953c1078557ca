/*
 * Panel pairing a 0–180 slider with an integer text field, kept in step, that broadcasts
 * field-of-view values to registered listeners. The slider drives everything: text-field commits
 * and setFieldOfView both move it, and its change handler updates the stored value, syncs the text
 * field and notifies every listener.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.ui;

import java.awt.Dimension;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.viewer.util.fieldofview.FieldOfViewListener;

public class FieldOfViewSlider extends JPanel implements ChangeListener, FieldOfViewListener {

    private double  fieldOfView = 60;

    private final Vector fieldOfViewListeners;

    private JSlider slider;
    private JFormattedTextField valueTextField;

    public FieldOfViewSlider(boolean horizontal) {

        if (horizontal) {
            slider = new JSlider(JSlider.HORIZONTAL, 0, 180, 0);
        }
        else {
            slider = new JSlider(JSlider.VERTICAL, 0, 180, 0);
        }

        // The start value of 60 is set before the change listener is added, so construction
        // notifies nobody; an earlier event would reach stateChanged before the listener vector
        // exists.
        slider.setValue((int)fieldOfView);
        slider.setMajorTickSpacing(90);
        slider.setMinorTickSpacing(45);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        slider.setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util").getString("Field_Of_View"));
        slider.addChangeListener(this);
        this.add(slider);

        valueTextField = new JFormattedTextField();
        // PERSIST keeps uncommitted text on focus loss; a new value set on the field fires the
        // listener below, which moves the slider.
        valueTextField.setFocusLostBehavior(JFormattedTextField.PERSIST);
        valueTextField.setValue((int)fieldOfView);
        valueTextField.setPreferredSize(new Dimension(30, 20));
        valueTextField.addPropertyChangeListener("value", (e) -> {
            slider.setValue((Integer)valueTextField.getValue());
        });
        this.add(valueTextField);

        fieldOfViewListeners = new Vector();
    }

    public void stateChanged(ChangeEvent evt) {
        fieldOfView = slider.getValue();
        // An equal value is skipped, so the field is not rewritten when the change came from the
        // field itself.
        if (slider.getValue() != (Integer)valueTextField.getValue())
            valueTextField.setValue(slider.getValue());
        notifyFieldOfViewListeners();
    }

    public void setFieldOfView(double fov) {
        // Example: 45.6 rounds to 46; if the slider was elsewhere, stateChanged replaces 45.6 with
        // 46 and notifies, but if it already showed 46, the stored value stays 45.6 and nobody is
        // notified.
        fieldOfView = fov;
        slider.setValue((int)Math.round(fov));
    }

    public double getFieldOfView() {
        return fieldOfView;
    }

    public void setEnabled(boolean flag) {
        // Only the slider is toggled; the text field keeps its state.
        slider.setEnabled(flag);
    }

    public void addFieldOfViewListener(FieldOfViewListener fovListener) {
        this.fieldOfViewListeners.add(fovListener);
    }

    public void removeFieldOfViewListener(FieldOfViewListener fovListener) {
        for (int i=0; i<this.fieldOfViewListeners.size(); i++) {
            if ( ((FieldOfViewListener)this.fieldOfViewListeners.elementAt(i)) == fovListener) {
                // Decrementing i rechecks the slot the next element shifts into, so every
                // identical occurrence is removed.
                this.fieldOfViewListeners.removeElementAt(i--);
            }
        }
    }

    // notify listeners of a change in field of view

    public void notifyFieldOfViewListeners() {
        for (int i=0; i<this.fieldOfViewListeners.size(); i++) {
            ((FieldOfViewListener)this.fieldOfViewListeners.elementAt(i)).setFieldOfView(fieldOfView);
        }
    }
}
