/*
 * Turns the object each frame to face the viewer's eye, optionally only about the vertical axis,
 * then adds a fixed Euler rotation offset. All maths is in world coordinates: the eye comes from
 * the Canvas3D image plate, and a look-at matrix from the object's world position is inverted into
 * an orientation. With uniform scale only the local Euler angles are replaced, taken relative to
 * the parent's world transform, so position and scale are kept. Otherwise the full world transform
 * is set.
 */
package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;

@I18N
public class Billboard extends SimulationComponent  {
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);
	public final Property<Boolean> rotateAboutAxis = addObjectProperty("RotateAboutAxis", true);
	public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3());
	
	@EventMethod(runInEditor = true, priority = 1000)
	public void update(float dt) {
		
		SceneGraphSystem sceneGraphSystem = getSystem(SceneGraphSystem.class);
		
		if (enabled.get()  && sceneGraphSystem != null) {
			
			// all in world coords
			
			Vec3 viewPosition = Billboard.getViewPositionWorld(sceneGraphSystem.getViewer().getCanvas3D());
		
			Transform transform = getTransform();
			
			Vec3 position = transform.getWorldTransform().getTranslation();
			
			if (rotateAboutAxis.get()) {
				// Giving the eye the object's height keeps the look direction horizontal, so the
				// object only yaws about Y.
				viewPosition.y = position.y;
			}
			
			Mat4 lookAtMatrix = new Mat4().lookAt(position, viewPosition, new Vec3(0, 1, 0)).invert_();
			
			lookAtMatrix.rotateEulerDeg(rotation.get());
			
			Tuple3f scale = transform.scale.get();
			
			if (scale.x == scale.y && scale.x == scale.z) {
				// uniform scale
				
				transform.localEuler.set(transform.getParentWorldTransform().invert_().mul_(lookAtMatrix).getEulerDeg());
				
			} else {
				// non-uniform scale
				transform.setWorldTransform(lookAtMatrix);
			}
		}
	}
	
	/**
	 * @return the view position in VWORLD coords
	 */
	public static Vec3 getViewPositionWorld(Canvas3D cnv3d) {
		// Center eye starts in image plate coordinates and is mapped into the virtual world with
		// the canvas's image-plate-to-vworld matrix.
		Point3d viewPosition = new Point3d();
		cnv3d.getCenterEyeInImagePlate(viewPosition);

		// move to vworld
		Mat4 matImageToVWorld = new Mat4();
		cnv3d.getImagePlateToVworld(matImageToVWorld);
		matImageToVWorld.transform(viewPosition);
		
		return new Vec3(viewPosition);
	}
}
