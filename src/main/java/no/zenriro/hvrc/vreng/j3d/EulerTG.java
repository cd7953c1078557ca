/*
 * Keeps a TransformGroup's matrix in step with an editable set of translation, Euler angles in
 * degrees, scale and pivot held in one TransformData. Each setter changes one part and rebuilds
 * the whole matrix from TransformData.getLocalTransform, while setting a raw Transform3D goes the
 * other way and updates the TransformData from it.
 */
package no.zenriro.hvrc.vreng.j3d;

import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

public class EulerTG extends TransformGroup
{
	/**
	 * Source for every setter's rebuilt matrix; the getters wrap its parts in newly constructed
	 * Vec3 or TransformData objects rather than returning the fields themselves.
	 */
	private TransformData transformData = new TransformData();

	@Override
	public void setTransform(Transform3D transform)
	{
		super.setTransform(transform);
		transformData.setLocalTransform(transform);
	}

	public void setTranslation(Tuple3f translation)
	{
		transformData.translation.set(translation);
		// Calls super.setTransform, not the override, so the rebuilt matrix is not fed back into
		// transformData.
		super.setTransform(transformData.getLocalTransform());
	}

	public Vec3 getTranslation()
	{
		return new Vec3(transformData.translation);
	}

	public void setEulerDeg(Tuple3f eulerDeg)
	{
		transformData.eulerDeg.set(eulerDeg);
		super.setTransform(transformData.getLocalTransform());
	}

	public Vec3 getEulerDeg()
	{
		return new Vec3(transformData.eulerDeg);
	}

	public void setScale(Tuple3f scale)
	{
		transformData.scale.set(scale);
		super.setTransform(transformData.getLocalTransform());
	}

	public Vec3 getScale()
	{
		return new Vec3(transformData.scale);
	}

	public void setPivot(Tuple3f pivot)
	{
		transformData.pivot.set(pivot);
		super.setTransform(transformData.getLocalTransform());
	}

	public Vec3 getPivot()
	{
		return new Vec3(transformData.pivot);
	}

	public void setTransformData(TransformData transformData)
	{
		this.transformData.set(transformData);
		super.setTransform(this.transformData.getLocalTransform());
	}

	public TransformData getTransformData()
	{
		return new TransformData(transformData);
	}
}
