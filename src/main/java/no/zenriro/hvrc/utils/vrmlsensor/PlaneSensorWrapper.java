package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.impl.PlaneSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec2f;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec3f;

/**
 * Turns pointer drags into a PlaneSensor translation in the sensor's local xy plane, measured from
 * the point where the button was pressed.
 */
public class PlaneSensorWrapper extends SensorWrapper 
{
	private Mat4 startL2W = null;
	private Mat4 startW2L = null;
	private Vec3 localStart = null;
	private MyPickPlane pickPlane = new MyPickPlane();
	
	
	
	public PlaneSensorWrapper(PlaneSensor planeSensor) {
		super(planeSensor);
	}
	
	
	
	@Override
	public void pressed(Pointer pointer) 
	{
		// cache L2W, W2L and the start point in sensor local space
		startL2W = SGUtils.getWorldTransform(getParentNode());
		// The inverse is fixed at press time, so the whole drag is measured in the sensor frame as
		// it was when pressed, even if the parent moves during the drag.
		startW2L = new Mat4(startL2W).invert_();
		
		// make a pick plane for handling mouse move events
		Mat4 mat = new Mat4(startL2W).setTranslation_(pointer.getIntersectionWorld());
		// The pick plane has the sensor's local orientation and passes through the pressed hit
		// point.
		pickPlane.fromTransform(mat);
		
		// cache the start picking point in local space
		localStart = startW2L.transformAsPoint( new Vec3( pointer.getIntersectionWorld() ) );
		
		setIsActive(true);
		
		// now figure out translation
		dragged(pointer);
	}

	
	@Override
	public void dragged(Pointer pointer) 
	{
		Vec3 ps = pickPlane.pick(pointer.getOrigin(), pointer.getDirection());
		
		// A ray that misses the plane gives null; the last translation is kept.
		if( ps == null ) 
			return;
		
		// get the point in sensor local space
		Vec3 local = startW2L.transformAsPoint( new Vec3(ps) );
		
		// get the local translation (in the plane of the sensor's local xy plane)
		setTranslation(new Vec3(local).sub_(localStart));
		
		// cache the picking point in sensor local space
		setTrackPoint(local);		
	}
	
	
	@Override
	public void released(boolean inside) 
	{
		// The offset is updated before isActive goes false.
		updateOffset();
		setIsActive(false);
	}
	
	
	public void setTranslation(Vec3 translation) 
	{
		// Z is zeroed before the offset is added, so the result's z is always the offset's z. For
		// example, a delta of (2,1,5) with offset (1,0,3) becomes (3,1,3) before clamping.
		translation.z = 0;
		
		// save translation in offset
		SFVec3f offSF = (SFVec3f)sensor.getField("offset");
		translation.add(offSF.getX(), offSF.getY(), offSF.getZ());
		
		SFVec2f maxSF = (SFVec2f)sensor.getField("maxPosition");
		SFVec2f minSF = (SFVec2f)sensor.getField("minPosition");

		// constrain min,max X and Y for non-empty intervals
		if( minSF.getX()<=maxSF.getX() )
		{
			float minX = minSF.getX();
			float maxX = maxSF.getX();
			translation.x = Math.min(maxX, Math.max(minX, translation.x));
		}
		
		if( minSF.getY()<=maxSF.getY() )
		{
			float minY = minSF.getY();
			float maxY = maxSF.getY();
			translation.y = Math.min(maxY, Math.max(minY, translation.y));
		}

		((SFVec3f)sensor.getField("translation")).setValue(translation.toFloats());
	}
	
	
	public void updateOffset() 
	{
		SFBool autoOffsetSF = (SFBool)sensor.getField("autoOffset");
		
		if( autoOffsetSF.getValue() )
		{
			SFVec3f translationSF = (SFVec3f)sensor.getField("translation");
			((SFVec3f)sensor.getField("offset")).setValue(translationSF.getValue());
		}
	}

}
