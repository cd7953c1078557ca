package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFRotation;
import org.jdesktop.j3d.loaders.vrml97.impl.SphereSensor;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Quat4f;

/**
 * Turns pointer drags into a rotation about the sensor's local origin, using a sphere through the
 * first hit point, and writes it to the sensor's rotation field.
 */
public class SphereSensorWrapper extends SensorWrapper {
	private Mat4 		 startL2W				= null;
	private Mat4 		 startW2L				= null;
	private Vec3		 localStart;
	private float		 radius					= 0; 
	private Vec3 		 sphereLocalStart		= new Vec3();
	private MyPickPlane  pickPlane				= new MyPickPlane();
	
	/**
	 * Construct a new SphereSensorWrapper from a SphereSensor.
	 * 
	 * @param sensor The underlying SphereSensor.
	 */
	public SphereSensorWrapper(SphereSensor sensor) {
		super(sensor);
	}
	
	@Override
	public void pressed(Pointer pointer) {
		// The transforms are taken once at press, so every drag step is measured in the frame the
		// parent had when the press began.
		startL2W = SGUtils.getWorldTransform(getParentNode());
		startW2L = new Mat4(startL2W).invert_();
		Vec3 pos = startL2W.getTranslation();
		Vec3 normal = startL2W.getUp();
		Vec3 origin = pointer.getOrigin();
		pickPlane.fromPosAndNormal(pos, normal, origin);

		localStart = startW2L.transformAsPoint(pointer.getIntersectionWorld());
		// The radius is the distance from the local origin to the first hit, so that hit lies on
		// the sphere.
		radius     = localStart.length();                

		sphereLocalStart = intersectSphere(pointer);

		setIsActive(true);
		// The pointer has not moved yet, so the cross product in dragged is zero or nearly zero
		// and usually no rotation is written.
		dragged(pointer);
	}
	
	@Override
	public void dragged(Pointer pointer) {
		Vec3 nextLocal = intersectSphere(pointer);
		// If the ray misses the sphere, the last rotation is kept.
		if (nextLocal == null)
			return;

		Vec3  axis    = (new Vec3()).cross_(localStart, nextLocal);
		float len     = axis.lengthSquared();

		// A zero length means the two vectors are parallel, and normalizing would divide by zero.
		if (len > 0) {
			axis.normalize();
			float angle = getAngle(localStart, nextLocal);
			setRotation(new AxisAngle4f(axis, angle));
		}
	}
	
    // Return the unsigned angle between two vec3; the rotation axis carries the direction.
    private float getAngle(Vec3 vn0, Vec3 vn1) {
        // The copies are needed because normalize changes the vector in place.
        vn0 = new Vec3(vn0); 
        vn1 = new Vec3(vn1); // clone so original vector not modified
        vn0.normalize();
        vn1.normalize();
        return vn0.angle(vn1);
    }


	/** Returns the intersection with the sphere in local coords. */
	private Vec3 intersectSphere(Pointer pointer) {
		return intersectSphere(
				startW2L.transformAsPoint(pointer.getOrigin()),
				startW2L.transformAsVector(pointer.getDirection())
		);
	}
	
	/** Returns the intersection with the sphere in local coords. */
	private Vec3 intersectSphere(Vec3 origin, Vec3 direction) {
		// sphere/ray intersection
		origin     = new Vec3(origin);
		direction  = new Vec3(direction);
		direction.normalize();
		// This solves t^2 + 2bt + c = 0 with direction normalized to unit length in local space. For
		// example, origin (0,0,5), direction (0,0,-1) and radius 1 give b=-5, c=24, d=1 and root
		// 4, so the hit is (0,0,1).
		float b    = origin.dot(direction);
		float c    = origin.dot(origin) - radius*radius; 
		// The origin is outside the sphere and the ray points away from it, so it cannot hit.
		if (c > 0 && b > 0) {
			return null;
		}

		float d    = b*b - c;
		if (d < 0) {
			return null;
		}
		// This takes the smaller root, t = -b - sqrt(d).
		float root  = -(b + (float) Math.sqrt(d));
		Vec3 result = new Vec3(direction.scale_(root)).add_(origin);
		return result;
	}
	


	@Override
	public void released(boolean touched) {
		// The offset is stored before isActive turns false.
		updateOffset();
		setIsActive(false);
	}
	
	public void setRotation(AxisAngle4f angle) {
		SFRotation offsetField = (SFRotation) sensor.getField("offset");
		Quat4f q = new Quat4f();
		q.set(angle);
		Quat4f offsetQ = new Quat4f();
		offsetQ.set(new AxisAngle4f(offsetField.getValue()));
		// The drag turns the already offset sensor, so it is applied after the offset.
		offsetQ.mul(q, offsetQ);

		AxisAngle4f realOut = new AxisAngle4f();
		realOut.set(offsetQ);
		System.out.println("result rotation: " + realOut);
		float[] vals = new float[4];
		// AxisAngle4f stores x, y, z, then angle, which is the order SFRotation takes.
		realOut.get(vals);

		SFRotation rotField = (SFRotation) sensor.getField("rotation");
		rotField.setValue(vals);
	}	
	
	/**
	 * Updates the offset of the underlying VRML sensor to the current value.
	 * This call has no effect unless autoOffset is set to true in the VrmlSensor.
	 */
	public void updateOffset() {
		SFBool booleanField = (SFBool) sensor.getField("autoOffset");
		boolean autoOffset = booleanField.getValue();
		// The offset changes only when autoOffset is set. Otherwise each drag starts again from
		// the old offset.
		if (autoOffset ) {
			SFRotation offsetField = (SFRotation) sensor.getField("offset");
			SFRotation rotField = (SFRotation) sensor.getField("rotation");
			offsetField.setValue(rotField.getValue());
		}
	}

}
