/*
 * Finds how far the line of sight reaches before it hits pickable geometry, and moves the line's
 * colour split there. checkLineOfSightCollisions takes the line's local endpoints into world
 * coordinates and picks along that segment below pickBG. It keeps the nearest hit that is not
 * inside any of notPickableGroups and passes its distance to LineOfSight.setCollisionPoint. The
 * check can be called directly, or after every rendered frame by an internal Behavior that
 * setAutoLineOfSightCollisionDetectionEnabled places under pickBG. destroy stops that Behavior and
 * drops the references, so no check may follow it.
 */
package no.zenriro.hvrc.utils.viewcone;

import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.SGUtils;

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

public class LineOfSightCollisionDetection {

    private LineOfSight lineOfSight;

    private BranchGroup pickBG;

    /**
     * May be null, in which case every hit counts.
     */
    private Group[] notPickableGroups;

    private PickTool pickTool;

    private PickResult[] pickResults;

    private PickIntersection pickIntersection;

    /**
     * The local endpoints are copied once in init, so later changes to the LineOfSight's points
     * are not seen here.
     */
    private Point3d lineOfSightStartPoint;

    private Point3d lineOfSightEndPoint;

    /**
     * Reused on every check. It holds identity until the first successful transform read.
     */
    private Transform3D t3D = new Transform3D();

    private Point3d worldStart = new Point3d();

    private Point3d worldEnd = new Point3d();

    private Point3d intersectionPoint = new Point3d();

    private AutoCollisionChecking autoCollisionChecking;

    private BranchGroup autoCollisionCheckingBG;
    
    /**
     * The pickBG and the notPickableGroups can always be set to 
     * null to avoid possible picking support.
     * 
     * 
     * @param lineOfSight the line of sight to detect collisions on
     * @param pickBG the only group that we support picking for
     * @param notPickableGroups the groups that are not used in picking
     */
    public LineOfSightCollisionDetection(LineOfSight lineOfSight,
                                         BranchGroup pickBG,
                                         Group[] notPickableGroups) {
        this.lineOfSight = lineOfSight;
        this.pickBG = pickBG;
        this.notPickableGroups = notPickableGroups;
        init();
    }

    public void checkLineOfSightCollisions() {
        // Reading the local-to-world transform needs the node to be live and to have the
        // capability LineOfSight sets. Otherwise the check is skipped and the previous split
        // stays.
        if (lineOfSight.isLive() == false
                || lineOfSight.getCapability(LineOfSight.ALLOW_LOCAL_TO_VWORLD_READ)
                        == false) {
            return;
        }

        try {
            lineOfSight.getLocalToVworld(t3D);
        } catch (IllegalSharingException e) {
            // On a shared graph, t3D keeps its previous value and the check goes on with it.
            System.err.println("LineOfSigheCollitionDetection: getLocalToVworld() not permitted for shared graph");
        }

        worldStart.set(lineOfSightStartPoint);
        worldEnd.set(lineOfSightEndPoint);
        t3D.transform(worldStart);
        t3D.transform(worldEnd);
        // Picking works in world coordinates, so the transformed endpoints define the segment.
        pickTool.setShapeSegment(worldStart, worldEnd);

        try {
            // Results come sorted from the segment start outward, so the first usable result is
            // the nearest hit.
            pickResults = pickTool.pickAllSorted();
        } catch (NullPointerException e) {
        	// A failure inside picking is treated as no hit.
        	System.err.println("LineOfSightCollisionDetection: checkLineOfSightCollisions() Caught NPE in Java 3D");
        	pickResults = null;
        }

        // With no usable hit the collision point goes to the line's end, and the red segment
        // has zero length.
        float distance = (float) lineOfSightStartPoint.distance(lineOfSightEndPoint);

        if (pickResults != null) {
	        resultsLoop: for (PickResult result : pickResults) {
	            // GEOMETRY_INTERSECT_INFO mode, set in init, is what makes intersection details
	            // available here.
	            pickIntersection = result.getClosestIntersection(worldStart);
	            if (pickIntersection != null && result.getObject() != null) {
	                boolean pickable = true;
	
	                if (notPickableGroups != null)
	                for (final Group notPickableGroup : notPickableGroups) {
	                    // SGUtils.isDescendant decides whether the hit object lies under an
	                    // excluded group; one match is enough to skip the hit.
	                    if (SGUtils.isDescendant(notPickableGroup, result.getObject())) {
	                        pickable = false;
	                        break;
	                    }
	                }
	
	                if (pickable) {
	                    // World coordinates, in the same space as worldStart.
	                    intersectionPoint = pickIntersection.getPointCoordinatesVW();
	                    if (intersectionPoint != null) {
	                        // Success.
	                        distance = (float) worldStart.distance(intersectionPoint);
	                        break resultsLoop;
	                    }
	                }
	            }
	        }
        }
        // Written even when nothing was hit, so an earlier split returns to the full length.
        lineOfSight.setCollisionPoint(distance);
    }

    public void setAutoLineOfSightCollisionDetectionEnabled(boolean enable) {
        // The Behavior is created only once; later calls just enable or disable it. Without a
        // pickBG it is never attached, so it never becomes live and never runs.
        if (autoCollisionChecking == null && enable) {

            autoCollisionChecking = new AutoCollisionChecking();
            autoCollisionChecking.setSchedulingBounds(
                    new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
            autoCollisionCheckingBG = new BranchGroup();
            // Lets destroy detach this group while it is live.
            autoCollisionCheckingBG.setCapability(
                    BranchGroup.ALLOW_DETACH);
            autoCollisionCheckingBG.addChild(autoCollisionChecking);
            // Java 3D requires a live pickBG to allow child extension for this addChild.
            if (pickBG != null)
            	pickBG.addChild(autoCollisionCheckingBG);
        }
        if (autoCollisionChecking != null) {
            autoCollisionChecking.setEnable(enable);
        }
    }

    public void destroy() {
        if (autoCollisionChecking != null) {
            // The flag is set first, so a wakeup already queued returns without re-arming.
            autoCollisionChecking.destroy();
            autoCollisionChecking.setEnable(false);
            autoCollisionChecking = null;
        }
        if (autoCollisionCheckingBG != null) { 
        	autoCollisionCheckingBG.detach();
        	autoCollisionCheckingBG = null;
        }
        lineOfSight = null;
        pickBG = null;
        notPickableGroups = null;
        pickTool = null;
        pickResults = null;
        pickIntersection = null;
    }

    private void init() {
        pickTool = new PickTool(pickBG);
        // Intersection info mode is needed so results carry the points used by
        // getClosestIntersection and getPointCoordinatesVW.
        pickTool.setMode(PickTool.GEOMETRY_INTERSECT_INFO);

        if (lineOfSight != null) {
            lineOfSightStartPoint = new Point3d(lineOfSight.getStartPoint());
            lineOfSightEndPoint = new Point3d(lineOfSight.getEndPoint());
        }
    }

    private class AutoCollisionChecking extends Behavior {

        private WakeupOnElapsedFrames wakeUpCrit;

        private boolean destroy = false;

        public AutoCollisionChecking() {
            // Zero frames, passive: it wakes after each rendered frame without causing frames to
            // render on its own.
            wakeUpCrit = new WakeupOnElapsedFrames(0, true);
        }

        public void initialize() {
            wakeupOn(wakeUpCrit);
        }

        /**
         * Re-arming after each check keeps the checks running once per frame. Returning early
         * without re-arming leaves the Behavior dormant for good.
         */
        public void processStimulus(Iterator<WakeupCriterion> criteria) {
            if (destroy == true) {
                return;
            }
            checkLineOfSightCollisions();
            wakeupOn(wakeUpCrit);
        }
        
        public void destroy() {
        	destroy = true;
        }
        
    }
}
