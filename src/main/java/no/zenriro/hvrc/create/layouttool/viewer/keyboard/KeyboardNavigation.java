/*
 * Pans a Java 3D view transform group along two axis vectors that are chosen by a view position.
 * The speed builds up while the same arrow key repeats. viewSettingRequested sets the axes, and
 * move reads the group's transform, adds dx times the x axis and dy times the z axis to its
 * translation, then writes the transform back.
 */
package no.zenriro.hvrc.create.layouttool.viewer.keyboard;

import java.awt.event.KeyEvent;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;

/**
 * Moving the view with arrow keys
 */
public class KeyboardNavigation {

    private TransformGroup viewTG = null;
    private Transform3D viewT3D = new Transform3D();

    /**
     * Current step sizes. Each repeat of the same key grows one of them by acc, and a different
     * key resets both to zero first.
     */
    private double dx = 1.0;
    private double dy = 1.0;
    private double acc = 0.005;

    private Vector3d translationV3d = new Vector3d();
    private Vector3d zTranslationV3d = new Vector3d();
    private Vector3d xTranslationV3d = new Vector3d();

    /**
     * -1 matches no key code, so the first call to move always starts from zero steps.
     */
    private int lastKeyPressed = -1;

    public KeyboardNavigation(TransformGroup view_TG) {
        viewTG = view_TG;
    }
    
    public void viewSettingRequested(int currentlyUsedViewPosition) {
        // Each position sets the pair of axes used by move: the one dx scales and the one dy
        // scales. Positions outside 100 to 105 keep the previous pair.
        if (currentlyUsedViewPosition == 100) {
            xTranslationV3d.set(1, 0, 0);
            zTranslationV3d.set(0, 0, 1);
        }
        if (currentlyUsedViewPosition == 101) {
            xTranslationV3d.set(1, 0, 0);
            zTranslationV3d.set(0, 0, -1);
        }

        if (currentlyUsedViewPosition == 102) {
            xTranslationV3d.set(0, 0, 1);
            zTranslationV3d.set(0, -1, 0);
        }
        if (currentlyUsedViewPosition == 103) {
            xTranslationV3d.set(0, 0, -1);
            zTranslationV3d.set(0, -1, 0);
        }                                                 

        if (currentlyUsedViewPosition == 105) {
            xTranslationV3d.set(-1, 0, 0);
            zTranslationV3d.set(0, -1, 0);
        }                                               
        if (currentlyUsedViewPosition == 104) {
            xTranslationV3d.set(1, 0, 0);
            zTranslationV3d.set(0, -1, 0);
        }
    }
    
    /**
     * Moves the camera along the current view axes
     *
     * @param event the arrow key event
     */
    public void move(KeyEvent event) {
        // A change of key resets both steps, so speed builds only while one key repeats. For
        // example, three VK_RIGHT presses give dx = 0.005, 0.010 and 0.015, a total of 0.03 along
        // the x axis.
        if (lastKeyPressed != event.getKeyCode()) {
            dy = 0.0;
            dx = 0.0;
        }

        viewTG.getTransform(viewT3D);

        switch (event.getKeyCode()) {
            // Each arrow key zeroes the other step, so a single press moves along one axis only.
            case KeyEvent.VK_LEFT:  {
                dy = 0;
                dx -= acc;
                break;
            }
            case KeyEvent.VK_UP:  {
                dx = 0;
                dy -= acc;
                break;
            }
            case KeyEvent.VK_RIGHT:  {
                dy = 0;
                dx += acc;
                break;
            }
            case KeyEvent.VK_DOWN:  {
                dx = 0;
                dy += acc;
                break;
            }
        }

        // Copies only the translation part of the view transform. The two scaleAdd calls then add
        // dx times the x axis and dy times the z axis to it.
        viewT3D.get(translationV3d);
        translationV3d.scaleAdd(dx, xTranslationV3d, translationV3d);
        translationV3d.scaleAdd(dy, zTranslationV3d, translationV3d);
        // Replaces only the translation, so the view keeps its rotation.
        viewT3D.setTranslation(translationV3d);
        viewTG.setTransform(viewT3D);
        // Recorded after moving so the next call can tell a repeated key from a new one.
        lastKeyPressed = event.getKeyCode();

    }

}
