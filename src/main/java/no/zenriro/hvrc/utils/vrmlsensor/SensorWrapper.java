package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.impl.DragSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.Node;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec3f;
import org.jdesktop.j3d.loaders.vrml97.impl.TouchSensor;

/**
 * Wraps a VRML sensor node with the Java 3D node it is parented to. Picks are matched against that
 * parent.
 */
public abstract class SensorWrapper 
{
	protected Node sensor;
	private org.jogamp.java3d.Node parent;
	
	
	
	public SensorWrapper(DragSensor sensor) 
	{
		this.sensor = sensor;
		// The parent is captured once. Later reparenting is not seen.
		this.parent = sensor.getParent();
	}



	public SensorWrapper(TouchSensor sensor) 
	{
		this.sensor = sensor;
		this.parent = sensor.getParent();
	}
	
	
	
	/**
	 * User has pressed the button.
	 * Called by SensorBrowser when the user presses the button over this sensor.
	 * 
	 * @param pointer  The pointer holding the picked place
	 */	
	public abstract void pressed(Pointer pointer);
	
	
	
	/**
	 * Called when pointer is dragged.
	 * Called by SensorBrowser when the user drags the mouse with the button down.
	 * 
	 * @param pointer
	 */
	public abstract void dragged(Pointer pointer);
	
	
	
	/**
	 * User has released the button.
	 * Called by SensorBrowser when the user releases the button.
	 * 
	 * @param inside True when button released while pointer still over sensor
	 */
	public abstract void released(boolean inside);
	
	
	
	/**
	 * Get the Group that this nodes is directly parented to.
	 *  
	 * @return Node
	 * @see Node
	 */
	public org.jogamp.java3d.Node getParentNode()
	{
		return parent;
	}
	
	

	public boolean isEnabled() 
	{
		return ((SFBool)sensor.getField("enabled")).getValue();
	}
	
	
	
	public void setIsActive(boolean value)
	{
		SFBool isActiveSF = (SFBool)sensor.getField("isActive");
		
		// Written only on a real change, so repeated calls with the same value leave the field
		// alone.
		if( isActiveSF.getValue() != value )
			isActiveSF.setValue(value);	
	}
	
	
	
	public void setTrackPoint(Vec3 trackPoint) 
	{
		SFVec3f trackPointSF = (SFVec3f)sensor.getField("trackPoint");
		
		// Skipped when the sensor has no trackPoint field or no point is given.
		if( trackPointSF!=null && trackPoint!=null )
			trackPointSF.setValue(trackPoint.toFloats());
	}
	
}
