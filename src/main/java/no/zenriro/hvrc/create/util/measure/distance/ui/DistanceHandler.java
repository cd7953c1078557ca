package no.zenriro.hvrc.create.util.measure.distance.ui;

import java.util.ResourceBundle;
import java.util.Vector;

import no.zenriro.hvrc.create.util.measure.distance.Distance;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;

/**
 * Handles distance measurements in 3D.
 *
 */
public class DistanceHandler implements DistanceStateListener {

    // distance tool stuff
    Canvas3D canvas;

    Locale locale;

    BranchGroup sceneBG;

    TransformGroup viewTG;

    boolean distanceState;

    Distance distance;

    // listener stuff
    Vector distanceStateListeners;

    // this handler is active for user interaction
    private boolean active;

    // the description shown after "Distance" in the name of this handler
    String description;

    /**
     * Creates an instance of the distance handler.
     *
     * @param canvas                       the canvas the measurement refers to
     * @param locale                       the locale the measurement refers to
     * @param sceneBG                      the BranchGroup where distance tool should be attached to
     * @param viewTG                       the TransformGroup of the Java 3D view platform
     */
    public DistanceHandler(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG) {

        this.canvas = canvas;

        this.locale = locale;

        this.sceneBG = sceneBG;

        this.viewTG = viewTG;

        // Creating the Distance registers it on the canvas at once; it stays the same object for
        // the lifetime of this handler.
        distance = new Distance(canvas, locale, sceneBG, viewTG);

        distanceStateListeners = new Vector();

    }

    /**
     * Sets the measurement state of the distance tool.
     *
     * @param    distanceState             the measurement state of the distance tool.
     */
    public void setDistanceState(boolean distanceState) {

        this.distanceState = distanceState;

        // The tool is switched first, then listeners are told the new state.
        distance.setDistanceState(this.distanceState);

        notifyDistanceStateListeners();

    }

    /**
     * Gets the measurement state distance tool.
     *
     * @return      the measurement state of the distance tool.
     */
    public boolean getDistanceState() {

        return this.distanceState;
    }

    /**
     * Adds a distanceStateListener to the distance handler.
     *
     * @param   l                          a distanceStateListener
     */
    public void addDistanceStateListener(DistanceStateListener l) {

        // Duplicates are allowed; a listener added twice is notified twice.
        distanceStateListeners.add(l);

    }

    /**
     * Removes a distanceStateListener from the distance tool.
     *
     * @param   l                          a distanceStateListener
     */
    public void removeDistanceStateListener(DistanceStateListener l) {

        for (int k = 0; k < distanceStateListeners.size(); k++) {

            // Listeners are matched by reference, not by equals.
            if ((DistanceStateListener) distanceStateListeners.elementAt(k) == l) {

                distanceStateListeners.removeElementAt(k);
                k--;

            }

        }

    }

    /**
     * Notifies all registered distanceStateListeners to the distance tool.
     */
    public void notifyDistanceStateListeners() {

        // Iterate over our listeners and notify them
        for (int k = 0; k < distanceStateListeners.size(); k++) {

            ((DistanceStateListener) distanceStateListeners.elementAt(k)).setDistanceState(distanceState);

        }

    }

    /**
     * Set the activation indicator for this measure to indicate whether this measure can be working or not depending on
     * its situation in the list of measurement handlers.
     *
     * @param b                            A boolean indicating whether this distance tool is selected for user 
     *                                     interaction
     */
    public void setActive(boolean b) {

        this.active = b;

        // Distance.setActive also switches the arrow between normal and highlighted appearance.
        distance.setActive(b);

    }

    /**
     * Returns whether this distance handler is active or not.
     *
     * @return                             a boolean indicating whether this distance tool is selected for user 
     *                                     interaction or not
     */
    public boolean isActive() {

        return this.active;
    }

    /**
     * Sets the canvas of this distance handler.
     *
     * @param   canvas                     a Canvas3D this distance tool is associated with
     */
    public void setCanvas3D(Canvas3D canvas) {
        // Only this field changes; the Distance created in the constructor keeps the canvas it was
        // given. The same holds for the locale, scene and view setters below.
        this.canvas = canvas;
    }

    /**
     * Returns the canvas of this distance handler.
     *
     * @return                             the Canvas3D this distance tool is associated with
     */
    public Canvas3D getCanvas3D() {
        return canvas;
    }

    /**
     * Sets the locale of this distance handler.
     *
     * @param   locale                     a Locale this distance tool is associated with
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the locale of this distance handler.
     *
     * @return                             the Locale this distance tool is associated with
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the scene graph of this distance handler.
     *
     * @param   sceneBG                    a BranchGroup this distance tool is associated with
     */
    public void setSceneBG(BranchGroup sceneBG) {
        this.sceneBG = sceneBG;
    }

    /**
     * Returns the scene graph of this distance handler.
     *
     * @return                             the BranchGroup this distance tool is associated with
     */
    public BranchGroup getSceneBG() {
        return sceneBG;
    }

    /**
     * Sets the view transform group of this distance handler.
     *
     * @param   viewTG                     the TransformGroup of the view platform this distance tool is associated 
     *                                     with
     */
    public void setViewTG(TransformGroup viewTG) {
        this.viewTG = viewTG;
    }

    /**
     * Returns the view transform group of this distance handler.
     *
     * @return                             the TransformGroup of the view platform
     */
    public TransformGroup getViewTG() {
        return viewTG;
    }

    /**
     * Removes the distance tool from the scene graph.
     */
    public void removeDistanceToolFromSceneGraph() {

        // The tool stops listening to the canvas here, so this handler cannot measure again
        // afterwards.
        distance.removeFromSceneGraph();

    }

    /**
     * Sets a description text distance.
     *
     * @param   description                a description text of this distance handler
     */
    public void setDescription(String description) {

        this.description = description;

    }

    /**
     * Returns a description name of the distance handler.
     *
     * @return                             a String describing this distance handler
     */
    public String toString() {

        // DistanceToolsManager parses the text after the last space as the tool number, so a
        // description must be a bare integer, e.g. "3" gives the bundle text followed by " 3".
        if (description == null)
            return super.toString();
        else
            return ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Distance") + " "
                    + description;
    }

    /**
     * Sets the visibility of this distance tool.
     *
     * @param   visible                    indicates whether this distance tool is visible in the 3D scene
     */
    public void setVisible(boolean visible) {

        distance.setVisible(visible);
    }

}
