/*
 * Parametric tool that measures the perpendicular distance from a point along a direction, and can
 * move a picked transform group so that this distance takes a new value. update converts the
 * stored point and direction to world coordinates, runs a PerpendicularMeasure, places the measure
 * halfway along the hit and records the distance as the length. setLength shifts the picked group
 * by the difference, either directly or through a listener, and then calls update again. A
 * RedrawBehavior reruns update every 500 ms, and after eight misses in a row the tool either stops
 * redrawing or starts a one-shot fade.
 */
package no.zenriro.hvrc.create.util.parametric.tools;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;

import no.zenriro.hvrc.create.layouttool.layout.userdata.ShapeUserData;
import no.zenriro.hvrc.create.layouttool.layout.userdata.UserData;
import no.zenriro.hvrc.create.util.measure.rightangledistance.PerpendicularMeasure;
import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Alpha;
import org.jogamp.java3d.BadTransformException;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TransparencyInterpolator;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedTime;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

@SuppressFBWarnings(value ="SE_BAD_FIELD" , justification = "Unused code from CREATE 3 that may be refactored in future so not removed.")
public class PerpendicularPositioner extends ParametricObject {	
	
	/**
	 * Created lazily by getObject and returned as the tool's scene object.
	 */
	private BranchGroup rootBG;
	private float length = 0.0f;
	private PerpendicularMeasure perpendicularMeasure;
	private BranchGroup sceneBG;

	private Point3d position;
	private Vector3d direction;
	private TransformGroup pickedTG;
	/**
	 * Cleared once the miss handling has run, so that handling happens only once per instance.
	 */
	private boolean delete = true;
	/**
	 * Counts updates that found no hit; it is reset only when a hit lands on a node carrying user
	 * data.
	 */
	private int deleteCounter;
	RedrawBehavior redrawBehavior;
	boolean moved = false;
	private TransformGroup transformGroup;
	private PerpendicularPositionerListener perpendicularPositionerListener;

	/**
	 * Holds the redraw behavior once update has attached it under this object.
	 */
	BranchGroup redrawBG = new BranchGroup();

	public BranchGroup getRedrawBG() {
		return redrawBG;
	}

	public PerpendicularPositioner() {
		this.setCategory("Tools");
		this.setModelName("Position");
		this.setUpdateMode(UPDATE_AUTOMATIC);
		this.setCapability(Group.ALLOW_CHILDREN_EXTEND);

		perpendicularMeasure = new PerpendicularMeasure();
	}

	@Override
	public void update() {
		// Remeasures with the last stored position and direction. While update(Point3d, Vector3d)
		// has not yet stored them, both are null and nothing happens.
		update(position, direction);
	}

	@SuppressFBWarnings(value ="DLS_DEAD_LOCAL_STORE" , justification = "Unused code from CREATE 3 that may be refactored in future so not removed.")
	public void update(Point3d targetPoint, Vector3d targetDirection) {

		// Besides null input, update also returns early until the measure has a root branch group.
		if (targetPoint == null || targetDirection == null || perpendicularMeasure == null || perpendicularMeasure.getRootBG() == null)
			return;

		// Copies are stored so that later changes to the caller's objects do not affect the
		// repeated redraw updates.
		this.position = new Point3d(targetPoint);
		this.direction = new Vector3d(targetDirection);

		// While the measure's root is not live, the Y-rotation group is moved under it and the
		// redraw behavior is attached and enabled. This needs redrawBehavior to have been created
		// by getObject.
		if (!perpendicularMeasure.getRootBG().isLive()) {
			getYRotationTG().moveTo(perpendicularMeasure.getRootBG());
			redrawBG.addChild(redrawBehavior);
			this.addChild(redrawBG);
			redrawBehavior.setEnable(true);
		}

		// reset the transformgroups
		getYRotationTG().setTransform(new Transform3D());
		// Both groups are reset to identity, clearing any earlier placement before the world
		// transform is read.
		getControllerTG().setTransform(new Transform3D());

		// Get the local to virtual world matrix for the y rotation transformgroup.
		Transform3D yRotTrans = new Transform3D();
		// Position and direction are given in the Y-rotation group's local frame and are converted
		// with this matrix.
		getYRotationTG().getLocalToVworld(yRotTrans);

		// Transform the position and direction vectors into virtual world coordinates.
		Vector3f worldDirection = new Vector3f(direction);
		yRotTrans.transform(worldDirection);
		Point3d worldPosition = new Point3d(position);
		yRotTrans.transform(worldPosition);

		// Measure in world coordinates
		boolean found = perpendicularMeasure.measureVW(worldPosition, new Vector3f(worldDirection));

		if (found) {
			
			// Initialise up direction vector, and compute the axis of rotation
			// from the direction of the measurement.
			Vector3d up = new Vector3d(0.0, 1.0, 0.0);
			Vector3d axis = new Vector3d();
			// The axis is perpendicular to both the direction and +Y, and the angle is the angle
			// between them. For a direction parallel or opposite to +Y the cross product is zero,
			// normalising it gives NaN, and the axis falls back to +Y.
			axis.cross(direction, up);
			axis.normalize();
			double angle = up.angle(direction);
			
			// If the cross product is degenerate, fall back to the up axis.
			if (Double.isNaN(axis.x)) {
				axis.set(0.0, 1.0, 0.0);
			} else {
				angle = up.angle(direction);
			}

			Transform3D t3d = new Transform3D();
			AxisAngle4d axisAngle = new AxisAngle4d(axis, angle);
			// Place the measure halfway along the measured distance.
			Point3d localPosition = new Point3d(position);
			// localPosition = position + direction * distance / 2. For example, position (0,0,0),
			// direction (1,0,0) and distance 3 give (1.5,0,0). The direction is not normalised
			// here, so its length scales the offset.
			localPosition.scaleAdd(perpendicularMeasure.getDistance() / 2.0, new Vector3d(direction), position);
			t3d.set(axisAngle);
			t3d.setTranslation(new Vector3d(localPosition));
			
			// Don't move if the transform is invalid.
			try {
				// setTransform throws BadTransformException for a non-affine matrix; the update is
				// then abandoned with the length and miss counter unchanged.
				perpendicularMeasure.getObjectTG().setTransform(t3d);
			} catch (BadTransformException e) {
				return;
			}
			
			// Get node and set length of measure.
				
			Node node = perpendicularMeasure.getPickInfo().getNode();
			if (node == null) {
				return;
			}
						
			// Only continue for picked nodes that carry user data.
			UserData ud = null;
			Object userData = node.getUserData();
			// A ShapeUserData points to its object's transform group, whose own user data is used
			// instead. Any other kind of user data ends the update before the length or counter is
			// touched.
			if (userData instanceof ShapeUserData) {
				ShapeUserData shapeUserData = (ShapeUserData)userData;
				ud = (UserData) shapeUserData.getObjectTransformGroup().getUserData();
			} else if (userData instanceof UserData) {
				ud = (UserData) userData;
			} else {				
				return;
			} 

			// Only a hit on a node with user data updates the length and clears the miss count.
			length = (float) perpendicularMeasure.getDistance();
			deleteCounter = 0;
		} else {
		
			deleteCounter++;
			// After eight misses in a row, a measure that is not live simply stops redrawing. A
			// live one gets a 1.5 s transparency interpolator, and when that finishes it disables
			// the redraw behavior.
			if (delete && deleteCounter >= 8) {

				// If the measure branchgroup is not live, then switch off and remove the
				// redrawbehavior
				if (!perpendicularMeasure.getRootBG().isLive()) {
					redrawBehavior.setEnable(false);
					redrawBehavior = null;
				} else {
					// One loop lasting 1500 ms, starting now.
					Alpha whiteAlpha = new Alpha(1, 1500);
					whiteAlpha.setStartTime(System.currentTimeMillis());
								
					TransparencyInterpolator blinker =
						new BlinkBehavior(whiteAlpha, perpendicularMeasure.getAppearance().getTransparencyAttributes());
					blinker.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
					BranchGroup b = new BranchGroup();
					b.addChild(blinker);
					this.addChild(b);

				}
				delete = false;
			}			
		}
	}

	public void setSceneBG(BranchGroup sceneBG) {
		this.sceneBG = sceneBG;
		perpendicularMeasure.setSceneBG(sceneBG);
	}

	public void setSelected(boolean b) {
		perpendicularMeasure.setActive(b);
	}

	/**
	 * Moves the picked group along the world-space direction by a vector whose length is set to
	 * oldLength - newLength; for example, going from a measured 3.0 to 2.0 gives 1.0. Nothing
	 * happens until setTransformGroup has supplied a group.
	 */
	public void setLength(float newlength) {

		if (pickedTG == null)
			return;

		float oldLength = getLength();
		length = newlength;
		float difference = oldLength - length;
		Transform3D trans = new Transform3D();
		pickedTG.getTransform(trans);
		Transform3D yRotTrans = new Transform3D();

		getYRotationTG().getLocalToVworld(yRotTrans);
		Vector3d worldDirection = new Vector3d(direction);
		yRotTrans.transform(worldDirection);
		Vec3 vec = new Vec3(worldDirection).setLength(difference);

		// A registered listener takes over the move. Otherwise the translation is premultiplied
		// onto the group's world transform, so it is applied in world space.
		if (perpendicularPositionerListener != null) {
			perpendicularPositionerListener.update(this, vec);
		} else {
			SGUtils.setWorldTransform
				(pickedTG,
				 Mat4.fromTranslation(vec).mul_
				 		(SGUtils.getWorldTransform(pickedTG)));
		}

		// Remeasures so that length reflects the new placement.
		update();
	}

	public void setPerpendicularPositionerListener(PerpendicularPositionerListener p) {
		perpendicularPositionerListener = p;
	}

	public float getLength() {
		return length;
	}

	/**
	 * The first call only builds rootBG, a new measure and a disabled redraw behavior; update
	 * needs the behavior created here.
	 */
	@Override
	public Object getObject() {
		// Lazily create the scene graph objects.
		if (rootBG == null) {
			rootBG = new BranchGroup();
			rootBG.setCapability(BranchGroup.ALLOW_DETACH);
			perpendicularMeasure = new PerpendicularMeasure();
			redrawBehavior = new RedrawBehavior();
			redrawBehavior.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
			redrawBehavior.setEnable(false);
		}
		return rootBG;
	}

	@Override
	public Class getEditor() {
		return Object.class;
	}

	@Override
	public Class getCreator() {
		return Object.class;
	}

	@Override
	public Color3f getColour() {
		return new Color3f();
	}

	@Override
	public void setColour(Color3f col) {
	}

	@Override
	public boolean isWidthResizable() {
		return false;
	}

	@Override
	public boolean isHeightResizable() {
		return false;
	}

	@Override
	public boolean isDepthResizable() {
		return false;
	}

	public void setTransformGroup(TransformGroup trans) {
		pickedTG = trans;
	}

	public TransformGroup getModifiedTG() {
		return pickedTG;
	}

	/**
	 * While enabled, calls update every 500 ms of elapsed time and re-arms its wakeup each time.
	 */
	class RedrawBehavior extends Behavior {

		private WakeupOnElapsedTime FPSwakeup = new WakeupOnElapsedTime(500L);

		public void initialize() {
			wakeupOn(FPSwakeup);
		}

		public void processStimulus(Iterator<WakeupCriterion> criteria) {
			update();
			wakeupOn(FPSwakeup);
		}
	}

	/**
	 * Drives the measure's transparency. Once its alpha has finished, it disables both itself and
	 * the redraw behavior.
	 */
	class BlinkBehavior extends TransparencyInterpolator {

		BlinkBehavior(Alpha alpha, TransparencyAttributes ta) {
			super(alpha, ta);
		}

		@Override
		public void processStimulus(Iterator<WakeupCriterion> criteria) {

			if (getAlpha().finished()) {
				redrawBehavior.setEnable(false);
				setEnable(false);
			}

			super.processStimulus(criteria);

		}
	}
}
