/*
 * Applies one point size to every PointAttributes under a node. setNode records each
 * PointAttributes it finds as a key in origPointSize, and gives shapes that lack one a single
 * shared, writable instance. setPointSize then writes the size to all recorded keys. Shapes must
 * already have an Appearance before setNode, which prepareAppearances guarantees.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;

public class PointSize
{
	/**
	 * Stays 0 and is written by setNode until setPointSize is called.
	 */
	private float pointSize = 0f;
	private final Map<PointAttributes, Float> origPointSize = new HashMap<PointAttributes, Float>();

	public void setPointSize(float pointSize)
	{
		this.pointSize = pointSize;
		applyPointSize();
	}

	public float getPointSize()
	{
		return pointSize;
	}

	/**
	 * Calling this again adds further attributes; those recorded earlier stay in the map and keep
	 * receiving size updates.
	 */
	public void setNode(Node node)
	{
		PointAttributes commonPa = new PointAttributes();
		commonPa.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		commonPa.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
		origPointSize.put(commonPa, commonPa.getPointSize());

		for (Shape3D shape : SGUtils.getNodesByType(node, Shape3D.class))
		{
			Appearance app = shape.getAppearance();
			PointAttributes pa = app.getPointAttributes();
			if (pa == null)
			{
				// Every shape lacking point attributes shares commonPa, so a single write updates
				// all of them.
				app.setPointAttributes(commonPa);
			}
			else
			{
				origPointSize.put(pa, pa.getPointSize());
			}
		}
		applyPointSize();
	}

	private void applyPointSize()
	{
		for (PointAttributes pa : origPointSize.keySet())
			pa.setPointSize(pointSize);
	}

	/**
	 * Must run before the graph is live or compiled, because Java 3D capabilities cannot be set
	 * after that. With duplicate-on-clone set, cloneTree gives clones their own appearances
	 * instead of sharing this one.
	 */
	public static void prepareAppearances(Node node)
	{
		for (Shape3D shape : SGUtils.getNodesByType(node, Shape3D.class))
		{
			if (shape.getAppearance() == null)
				shape.setAppearance(new Appearance());
			shape.getAppearance().setDuplicateOnCloneTree(true);
			shape.getAppearance().setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
			PointAttributes pa = shape.getAppearance().getPointAttributes();
			if (pa != null)
			{
				pa.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
				pa.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
			}
		}
	}
}
