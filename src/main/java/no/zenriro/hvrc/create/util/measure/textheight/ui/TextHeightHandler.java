/*
 * Wraps a TextHeight tool built over a Java 3D canvas, locale, scene branch and view transform,
 * and keeps its on/off state and active flag in step with that tool. setTextHeightState stores the
 * flag, pushes it to the tool and then passes it to each registered TextHeightStateListener in the
 * order they were added. Because the handler itself implements that listener interface, it can be
 * registered on other state sources. Minutes-of-arc and visibility calls pass straight through to
 * the tool.
 */
package no.zenriro.hvrc.create.util.measure.textheight.ui;

import java.util.ResourceBundle;
import java.util.Vector;

import no.zenriro.hvrc.create.util.measure.textheight.TextHeight;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;

/**
 * The TextHeightHandler class is responsible for managing state changes for a
 * TextHeight measurement tool.
 * <ul>
 * <li>The TextHeight state is represented as an on and off state.</li>
 * <li>Every state change will result in the tool being updated and the
 * listeners being notified</li>
 * </ul>
 */
public class TextHeightHandler implements TextHeightStateListener {

    private Canvas3D canvas;
    private Locale locale;
    private BranchGroup sceneBG;
    private TransformGroup viewTG;
    private boolean textHeightState;
    private TextHeight textHeight;
    private Vector textHeightStateListeners;
    private boolean active;
    private String description;

    public TextHeightHandler(Canvas3D canvas,
                             Locale locale,
                             BranchGroup sceneBG,
                             TransformGroup viewTG) {
        this.canvas = canvas;
        this.locale = locale;
        this.sceneBG = sceneBG;
        this.viewTG = viewTG;

        // The tool is built once from the constructor arguments; the setters for canvas, locale,
        // scene and view below only replace the handler's own fields and do not rebuild it.
        textHeight = new TextHeight(this.canvas, this.locale,
            this.sceneBG, this.viewTG);
        textHeightStateListeners = new Vector();
    }

    public void setTextHeightState(boolean enable) {
        textHeightState = enable;
        textHeight.setTextHeightState(textHeightState);
        // Listeners are told only after the tool has the new state, and each receives the stored
        // flag rather than the argument.
        notifyTextHeightStateListeners();
    }

    public boolean getTextHeightState() {
        return textHeightState;
    }

    public void addTextHeightStateListener(TextHeightStateListener listener) {
        textHeightStateListeners.add(listener);
    }

    public void removeTextHeightStateListener(
        TextHeightStateListener listener) {
        // Removes every entry identical to the listener, not just the first; the i-- makes the
        // loop recheck the slot the next entry shifted into. With [a, a, b] and a, both a entries
        // go and [b] remains.
        for (int i = 0; i < textHeightStateListeners.size(); i++) {
            if ((TextHeightStateListener)
                    textHeightStateListeners.elementAt(i) == listener) {
                textHeightStateListeners.removeElementAt(i);
                i--;
            }
        }
    }

    public void notifyTextHeightStateListeners() {
        for (int i = 0; i < textHeightStateListeners.size(); i++) {
            ((TextHeightStateListener)
                textHeightStateListeners.elementAt(i)).setTextHeightState(
                    textHeightState);
        }
    }

    /**
     * The active flag is kept apart from the on/off state and is never sent to the listeners.
     */
    public void setActive(boolean active) {
        this.active = active;
        textHeight.setActive(this.active);
    }

    public boolean isActive() {
        return active;
    }

    public void setCanvas3D(Canvas3D canvas) {
        this.canvas = canvas;
    }

    public Canvas3D getCanvas3D() {
        return canvas;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setSceneBG(BranchGroup sceneBG) {
        this.sceneBG = sceneBG;
    }

    public BranchGroup getSceneBG() {
        return sceneBG;
    }

    public void setViewTG(TransformGroup viewTG) {
        this.viewTG = viewTG;
    }

    public TransformGroup getViewTG() {
        return viewTG;
    }

    public void removeTextHeightToolFromSceneGraph() {
        textHeight.removeFromSceneGraph();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Without a description the default Object text is returned; otherwise the bundle's Font_Tool
     * string is fetched on each call and joined to the description by a single space.
     */
    public String toString() {
        if (description == null) {
            return super.toString();
        }

        return ResourceBundle.getBundle(
            "no/zenriro/hvrc/create/util/measure/measure")
            .getString("Font_Tool") + " " + description;
    }

    public void setVisible(boolean visible) {
        textHeight.setVisible(visible);
    }

    public void setTextHeightMinutesOfArc(double minutesOfArc) {
        textHeight.setTextHeightMinutesOfArc(minutesOfArc);
    }

    public double getTextHeightMinutesOfArc() {
        return textHeight.getTextHeightMinutesOfArc();
    }
}
