package no.zenriro.hvrc.create.layouttool.layout.positioning;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.positioning.animation.TransformObjectTransition;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ui.AlignmentListener;
import no.zenriro.hvrc.create.layouttool.layout.positioning.ui.PositioningListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;


/**
 * Aligns a group of objects on one axis to the member lying furthest toward the min or max end,
 * animating each move. positioningListener hears false when nothing had to move, and true once
 * every started transition has ended.
 */
public class ObjectAligner implements AlignmentListener, FrameUpdateListener {
// Static final fields
	public static final int MIN_X_AXIS_ALIGN = 10;
	public static final int MAX_X_AXIS_ALIGN = 11;
	public static final int MIN_Y_AXIS_ALIGN = 12;
	public static final int MAX_Y_AXIS_ALIGN = 13;
	public static final int MIN_Z_AXIS_ALIGN = 14;
	public static final int MAX_Z_AXIS_ALIGN = 15;
	
// Private fields
	private int transitionCounter;
	private PositioningListener positioningListener;
	private List<TransformObjectTransition> transitions = new ArrayList<TransformObjectTransition>();
	
	private static final int TRANSITION_TIME = 150;
		
	public ObjectAligner() {
		transitionCounter = 0;
	}
	
	@Override
	public void setPositioningListener(PositioningListener positioningListener) {
		this.positioningListener = positioningListener;
	}
	
	/**
	 * @param int (pcode) constant that indicates whether / how align groups.
	 * @param List (transformObject) that are to be aligned.
	 */
	@Override
	public void alignObjectsToAxis(int pcode, List<TransformObject> alignObjects) {
		// Any pcode that is not one of the X or Y constants selects Z, and isMax is true only for
		// the three MAX_* codes.
		Axis alignAxis = Axis.getAxis(pcode);
		TransformObject baseObject = 
				findObjectToAlignAgainst(
					alignObjects, alignAxis, Axis.isMax(pcode));

		alignObjectsOnAxis(alignObjects, baseObject, alignAxis);
	}
	
	/**
	 * Finds the object lying furthest along the given axis.
	 * @param alignObjects objects to search. Should not be empty.
	 * @param alignAxis the axis to compare positions along
	 * @param isMax true to find the object with the largest position, false for the smallest
	 */
	private TransformObject findObjectToAlignAgainst(
			List<TransformObject> alignObjects, Axis alignAxis, boolean isMax) {
		
		TransformObject conatinerToAlignAgainst = null;
		
		// The starting value is the opposite extreme on the chosen axis, e.g. (0, -MAX_VALUE, 0)
		// for max on Y, so any real position beats it.
		Vec3 extremeVector = alignAxis.getScale().scale_(isMax ? -Float.MAX_VALUE : Float.MAX_VALUE);
		
		Vec3 currentVector = new Vec3();

		for(TransformObject container : alignObjects) {
			container.getTransform().transform.get().get(currentVector);
			currentVector.scale(alignAxis.getScale());

			// Objects are ranked by their translation on the axis alone. Strict comparisons mean
			// the first object in list order wins a tie. With an empty list null is returned, so
			// callers must pass at least one object.
			if(isMax && sum(currentVector) > sum(extremeVector) || !isMax && sum(currentVector) < sum(extremeVector)){
				conatinerToAlignAgainst = container;
				// The values are copied, so currentVector can be refilled on the next pass without
				// changing the best score.
				extremeVector.set(currentVector);
			}
		}
		
		return conatinerToAlignAgainst;
	}
	
	private float sum(Vec3 vector) {
		return vector.x + vector.y + vector.z;
	}
	
	private void alignObjectsOnAxis(
			List<TransformObject> alignObjects, TransformObject baseObject, Axis axis) {
		
		TransformObjectTransition objectTransition;
		Mat4 startMat4;
		Mat4 endMat4;
		boolean positionOk = true;

		// Only the base object's coordinate on the axis survives, e.g. base at (4,2,7) aligned on
		// Y gives (0,2,0).
		Vec3 translation = 
				new Mat4(baseObject.getTransform().transform.get()).
					getTranslation().scale(axis.getScale());
		
		for(TransformObject o : alignObjects) {
			// Do not align the base object
			if(o == baseObject) continue;
			
			startMat4 = new Mat4(o.getTransform().transform.get());
			// Only the axis component is replaced, e.g. (1,5,3) becomes (1,2,3); rotation and
			// scale stay as in startMat4.
			endMat4 = new Mat4(startMat4).setTranslation_(
				axis.setValue(startMat4.getTranslation(), translation));
			
			// Track whether every object is already in its aligned position
			positionOk &= startMat4.equals(endMat4);

			// A transition is built even for objects already in place, so transitionEnded waits
			// for every non-base object.
			objectTransition = new TransformObjectTransition(o, startMat4, endMat4, TRANSITION_TIME);
			objectTransition.setFrameUpdateListener(this);
			transitions.add(objectTransition);
		}
		
		// Nothing is animated unless at least one object moves. Here positioningListener must
		// already be set, because this path does not check for null.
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
	
/* -------------------- *\
 * Interface methods    * 
\* -------------------- */
	
	@Override
	public void transitionEnded(Mat4 viewPosition, double zoomLevel) {
		// Each started transition reports exactly once. Cleanup and the counter reset happen only
		// after the last of transitions.size() reports.
		transitionCounter++;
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
	public void viewerPositionUpdated(Mat4 viewPositionUpdated) { /* Nothing to do */ }
	
	enum Axis{
		X, Y, Z;
		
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

		static Axis getAxis(int pcode) {
			if(pcode == ObjectAligner.MAX_X_AXIS_ALIGN || pcode == ObjectAligner.MIN_X_AXIS_ALIGN) {
				return X;
			} else if(pcode == ObjectAligner.MAX_Y_AXIS_ALIGN || pcode == ObjectAligner.MIN_Y_AXIS_ALIGN) {
				return Y;
			} else {
				return Z;
			}
		}
		
		static boolean isMax(int pcode) {
			return pcode == ObjectAligner.MAX_X_AXIS_ALIGN || 
					pcode == ObjectAligner.MAX_Y_AXIS_ALIGN ||
					pcode == ObjectAligner.MAX_Z_AXIS_ALIGN;
		}
	}
}
