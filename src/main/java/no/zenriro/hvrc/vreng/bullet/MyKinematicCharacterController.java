/*
 * Exposes the step height and convex shape fields of JBullet's KinematicCharacterController so
 * they can be changed after construction; the setters only assign the fields and change nothing
 * else.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.dispatch.PairCachingGhostObject;
import com.bulletphysics.collision.shapes.ConvexShape;
import com.bulletphysics.dynamics.character.KinematicCharacterController;

public class MyKinematicCharacterController extends KinematicCharacterController
{
	public MyKinematicCharacterController(PairCachingGhostObject ghostObject,
			ConvexShape shape, float stepHeight)
	{
		super(ghostObject, shape, stepHeight);
	}
	
	public void setStepHeight(float stepHeight)
	{
		this.stepHeight = stepHeight;
	}

	public float getStepHeight()
	{
		return stepHeight;
	}

	public void setConvexShape(ConvexShape convexShape)
	{
		this.convexShape = convexShape;
	}
	
}
