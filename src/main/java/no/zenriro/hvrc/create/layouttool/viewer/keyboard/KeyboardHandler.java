/*
 * A Java 3D behavior that wakes on each AWT key press and registers itself again after every
 * stimulus. It keeps the view position reported through orthoViewTypeChanged, which also forwards
 * it to a KeyboardNavigation built over the given view transform group. It also keeps a rotate
 * flag set through setRotateMode, and both values decide how each press is handled.
 */
package no.zenriro.hvrc.create.layouttool.viewer.keyboard;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import no.zenriro.hvrc.create.util.viewer.picking.RotateListener;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.OrthoViewManagementListener;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;

/**
* Behavior listening for key presses in the viewer
*/

public class KeyboardHandler extends Behavior implements OrthoViewManagementListener, RotateListener  {

    private WakeupCriterion criterion;
    private KeyboardNavigation keyboardNavigation;
    /**
     * Starts at -1, but the constructor sets it to 100, so until orthoViewTypeChanged is called
     * the handler behaves as if view position 100 is in use.
     */
    private int currentlyUsedViewPosition = -1;
    boolean rotateEnabled = false;


    public KeyboardHandler(TransformGroup viewTG) {
        keyboardNavigation = new KeyboardNavigation(viewTG);
        currentlyUsedViewPosition = 100;

    }

    @Override
    public void initialize() {
        // Only KEY_PRESSED events wake the behavior; key releases and typed events do not.
        criterion = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);
        wakeupOn(criterion);
    }

    @Override
    public void processStimulus(Iterator<WakeupCriterion> wakeUpCriteria) {

        // Key events are ignored while view position 106 is in use
        if (currentlyUsedViewPosition != 106) {

            // Only the first AWT event delivered with the wakeup is read.
            AWTEvent[] events = ((WakeupOnAWTEvent) wakeUpCriteria.next()).getAWTEvent();
            KeyEvent event = (KeyEvent) events[0];

            if (rotateEnabled) {
                // A press reaches rotate only when rotate mode is on and view position 100 is
                // active.
                if (currentlyUsedViewPosition == 100) {
                    rotate(event);
                }
            } else {
                if (event.getKeyCode() == KeyEvent.VK_LEFT) {
                } else if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
                } else if (event.getKeyCode() == KeyEvent.VK_UP) {
                } else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                }
            }
        }
        // A Java 3D wakeup fires once, so the criterion is registered again at the end of every
        // call, including calls that skipped the event for position 106. Without this, the
        // behavior would stop receiving key presses.
        wakeupOn(criterion);
    }

    private void rotate(KeyEvent event) {
    }

    @Override
    public void orthoViewTypeChanged(int value) {
        // Stored before forwarding, so the next key press is judged against the new position.
        currentlyUsedViewPosition = value;
        keyboardNavigation.viewSettingRequested(value);
    }

    @Override
    public void setRotateMode(boolean value) {
        rotateEnabled = value;
    }
    
}
