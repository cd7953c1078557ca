/*
 * Builds a downward-pointing arrow as a scene-graph branch: a 64-sided cylinder shaft above a cone
 * head, placed so the whole arrow spans y = -length/2 to +length/2 with the tip at the bottom.
 * setAppearance gives both parts one Appearance and keeps it for getAppearance.
 */
package no.zenriro.hvrc.create.util.measure.anglemeasurement.geometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Vector3f;

public class Arrow3D extends BranchGroup {
	
	private Cone cone;
	private Cylinder cylinder;
	private Appearance appearance;
	
	public Arrow3D(float radius, float length) {
		// 		Flip cone to point downwards
		Transform3D t3D = new Transform3D();
		t3D.rotX(Math.PI);
		TransformGroup tg = new TransformGroup(t3D);
		//		Position cone
		Transform3D t3D2 = new Transform3D();
		// Example with length 10 and radius 1: the cone, 3 tall, is centred at y = -3.5 and spans
		// -5 to -2, while the shaft, 7 tall and raised by 1.5, spans -2 to 5.
		t3D2.set(new Vector3f(0f, -((length/2) - (radius * 1.5f)), 0f));
		TransformGroup tg2 = new TransformGroup(t3D2);
		// Elevate cylinder
		Transform3D t3D3 = new Transform3D();
		t3D3.set(new Vector3f(0f, (radius * 1.5f), 0f));
		TransformGroup tg3 = new TransformGroup(t3D3);
		
		cone = new Cone(radius * 2, radius * 3, 64, new Appearance());
		cylinder = new Cylinder(radius,length - (3 * radius), 64, new Appearance());
		addChild(tg3);
		tg3.addChild(cylinder);
		addChild(tg2);
		tg2.addChild(tg);
		tg.addChild(cone);
	}
	public void setAppearance(Appearance a) {
		appearance = a;
		cone.setAppearance(a);
		cylinder.setAppearance(a);
	}
	public Appearance getAppearance() {
		return appearance;
	}
}
