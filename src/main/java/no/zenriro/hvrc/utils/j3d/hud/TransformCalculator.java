/*
 * Builds HUD placement matrices. calculateUnitTransform maps the unit square onto the rectangle
 * between the view corners ul and lr, and both calculate overloads post-multiply a local placement
 * onto it. setTransform applies a result to a TransformGroup, printing the matrix instead of
 * throwing when Java 3D rejects it.
 */
package no.zenriro.hvrc.utils.j3d.hud;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BadTransformException;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;

public class TransformCalculator {

	public static Mat4 calculate(Vec3 ul, Vec3 lr, int w, int h, float localX, float localY) {
		Mat4 m = new Mat4();
		// A zero or negative canvas size returns the identity matrix, which avoids dividing by
		// zero.
		if (w > 0 && h > 0) {
			Vec3 scale = new Vec3(1f / w, -1f / h, 1);
			// Y is flipped: the translation uses 1 - localY and the Y scale is negative, so localY
			// and child Y grow downward from the top edge.
			m.setTranslation_(new Vec3(localX, 1 - localY, 0)).setScale(scale);
			return calculateUnitTransform(ul, lr, w, h).mul_(m);
		}
		return m;
	}

	public static Mat4 calculate(Vec3 ul, Vec3 lr, int w, int h, float localX, float localY, float width, float height, boolean frameRelative) {
		Mat4 m = new Mat4();
		if (w > 0 && h > 0) {
			Vec3 scale = new Vec3(width, -height, 1);
			if (!frameRelative) {
				scale.scale(1f/w, 1f/h, 1);
			}
			m.setTranslation_(new Vec3(localX, 1 - localY, 0)).setScale(scale);
			return calculateUnitTransform(ul, lr, w, h).mul_(m);
		}
		return m;
	}

	/** Maps the unit square onto the rectangle spanned by ul and lr, shifted by a quarter pixel. */
	public static Mat4 calculateUnitTransform(Vec3 ul, Vec3 lr, int w, int h) {
		double width = lr.x - ul.x;
		double height = ul.y - lr.y;
		// Example: a width of 2 and w of 400 shift x by 2/4/400 = 0.00125, a quarter of one
		// pixel's width.
		double x = ul.x + width * 1 / 4d / w;
		double y = lr.y + height * 1 / 4d / h;

		Mat4 m = new Mat4();
		m.set(new Vector3d(x, y, ul.z));
		m.setScale(new Vector3d(width, height, 1));
		return m;
	}

	public static void setTransform(TransformGroup tg, Mat4 m) {
		try {
			tg.setTransform(m);
		} catch (BadTransformException e1) {
			System.err.println("ERROR in " + ViewTracker.class + ".updateTG");
			System.err.print(m);
			e1.printStackTrace();
		}
	}

}
