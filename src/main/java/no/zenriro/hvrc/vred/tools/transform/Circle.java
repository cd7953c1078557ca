/*
 * Draws a circle of the given radius as a closed loop of 100 line segments around a normalised
 * normal, ready to init the widget.
 */
package no.zenriro.hvrc.vred.tools.transform;

import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

class Circle extends Widget3D
{
	public Vector3d normal = new Vector3d();
	
	public Circle(Vector3f normal, float radius, Appearance ap)
	{
		this.normal.set(normal);
		this.normal.normalize();
		
		Vector3d up = new Vector3d(0, 1, 0);
		// Swaps up to Z when the normal is within 60 degrees of Y, keeping the two well apart for
		// building the plane transform.
		if (Math.abs(this.normal.dot(up)) > 0.5)
			up.set(0, 0, 1);
		
		Transform3D tx = 
			TransformTool.calculatePlaneTransform(
									new Vector3d(), this.normal, up);
		
		final int div = 100;
		Point3d[] pts = new Point3d[div]; 
		for (int i = 0; i < div; i++)
		{
			double theta = i * 2 * Math.PI / div;
			pts[i] = new Point3d(Math.cos(theta), Math.sin(theta), 0);
			pts[i].scale(radius);
			// Each point is made in the local XY plane, then passed through the transform built
			// from the origin, the normal and up.
			tx.transform(pts[i]);
		}
		
		int[] coordinateIndices = new int[2 * div];
		for (int i = 0; i < div; i++)
		{
			coordinateIndices[2 * i + 0] = i;
			// The modulo joins the last point, 99, back to point 0, which closes the loop.
			coordinateIndices[2 * i + 1] = (i+1) % div;
		}
		
		IndexedLineArray circle = 
			new IndexedLineArray(div, IndexedLineArray.COORDINATES, 
								2 * div);
		circle.setCoordinateIndices(0, coordinateIndices);
		circle.setCoordinates(0, pts);
		init(new SortableShape(circle, ap, 50));
	}
}
