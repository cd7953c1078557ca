/*
 * A scene-graph branch that draws a view frustum as lines and adds a wire from the origin to the
 * first surface a ray through the mouse point hits. The frustum is four edges from the origin to
 * the corners of a rectangle at z = -3, plus that rectangle. setView stores new parameters and
 * sets a dirty flag only when a value differs. update rebuilds the geometry only while that flag
 * is set. The branch is made unpickable, so its own lines are not returned by the pick.
 */
package no.zenriro.hvrc.vreng.manikin;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.pickfast.PickTool;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

public class FrustumVisualisation extends BranchGroup
{
	public interface FrustumVisualisationUser
	{
		float getAvatarEyeHeight();
		Mat4 getUnstraigtenedTransform();
		PickTool getPickTool();
	}

	float fov = 1;
	float aspectRatio = 1;
	float mousex = 0;
	float mousey = 0;
	boolean mouseVisible = true;

	/**
	 * Starts true, so the first update builds the geometry even if setView is only ever given the
	 * default values.
	 */
	boolean viewChanged = true;

	/**
	 * 16 vertices form 8 line segments: the four edges from the origin and the four sides of the
	 * rectangle.
	 */
	LineArray frustLineArray = new LineArray(16, LineArray.COORDINATES);
	Wire mouseLine = new Wire(0.02f, new Color3f(1, 1, 1), new Color3f(0.2f, 0.2f, 0.2f));
	Shape3D frustShape;

	PickTool pickTool;

	public FrustumVisualisation(PickTool pickTool)
	{
		super();
		this.pickTool = pickTool;
		mouseLine.setTransparent(true);
		mouseLine.setEndpointsLocal(new Point3f(0, 0, 0), new Point3f(0, 0, 0));
		// Coordinate writes must be allowed up front, because the coordinates are rewritten in
		// updateViewFrustum.
		frustLineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		frustLineArray.setCoordinates(0, new float[16*3]);
		frustLineArray.setCoordinates(0, new float[3*2]);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.7f);
		Appearance app = new Appearance();
		app.setTransparencyAttributes(ta);
		frustShape = new Shape3D(frustLineArray, app);
		addChild(frustShape);
		addChild(mouseLine);
		setPickable(false);
	}

	public void setView(float fov, float aspectRatio, float mousex, float mousey, boolean mouseVisible)
	{
		if (this.fov != fov || this.aspectRatio != aspectRatio ||
			this.mousex != mousex || this.mousey != mousey || this.mouseVisible != mouseVisible)
		{
			viewChanged = true;
			this.fov = fov;
			this.aspectRatio = aspectRatio;
			this.mousex = mousex;
			this.mousey = mousey;
			this.mouseVisible = mouseVisible;
		}
	}

	public void update() {
		if (viewChanged) {
			viewChanged = false;
			updateViewFrustum();
		}
	}

	void updateViewFrustum()
	{
		float zpos = -3;
		// sin/cos is tan(fov/2), and multiplying by 3 gives the half-width at z = -3; the sign
		// makes lr negative. Example: fov 45° = 0.785 rad, tan 0.393 ≈ 0.414, so lr ≈ -1.243, l ≈
		// 1.243 and r ≈ -1.243.
		float lr = -(float)(Math.sin(fov/2)/Math.cos(fov/2)) * -zpos;
		float l = -lr;
		float r = lr;
		// Half-height is half-width divided by the aspect ratio, so t comes out negative and b
		// positive. With aspect 2 and lr ≈ -1.243, h ≈ -0.621.
		float h = lr/aspectRatio;
		float b = -h;
		float t = h;

		Vec3 targetPos = new Vec3();
		// If the ray is hidden or nothing is hit, targetPos stays at the origin and the wire
		// collapses to zero length.
		if (mouseVisible) {
			Mat4 lTw = Mat4.fromLocalToVworld(frustShape);
			// Mouse fractions go linearly from r to l and from b to t. With the 45° example,
			// mousex 0.5 gives x 0, mousex 0 gives x ≈ -1.243, and mousey 0 gives y ≈ +1.243.
			Vec3 targetDirection = new Vec3(
				r + mousex*(l-r),
				b + mousey*(t-b),
				zpos);
			targetDirection.normalize();
			// move offset forward to keep ray as much as possible inside eye
			lTw.transform(targetDirection);
			Vec3 offset = new Vec3(targetDirection).scale_(0.2f).add_(lTw.getTranslation());

			pickTool.setShapeRay(new Point3d(offset), new Vector3d(targetDirection));
			PickInfo pickInfo = pickTool.pickClosest();
			if (pickInfo != null) {
				Point3d closestIntersectionPoint = pickInfo.getClosestIntersectionPoint();
				// The hit point is moved from the hit shape's local space into world space, then
				// into this branch's local space by the inverse of lTw, because the wire endpoints
				// are local. This is lTw's last use.
				pickInfo.getLocalToVWorld().transform(closestIntersectionPoint);
				lTw.invert_().transform(closestIntersectionPoint);
				targetPos.set(closestIntersectionPoint);
			}
		}

		frustLineArray.setCoordinates(0, new float[] {
				// cross
				0,0,0,    l,t,zpos,
				0,0,0,    l,b,zpos,
				0,0,0,    r,b,zpos,
				0,0,0,    r,t,zpos,
				// rect
				l,t,zpos, l,b,zpos,
				l,b,zpos, r,b,zpos,
				r,b,zpos, r,t,zpos,
				r,t,zpos, l,t,zpos });

		mouseLine.setEndpointsLocal(new Point3f(0,0,0), targetPos);
	}
}
