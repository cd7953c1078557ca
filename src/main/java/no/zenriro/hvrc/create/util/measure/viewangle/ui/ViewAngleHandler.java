/*
 * Wraps one ViewAngle, built in the constructor from the canvas, locale and two branch groups, and
 * forwards state, transparency, activity, visibility and angle calls to it. The view-angle state
 * and the active flag are also kept in the handler's own fields, and the getters return those
 * fields instead of asking the ViewAngle. Changing the state through setViewAngleState stores it,
 * passes it to the ViewAngle, then pushes it to every registered state listener in order of
 * registration.
 */
package no.zenriro.hvrc.create.util.measure.viewangle.ui;

import java.util.ResourceBundle;
import java.util.Vector;

import no.zenriro.hvrc.create.util.measure.viewangle.ViewAngle;
import no.zenriro.hvrc.create.util.measure.viewangle.ViewAngleActivateListener;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;

/**
 * A handler class for a ViewAngleTool.
 */
public class ViewAngleHandler implements ViewAngleStateListener {
    Canvas3D canvas;
    Locale locale;
    BranchGroup pickableBG;
    BranchGroup shapeBG;
    boolean viewAngleState;
    ViewAngle viewAngle = null;
    Vector viewAngleStateListeners;
    private boolean active;
    String description;
    
    public ViewAngleHandler(Canvas3D aCanvas, Locale aLocale, BranchGroup aShapeBG, BranchGroup aPickableBG) {
        canvas = aCanvas;
        locale = aLocale;
        pickableBG = aPickableBG;
        shapeBG = aShapeBG;
        // The ViewAngle is made once here; setCanvas3D, setLocale and setSceneBG later change only
        // this handler's fields and pass nothing on to it.
        viewAngle = new ViewAngle(canvas, locale, shapeBG, pickableBG);
        viewAngleStateListeners = new Vector();
    }
    
    public void setViewAngleState(boolean aState) {
        viewAngleState = aState;
        viewAngle.setViewAngleState(viewAngleState);
        // Listeners are notified after the ViewAngle has been updated, so each one is handed the
        // value already stored in viewAngleState.
        notifyViewAngleStateListeners();
    }
    
    public void setTransparency(boolean aState) {
        viewAngle.setTransparency(aState);
    }
    
    /**
     * Transparency is not stored in the handler; the answer always comes from the ViewAngle.
     */
    public boolean isTransparent() {
        return viewAngle.isTransparent();
    }
    
    public boolean getViewAngleState() {
        return viewAngleState;
    }
    
    public ViewAngle getViewAngle() {
        return viewAngle;
    }
    
    public void addViewAngleStateListener(ViewAngleStateListener aListener) {
        viewAngleStateListeners.add(aListener);
    }
    
    public void addViewAngleListener(ViewAngleActivateListener aListener) {
        viewAngle.addViewAngleListener(aListener);
    }
    
    public void removeViewAngleStateListener(ViewAngleStateListener aListener) {
        // Walks backwards so that removing an element does not shift an unvisited one into the
        // current index. Every entry identical to aListener by reference is removed, so a listener
        // added twice disappears in one call.
        for (int i = viewAngleStateListeners.size() - 1; i >= 0; i--) {
            if ((ViewAngleStateListener)viewAngleStateListeners.elementAt(i) == aListener) {
                viewAngleStateListeners.removeElementAt(i);
            }
        }
    }
    
    public void removeViewAngleListener(ViewAngleActivateListener aListener) {
        viewAngle.removeViewAngleListener(aListener);
    }
    /**
     * Calls setViewAngleState on each listener in index order with the current stored state; an
     * empty list does nothing.
     */
    public void notifyViewAngleStateListeners() {
        // loop through all the listeners that
        // needs to be notified of state change
        for (int i = 0; i < viewAngleStateListeners.size(); i++) {
            // pass on the current viewAngle state
            ((ViewAngleStateListener)viewAngleStateListeners.elementAt(i)).setViewAngleState(viewAngleState);
        }
    }
    public void setActive(boolean aState) {
        active = aState;
        viewAngle.setActive(active);
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setCanvas3D(Canvas3D aCanvas) {
        canvas = aCanvas;
    }
    
    public Canvas3D getCanvas3D() {
        return canvas;
    }
    
    public void setLocale(Locale aLocale) {
        locale = aLocale;
    }
    
    public Locale getLocale() {
        return locale;
    }
    
    public void setSceneBG(BranchGroup aWrapper) {
        pickableBG = aWrapper;
    }
    
    public BranchGroup getSceneBG() {
        return pickableBG;
    }
    
    public BranchGroup getShapeBG() {
        return shapeBG;
    }
    
    public void removeViewAngleToolFromSceneGraph() {
        viewAngle.removeFromSceneGraph();
    }
    
    /**
     *  Sets a description for this view angle tool.
     *
     * @param aDescription  The new description value
     */
    public void setDescription(String aDescription) {
        description = aDescription;
    }
    
    /**
     *  toString.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        // With no description, the default Object text is returned. Otherwise the localized
        // View_Angle label and the description are joined by one space, so description 3 gives the
        // label, a space, then 3.
        String aString = null;
        if (description == null)
            return super.toString();
        else
            aString = ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("View_Angle") + " " + description;
        
        return aString;
    }
    
    /**
     *  Sets the visibility of the view angle tool.
     *
     * @param aState  True to make it visible, false otherwise.
     */
    public void setVisible(boolean aState) {
        viewAngle.setVisible(aState);
    }

    /**
     * Set the angle of the view.
     * @param anAngle the new angle value
     */
    public void setAngle(double anAngle) {
      viewAngle.setAngle(anAngle);
    }

    /**
     * Get the angle of the view.
     * @return the angle value
     */
    public double getAngle() {
      return viewAngle.getAngle();
    }
}
