/*
 * Passes pointer events to a VRML TouchSensor's fields. moved takes the pointer's world hit point
 * and normal into the parent node's local frame and writes them, with the texture coordinate, into
 * hitPoint, hitNormal and hitTexCoord. entered and exited toggle isOver. pressed and released
 * drive isActive, and a touched release also stamps touchTime.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFTime;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec2f;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec3f;
import org.jdesktop.j3d.loaders.vrml97.impl.Time;
import org.jdesktop.j3d.loaders.vrml97.impl.TouchSensor;
import org.jogamp.vecmath.Vector2d;

public class TouchSensorWrapper extends SensorWrapper {
	
	private Mat4 L2W = null;
	private Mat4 W2L = null;
	
	public TouchSensorWrapper(TouchSensor sensor) {
		super(sensor);
	}
	
	public void moved(Pointer p) {
		// The transform is fetched again on every move, so the local values follow the parent node
		// if it has moved since the last event.
		L2W = SGUtils.getWorldTransform(getParentNode());
		W2L = new Mat4(L2W).invert_();
		
		Vec3 mworld = p.getIntersectionWorld();
		
		// The hit point is transformed as a point, so translation applies, while the normal below
		// is transformed as a vector and only turns.
		Vec3 mlocal = W2L.transformAsPoint(mworld);
		SFVec3f vfield3 = (SFVec3f) sensor.getField("hitPoint");
		if (mlocal != null && vfield3 != null) {
			vfield3.setValue(mlocal.toFloats());
		}
		
		Vec3 mnormalw = p.getNormalWorld();
		Vec3 mnormal = W2L.transformAsVector(mnormalw);
		vfield3 = (SFVec3f) sensor.getField("hitNormal");
		if (mnormal != null && vfield3 != null) {
			vfield3.setValue(mnormal.toFloats());
		}
		
		SFVec2f vfield2 = (SFVec2f) sensor.getField("hitTexCoord");
		Vector2d v = p.getTexCoord();
		if (v != null && vfield2 != null) {
			vfield2.setValue((float) v.x, (float) v.y);
		}
	}
	
	public void entered() {
		SFBool vfield = (SFBool) sensor.getField("isOver");
		// isOver is written only when it changes, so repeated entered or exited calls leave the
		// field as it is.
		if(!vfield.getValue()) {
			vfield.setValue(true);
		}
	}
	
	public void exited() {
		SFBool vfield = (SFBool) sensor.getField("isOver");
		if(vfield.getValue()) {
			vfield.setValue(false);
		}
	}

	@Override
	public void pressed(Pointer pointer) {
		setIsActive(true);
	}
	
	@Override
	public void dragged(Pointer pointer) {
	}
	
	@Override
	public void released(boolean touched) {
		// touchTime is stamped only when touched is true, but isActive goes false in both cases.
		if(touched) {
			SFTime timeField = (SFTime) sensor.getField("touchTime");
			timeField.setValue(Time.getNow());			
		}
		setIsActive(false);
	}
}
