package no.zenriro.hvrc.measure.j3d;

import java.awt.event.MouseEvent;
import java.io.Serializable;

import no.zenriro.hvrc.parametric.j3d.J3DParametricObject;

/**
 * Abstract superclass defining the functionality of measurement tool Geometry
 * classes.
 */
public abstract class MeasurementToolGeometry implements J3DParametricObject,
		Serializable {

	/**
	 * React to a <code>MouseEvent</code>.
	 * 
	 * @param event
	 */
	public abstract void processMouseEvent(MouseEvent event);

}
