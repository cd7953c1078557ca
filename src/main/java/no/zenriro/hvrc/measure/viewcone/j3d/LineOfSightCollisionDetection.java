package no.zenriro.hvrc.measure.viewcone.j3d;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IllegalSharingException;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.vecmath.Point3d;

/**
 * The <code>LineOfSightCollisionDetection</code> class gives collision detection
 * between a <code>LineOfSight</code> and the specified branch group in the
 * scene.
 * <p>
 * Typical usage:
 * 
 * <pre>
 * LineOfSightCollisionDetection lineOfSightCollisionDetection = new LineOfSightCollisionDetection(
 * 			lineOfSight, _higLightViewPlatformBG, null);
 * 	lineOfSightCollisionDetection
 * 			.setAutoLineOfSightCollisionDetectionEnabled(false);
 * </pre>
 * 
 * @see BranchGroup
 */
public class LineOfSightCollisionDetection {

	/** Line of sight which is attached to the view platform. */
	private LineOfSight lineOfSight;

	/**
	 * Branch group containing the group on which collision detection is
	 * performed.
	 */
	private BranchGroup pickBG;

	/**
	 * Optional groups which are made not pickable during collision detection.
	 */
	private Group[] notPickableGroups;

	// Java3D objects related to collision.
	private PickTool pickTool;
	/**
	 * Reused between calls. It holds the last pick, or null after no hit or a caught exception.
	 */
	private PickResult pickResult;
	private PickIntersection pickIntersection;

	// Java3D objects for collision detection speed up and caching.
	/** Line of sight start point in local coordinates. */
	private Point3d lineOfSightStartPoint;
	/** Line of sight end point in local coordinates. */
	private Point3d lineOfSightEndPoint;
	/** Transform from local to world coordinates. */
	private Transform3D t3D = new Transform3D();

	/** Transformed (world) line-of-sight start point. */
	private Point3d p1 = new Point3d();
	/** Transformed (world) line-of-sight end point. */
	private Point3d p2 = new Point3d();
	/** Transformed (world) line-of-sight collision (intersection) point. */
	private Point3d p3 = new Point3d();

	/** Automatic collision checking behavior node. */
	private AutoCollisionChecking autoCollisionChecking;
	/** Branch group for the automatic collision checking behavior node. */
	private BranchGroup autoCollisionCheckingBG;

	/**
	 * Primary constructor. Specifies the line of sight and branch group on
	 * which collisions occur.
	 * 
	 * @param lineOfSight <code>LineOfSight</code> which is attached to e.g. a
	 *            view platform.
	 * @param pickBG <code>BranchGroup</code> on which collisions occur.
	 * @param notPickableGroups Groups of items on the branch group which should
	 *            not be pickable.
	 */
	public LineOfSightCollisionDetection(LineOfSight lineOfSight,
			BranchGroup pickBG, Group[] notPickableGroups) {
		this.lineOfSight = lineOfSight;
		this.pickBG = pickBG;
		this.notPickableGroups = notPickableGroups;
		init();
	}

	/**
	 * This method can be called by application code for direct, explicit and
	 * immediate check for line of sight collision with objects on the branch
	 * group.
	 */
	public void checkLineOfSightCollisions() {

		// getLocalToVworld() needs a live node, so nothing is checked and the line length stays as
		// it was until the line is in a live scene.
		if (!lineOfSight.isLive())
			return;

		try {
			// On failure t3D keeps its previous transform, which is identity on the first call.
			lineOfSight.getLocalToVworld(t3D);
		} catch (IllegalSharingException ise) {
			System.err
					.println("LineOfSigheCollisionDetection: getLocalToVworld() not permitted for shared graph");
		}

		// Copies are transformed so the cached local end points stay untouched for the next call.
		p1.set(lineOfSightStartPoint);
		p2.set(lineOfSightEndPoint);
		t3D.transform(p1);
		t3D.transform(p2);

		// The pick segment is in world coordinates, matching the scene picked from pickBG.
		pickTool.setShapeSegment(p1, p2);

		// Make the not-pickable groups unpickable during the pick.
		setNotPickableGroupsPickable(false);

		// A NullPointerException from the pick is treated as no hit.
		try {
			pickResult = pickTool.pickClosest();
		} catch (NullPointerException e) {
			System.err
					.println("LineOfSightCollisionDetection: checkLineOfSightCollisions() Caught NPE in Java 3D");
			pickResult = null;
		}

		// Make the not-pickable groups pickable again.
		setNotPickableGroupsPickable(true);

		// With no hit the line keeps its full length.
		float collisionDistance = (float) lineOfSightStartPoint.distance(lineOfSightEndPoint);

		if (pickResult != null) {
			// Distance is measured in world coordinates from the transformed start point.
			pickIntersection = pickResult.getClosestIntersection(p1);
			if (pickIntersection != null) {
				p3 = pickIntersection.getPointCoordinatesVW();
				if (p3 != null) {
					collisionDistance = (float) p1.distance(p3);
				}
			}
		}

		lineOfSight.setCollisionPoint(collisionDistance);
	}

	/**
	 * Enable / disable automatic line of sight collision detection.
	 * Automatically checks for line of sight collision every frame.
	 * 
	 * @param autoDetect true for enabling auto detection, false to disable it.
	 */
	public void setAutoLineOfSightCollisionDetectionEnabled(boolean autoDetect) {

		// The behavior is built only once. Later calls just enable or disable it.
		if (autoCollisionChecking == null && autoDetect == true) {
			autoCollisionChecking = new AutoCollisionChecking();
			// Infinite bounds keep the behavior scheduled wherever the view is.
			autoCollisionChecking.setSchedulingBounds(new BoundingSphere(
					new Point3d(), Double.POSITIVE_INFINITY));
			// Wrapped in its own BranchGroup because only a BranchGroup can be added to a live
			// scene graph.
			autoCollisionCheckingBG = new BranchGroup();
			autoCollisionCheckingBG.addChild(autoCollisionChecking);
			// With a null pickBG the behavior is never attached and so never wakes up.
			if (pickBG != null)
				pickBG.addChild(autoCollisionCheckingBG);

		}
		if (autoCollisionChecking != null) {
			autoCollisionChecking.setEnable(autoDetect);
		}
	}

	/**
	 * Initialize the pick tool and cache the line of sight end points.
	 */
	private void init() {
		// GEOMETRY_INTERSECT_INFO makes the pick result carry intersection points for
		// getPointCoordinatesVW().
		pickTool = new PickTool(pickBG);
		pickTool.setMode(PickTool.GEOMETRY_INTERSECT_INFO);

		// With a null lineOfSight the end points stay null.
		if (lineOfSight != null) {
			// Cache the line end points in local coordinates.
			lineOfSightStartPoint = new Point3d(lineOfSight.getStartPoint());
			// Copied once, so later changes to the line's points are not seen here.
			lineOfSightEndPoint = new Point3d(lineOfSight.getEndPoint());
		}
	}

	/**
	 * Enable / disable all added not-pickable groups on the branch group on
	 * where collision detection take place.
	 * 
	 * @param pickable Set all not pickable groups as pickable depending on the
	 *            given flag.
	 */
	private void setNotPickableGroupsPickable(boolean pickable) {
		if (notPickableGroups == null)
			return;
		// Every entry must be non-null, or the loop throws partway through.
		for (int i = 0; i < notPickableGroups.length; i++) {
			notPickableGroups[i].setPickable(pickable);
		}
	}

	/**
	 * The <code>AutoCollisionChecking</code> class is responsible for
	 * automatically check for line of sight collision once each frame. From
	 * initialization, this behavior wakes up once per frame. See also
	 * <code>checkLineOfSightCollisions()</code>.
	 */
	private class AutoCollisionChecking extends Behavior {

		/** This behavior wakes up once per frame. */
		private WakeupOnElapsedFrames wakeUpCrit = new WakeupOnElapsedFrames(0,
				true);

		/**
		 * Constructor.
		 */
		public AutoCollisionChecking() {
		}

		/**
		 * Initialize this <code>Behavior</code>.
		 */
		public void initialize() {
			// Arms the first wakeup. A frame count of 0 means every frame, and the passive flag
			// means this behavior alone does not keep frames rendering.
			wakeupOn(wakeUpCrit);
		}

		/**
		 * Process stimulus from Java3D.
		 * 
		 * @param enumCrit
		 *            The wakeup criteria which triggered this call.
		 */
		public void processStimulus(Iterator<WakeupCriterion> enumCrit) {
			checkLineOfSightCollisions();
			// A wakeup criterion fires only once, so it is re-armed after each check.
			wakeupOn(wakeUpCrit);
		}
	}
}
