/*
 * Builds a 3D arrow from a line shaft and a cone or box head, modelled along +Y and rotated to
 * point along a given vector. The head sits under a Switch so it can be hidden on its own.
 * setLength moves the head and the shaft end in place, and showIfNotParallel hides the whole arrow
 * when it lies nearly along a given normal.
 */
package no.zenriro.hvrc.vred.tools.transform;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class Arrow extends Widget3D
{
	private Switch headSwitch;
	private TransformGroup coneTG;
	private float coneHeight;
	private LineArray lineArray;
	
	/**
	 * Built along +Y, then turned to point along v. For length 12 the cone has radius 1 and height
	 * 3. A box head is a cube twice its radius wide, since Box takes half-extents.
	 */
	public Arrow(Vector3f v, Appearance ap, boolean cone)
	{
		float len = v.length();
		float coneRadius = len / 12;
		coneHeight = len / 4;		
		
		Primitive head = new Cone(coneRadius, coneHeight, ap);
		if (!cone)
		{
			head = new Box(coneRadius, coneRadius, coneRadius, ap);
			coneHeight = 2 * coneRadius;
		}
		
		Transform3D coneTx = new Transform3D();
		// The Cone is centred on its own origin, so moving it up by len minus half its height puts
		// its tip at len. For length 12 the centre is at 10.5 and the shaft ends at the cone base,
		// 9.
		coneTx.set(new Vector3f(0, len - coneHeight / 2, 0));
		coneTG = new TransformGroup(coneTx);
		// These write capabilities are set here because setLength and setHeadVisible change the
		// live scene graph.
		coneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);	 
		coneTG.addChild(SortableShape.toGroupOfSortableShapes(head, 50));

		headSwitch = new Switch();
		headSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		headSwitch.addChild(coneTG);
		headSwitch.setWhichChild(Switch.CHILD_ALL);
			
		Transform3D yup2zup = new Transform3D();
		yup2zup.rotX(Math.PI / 2);
		
		lineArray = new LineArray(2, LineArray.COORDINATES);
		lineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lineArray.setCoordinates(0, 
							new float[] {0, 0, 0, 0, len - coneHeight, 0});
		SortableShape line = new SortableShape(lineArray, ap, 50);

		Vector3d up = new Vector3d(0, 1, 0);
		// lookAt breaks down when up is parallel to the direction, so any v within about 26
		// degrees of the Y axis swaps to Z. For v = (0,5,0), |dot| is 5, which exceeds 4.5.
		if (Math.abs(up.dot(new Vector3d(v))) > 0.9 * v.length())
			up.set(0, 0, 1);  // approximately 'vertical'
		
		Transform3D tx = new Transform3D();
		Point3d eye = new Point3d(v);
		eye.scale(-1);
		// Looking from the origin toward -v and inverting maps local +Z onto v. The X rotation
		// first maps +Y to +Z, so the modelled +Y axis ends up along v.
		tx.lookAt(new Point3d(0, 0, 0), eye, up);
		tx.invert();
		tx.mul(yup2zup);
		
		BranchGroup root = new BranchGroup();
		root.addChild(headSwitch);
		root.addChild(line);
		init(root);
		setTransform(tx);
	}
	

	public void setHeadVisible(boolean vis)
	{
		headSwitch.setWhichChild(vis ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}
	

	public void setLength(double len)
	{
		// TODO: higher precision
		Transform3D coneTx = new Transform3D();
		coneTx.set(new Vector3d(0, len - coneHeight / 2, 0));
		coneTG.setTransform(coneTx);

		lineArray.setCoordinates(0, 
				new float[] {0, 0, 0, 0, (float)len - coneHeight, 0});
	}

	
	public void showIfNotParallel(Vec3 normal)
	{
		setVisible(!isParallel(normal));
	}
	
	
	private boolean isParallel(Vec3 n)
	{
		if (n == null)
			return false;  // not relevant; show it
		// The widget's up axis is the arrow direction. A threshold of 0.99 hides the arrow within
		// about 8 degrees of the normal, either way.
		Vec3 up = getWorldTransform().getUp().normalize_();
		Vec3 nn = new Vec3(n).normalize_();
		return Math.abs(up.dot(nn)) > 0.99;
	}
}
