/*
 * Adapts a Java 3D TransformGroup to the Transformable interface, reading its transform into
 * TransformData and writing a TransformData's local transform back to it.
 */
package no.zenriro.hvrc.vred.tools.transform;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;

import org.jogamp.java3d.TransformGroup;

public class TransformableTG implements Transformable {
	private TransformGroup tg;
	
	public TransformableTG(TransformGroup tg) {
		this.tg = tg;
		// Write permission lets setTransformData change the transform once the group is live.
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	}

	@Override
	public TransformData getTransformData() {
		TransformData tdata = new TransformData();
		// The parent gives the group's world transform through getLocalToVworld; a new one is made
		// on each call.
		tdata.parent = new MyTransformParent(); 
		tdata.setLocalTransform(SGUtils.getTransform(tg));
		return tdata;
	}

	@Override
	public Transformable setTransformData(TransformData tdata) {
		tg.setTransform(tdata.getLocalTransform());
		return this;
	}
	
	class MyTransformParent implements TransformData.TransformParent {
		public Mat4 getWorldTransform() {
			Mat4 transform = new Mat4();
			tg.getLocalToVworld(transform);
			return transform;
		}
		
		@Override
		public String toString() {
			return "TransformTG parent";
		}
	}
}
