/*
 * Base class for parametric object editors. Its default editing calls only print a debug notice,
 * processEditing returns null, and the enabled flag is just stored and read back; subclasses
 * override the calls they support.
 */
package no.zenriro.hvrc.create.util.parametric;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.util.parametric.editors.geometry.ParametricBaseBox;

import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;

@Deprecated
public abstract class Editor {
	boolean enabled = false; 
	
	public void setEnable(boolean b) {
		enabled = b;
	}
	
	public void startEditing(TransformGroup tg, ParametricBaseBox parentBox, int msg) {
		if(CREATEVersion.DEBUG) 
			System.out.println("Editor: startEditing() not implemented for current PO editor");
	}
	public void stopEditing(){
		if(CREATEVersion.DEBUG) 
			System.out.println("Editor: stopEditing() not implemented for current PO editor");
	}
	public Point3d processEditing(Point3d p) {
		return null;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

}
