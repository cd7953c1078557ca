/*
 * Animates a TransformObject from one matrix to another over a set time with a Java 3D Behavior.
 * The constructor attaches a disabled FrameUpdate under the object's visBG. start derives eye,
 * center and up for both matrices and enables it. Each frame, processStimulus rebuilds the
 * transform with lookAt and reports to the FrameUpdateListener until transitionEnded fires, after
 * which delete detaches the behavior.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.animation;

import java.util.Iterator;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.WakeupCondition;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

public class TransformObjectTransition {

	private BranchGroup behaviorBG;
	private FrameUpdate frameUpdate;
	private FrameUpdateListener updateListener;
	private int totalTimeMS;		// Animation time
	private long epochEndTime;	// Ending time for animation as measured in epoch milliseconds

	private Mat4 start = new Mat4();	// from spatial configuration
	private Mat4 end = new Mat4();		// to spatial configuration

	private TransformObject transformObject;
	
	private float alpha;

	private Vec3 eye = new Vec3();
	private Vec3 center = new Vec3();
	private Vec3 up = new Vec3();

	private Vec3 dstEye = new Vec3();
	private Vec3 dstCenter = new Vec3();
	private Vec3 dstUp = new Vec3();
	private Vec3 eyeToCenter = new Vec3();

	/**
	 * 
	 * @param transformObject
	 * @param from
	 * @param to
	 * @param totalTimeMS
	 */
	public TransformObjectTransition(TransformObject transformObject, Mat4 from, Mat4 to, int totalTimeMS) {
		this.transformObject = transformObject;
		this.start.set(from);
		this.end.set(to);
		this.totalTimeMS = totalTimeMS;

		this.frameUpdate = new FrameUpdate();
		this.frameUpdate.setSchedulingBounds(SGUtils.infiniteSphere);
		this.behaviorBG = SGUtils.wrapInBrancGroup(new Node[]{frameUpdate});
		this.frameUpdate.setEnable(false);
		
		transformObject.getTransform().getVisBG().addChild(behaviorBG);
	}
	
	public void setFrameUpdateListener(FrameUpdateListener updateListener) {
		this.updateListener = updateListener;
	}


	public void start() {
		eye = start.getTranslation();
		// Center is one unit along the matrix's -Z direction from its translation, and up is its
		// +Y direction, which are the inputs lookAt takes.
		Vec3 centerInit = start.transformAsVector(new Vec3(0,0,-1));
		center.add(eye, centerInit);
		up = 
			start.transformAsVector(
					new Vec3(0,1,0));

		dstEye = end.getTranslation();
		Vec3 tmpCenter = end.transformAsVector(new Vec3(0,0,-1));
		dstCenter.add(dstEye, tmpCenter);
		dstUp = 
			end.transformAsVector(
					new Vec3(0,1,0));
		
		epochEndTime= System.currentTimeMillis() + totalTimeMS;

		frameUpdate.setEnable(true);
	}


	public void delete() {
		behaviorBG.detach();
	}


	public class FrameUpdate extends Behavior {
		WakeupCondition wakeupCondition;

		public void initialize() {
			wakeupCondition = new WakeupOnElapsedFrames(0, false);
			wakeupOn(wakeupCondition);
		}


		public void processStimulus(Iterator<WakeupCriterion> criteria) {

			alpha = getAlpha();
			Mat4 newMat4 = new Mat4(transformObject.getTransform().transform.get());
					
			// Eye is interpolated from its already moved value, so each frame covers fraction
			// alpha of the remaining gap, and alpha 1 lands on the destination.
			eye.interpolate(eye, dstEye, alpha);
			center.interpolate(center, dstCenter, alpha);
			up.interpolate(up, dstUp, alpha);
			eyeToCenter.sub(center, eye);

			// The angle lies between 0 and PI, so the remainder is zero only when up is parallel
			// to the view direction. In that case, or when eye meets center, lookAt is skipped and
			// the current matrix is written back. Inverting the lookAt view matrix gives the
			// object's transform.
			if ((eye.equals(center) == false) && ((eyeToCenter.angle(up) % Math.PI) != 0) ) {
				newMat4.lookAt(eye, center, up).invert_().normalize();
				transformObject.getTransform().transform.set(newMat4);
			} 
			transformObject.getTransform().transform.set(newMat4);
			if(updateListener != null) {
				updateListener.viewerPositionUpdated(newMat4); 
			}
			
			if(alpha >= 1.0) {
				if(updateListener != null) {
					updateListener.transitionEnded(newMat4, Double.NaN);
				}
				frameUpdate.setEnable(false);
			}
			
			// Zero elapsed frames wakes the behavior again on the next frame. Once disabled, it
			// gets no more calls.
			wakeupOn(wakeupCondition);
		}

		private float getAlpha() {
			// Fraction of totalTimeMS elapsed, capped at 1: with 150 ms total and 75 ms left, it
			// is 0.5.
			float a =  1.0f - (float)(epochEndTime-System.currentTimeMillis())/(float)totalTimeMS;
			return (a > 1.0f) ? 1.0f : a;
		}
	}
}
