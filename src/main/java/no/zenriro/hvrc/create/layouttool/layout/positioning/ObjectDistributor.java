/*
 * Spaces a list of layout objects evenly along one axis and animates them there.
 * distributeObjectRequested turns the code into an Axis and passes the list to
 * distributeAlongXAxis, which keeps the first and last objects as end points and queues a
 * TransformObjectTransition for each object between them. Every transition reports back through
 * transitionEnded on this instance. Once all have reported, they are detached and the
 * PositioningListener gets positioningFinished(true). If no object needs to move, the transitions
 * are deleted at once and the listener gets positioningFinished(false).
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.positioning.animation.TransformObjectTransition;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ui.DistributeListener;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ui.PositioningListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;


public class ObjectDistributor implements DistributeListener, FrameUpdateListener{

	public static final int DISTRIBUTE_ALONG_X_AXIS = 1;
	public static final int DISTRIBUTE_ALONG_Y_AXIS = 2;
	public static final int DISTRIBUTE_ALONG_Z_AXIS = 3;
	
	/**
	 * Counts transitions that have reported their end. It is compared against the size of
	 * transitions and reset to zero when the batch completes.
	 */
	private int transitionCounter;
	private PositioningListener positioningListener;
	private List<TransformObjectTransition> transitions = new ArrayList<TransformObjectTransition>();
	private static final int TRANSITION_TIME = 150;
	
	public ObjectDistributor() {
		transitionCounter = 0;
	}
	
	/**
	 * Spaces the objects between the first and last object evenly along the given axis.
	 * @param objects objects to distribute
	 * @param axis the axis to distribute along
	 */
	private void distributeAlongXAxis(List<TransformObject> objects, Axis axis) {
		boolean positionOk = true;
		TransformObject firstObj = objects.get(0);
		TransformObject lastObj = objects.get(objects.size()-1);
		
		// Find the end points
		Mat4 fmat4 = new Mat4(firstObj.getTransform().transform.get());
		Vec3 from = fmat4.getTranslation();
		Mat4 tmat4 = new Mat4(lastObj.getTransform().transform.get());
		Vec3 to = tmat4.getTranslation();
		
		// Step length between the end points along the axis
		from.scale(axis.getScale());
		to.scale(axis.getScale());
		// Both end points now hold only their axis component, so distance is their gap on that
		// axis. Example: ends at x=0 and x=9 with four objects give a step of 3, placing objects 1
		// and 2 at x=3 and x=6.
		float step = from.distance(to) / (objects.size()-1);
		
		// With only one non-zero component, sum is the axis coordinate. Slots follow list index,
		// not the objects' current positions.
		if(sum(from) < sum(to)) {
			for(int i = 1; i < objects.size()-1; i++) {
				positionOk &= addTransitionForObject(objects.get(i), axis, i*step, from);
			}
		} else {
			// When the first object lies higher on the axis, the caller's list is reversed in
			// place, so offsets count up from to. With ends at x=9 and x=0, the new index 1 goes
			// to x=3 and index 2 to x=6.
			Collections.reverse(objects);
			for(int i = objects.size()-2; i >= 1; i--) {
				positionOk &= addTransitionForObject(objects.get(i), axis, i*step, to);
			}
		}
			
		// With fewer than three objects no transitions exist, so positionOk stays true and the
		// listener is told false.
		if(!positionOk){
			for(TransformObjectTransition transition : transitions) {
				transition.start();
			}
		} else {
			for(TransformObjectTransition transition : transitions) {
				transition.delete();
			}
			transitions.clear();
			positioningListener.positioningFinished(false);
		}
	}
	
	/**
	 * Targets origin plus offset on the axis and replaces only that coordinate of the translation,
	 * so the other two coordinates and the rotation carry over. The transition is queued but not
	 * started, even when the object is already in place. The return value says whether it is.
	 */
	private boolean addTransitionForObject(
				TransformObject object, Axis axis, float offset, Vec3 origin) {
		
		// Calculate target position
		Mat4 objMat4 = new Mat4(object.getTransform().transform.get());
		Mat4 endMat4 = new Mat4(objMat4).setTranslation_(
				axis.setValue(objMat4.getTranslation(),
						axis.getScale().scale_(offset).add_(origin)));
		
		// Move the object
		TransformObjectTransition transition = 
				new TransformObjectTransition(object, objMat4, endMat4, TRANSITION_TIME);
		transition.setFrameUpdateListener(this);
		transitions.add(transition);
		
		return objMat4.equals(endMat4);
	}

	private float sum(Vec3 vec) {
		return vec.x + vec.y + vec.z;
	}
	
	@Override
	public void viewerPositionUpdated(Mat4 viewPositionUpdated) { /* Nothing to do */ }

	@Override
	public void transitionEnded(Mat4 viewPosition, double zoomLevel) {
		transitionCounter++;
		// Each transition calls back once, when its alpha reaches 1, so equality means every
		// object in the batch has arrived.
		if(transitionCounter == transitions.size()) {
			
			for(TransformObjectTransition transition : transitions) {
				transition.delete();
			}
			transitions.clear();
			transitionCounter = 0;
			
			if(positioningListener != null) {
				positioningListener.positioningFinished(true);
			}
		}
	}

	@Override
	public void distributeObjectRequested(int pcode, List<TransformObject> identifiers) {
		Axis axis = Axis.getAxis(pcode);
		distributeAlongXAxis(identifiers, axis);
	}

	@Override
	public void setPositioningListener(PositioningListener positioningListener) {
		this.positioningListener = positioningListener;
	}
	
	enum Axis{
		X, Y, Z;
		
		static Axis getAxis(int pcode) {
			if(pcode == DISTRIBUTE_ALONG_X_AXIS) {
				return X;
			} else if (pcode == DISTRIBUTE_ALONG_Y_AXIS) {
				return Y;
			} else {
				return Z;
			}
		}
		
		Vec3 getScale() {
			if(this == X) 	    return new Vec3(1,0,0);
			else if(this == Y)  return new Vec3(0,1.0f,0);
			else                return new Vec3(0,0,1);
		}
		
		Vec3 setValue(Vec3 setOnObj, Vec3 setToData) {
			if(this == X) 	    return setOnObj.setX_(setToData.getX());
			else if(this == Y)  return setOnObj.setY_(setToData.getY());
			else                return setOnObj.setZ_(setToData.getZ());
		}
	}
}
