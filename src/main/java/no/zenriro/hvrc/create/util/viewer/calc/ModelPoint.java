package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * The interface to represent a point for a model. Different physical models have different local coordinates
 * to represent a position etc. The classes implementing this interface are supposed to calculate the local 
 * and the world position of this point for their respective model types.
 */
public interface ModelPoint
{	
	/**
	 * The enum representing the supported points of models. It is not required for all models to support
	 * all points, it's entirely up to the implementing class.
	 */
	public enum Point
	{
		FRONT_LEFT,
		FRONT_CENTER,
		FRONT_RIGHT,
		
		FRONT_TOP_LEFT,
		FRONT_TOP_CENTER,
		FRONT_TOP_RIGHT,
	
		FRONT_BOTTOM_LEFT,
		FRONT_BOTTOM_CENTER,
		FRONT_BOTTOM_RIGHT,
		
		TOP_CENTER
	}

	/**
	 * What an unsupported point yields is up to the implementing class.
	 */
	public abstract Vec3 getPointLocal(Point point);

	/**
	 * modelLocToWorld maps the model's local coordinates into world coordinates.
	 */
	public abstract Vec3 getPointWorld(Point point, Mat4 modelLocToWorld);
}
