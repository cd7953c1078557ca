/*
 * Wraps one AngleMeasurement built from the canvas, locale, scene group and view transform given
 * to the constructor, and forwards state, activity, visibility and scene removal to it. The
 * handler keeps its own copies of state and activity for the getters, and after each state change
 * tells every registered listener the new state. toString yields the localized angle label plus
 * the description, which is what the tool chooser shows and whose number is parsed back when
 * numbering new tools.
 */
package no.zenriro.hvrc.create.util.measure.anglemeasurement.ui;

import java.util.ResourceBundle;
import java.util.Vector;

import no.zenriro.hvrc.create.util.measure.anglemeasurement.AngleMeasurement;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;

public class AngleMeasurementHandler implements AngleMeasurementStateListener {
	Canvas3D canvas;
	Locale locale;
	BranchGroup sceneBG;
	TransformGroup viewTG;
	boolean angleMeasurementState;
	AngleMeasurement angleMeasurement;
	Vector angleMeasurementStateListeners;
	private boolean active;
	String description;
	
	public AngleMeasurementHandler(Canvas3D canvas, Locale locale, BranchGroup sceneBG, TransformGroup viewTG) {
		this.canvas = canvas;
		this.locale = locale;
		this.sceneBG = sceneBG;
		this.viewTG = viewTG;
		
		angleMeasurement = new AngleMeasurement(canvas, locale, sceneBG, viewTG);
		angleMeasurementStateListeners = new Vector();
	}

	public void setAngleMeasurementState(boolean b) {
		this.angleMeasurementState = b;
		angleMeasurement.setAngleMeasurementState(b);
		notifyAngleMeasurementStateListeners();
	}
	
	public boolean getAngleMeasurementState() {
		return angleMeasurementState;
	}

	public void addAngleMeasurementStateListener(AngleMeasurementStateListener l) {
	    angleMeasurementStateListeners.add(l);
	}
	public void removeAngleMeasurementStateListener(AngleMeasurementStateListener l) {
	    int i;
	    // Steps i back after a removal so the element shifted into slot i is checked too; every
	    // entry identical to l is removed.
	    for(i = 0 ; i < angleMeasurementStateListeners.size() ; i++) {
		if((AngleMeasurementStateListener) angleMeasurementStateListeners.elementAt(i) == l) {
		    angleMeasurementStateListeners.removeElementAt(i--);
		}
	    }
	}
	public void notifyAngleMeasurementStateListeners() {
		int i;
		for(i = 0 ; i < angleMeasurementStateListeners.size() ; i++)
		((AngleMeasurementStateListener) angleMeasurementStateListeners.elementAt(i)).setAngleMeasurementState(angleMeasurementState);
	}
	
	public void setActive(boolean b) {
		active = b;
		angleMeasurement.setActive(b);
	}
	public boolean isActive() {
		return active;
	}
	
    /**
     * Only these fields change; the AngleMeasurement built in the constructor is not handed the
     * new canvas, locale or scene group.
     */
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
	public void removeAngleMeasurementToolFromSceneGraph() {
		angleMeasurement.removeFromSceneGraph();
	}
	
	public void setDescription(String s) {
	    description = s;
	}
	/**
	 * With a description of "2" this gives the bundle's "Angle" text, a space and "2"; without a
	 * description it falls back to the default identity string.
	 */
	public String toString() {
	    if (description == null) {
		return super.toString();
	    } else {
		return ResourceBundle.getBundle("no/zenriro/hvrc/create/util/measure/measure").getString("Angle")+" "+description;
	    }
	}

	public void setVisible(boolean b) {
		angleMeasurement.setVisible(b);
	}

}
