/*
 * Pairs a measurement view cone, which holds angles and a world transform, with a transparent
 * visual cone drawn in a widget, and keeps the two in step. Angles are clamped into symmetric
 * ranges before they reach the measurement cone, and are then pushed to the visual cone.
 * setTransform, setLocation and setScale update both the widget and the measurement cone, while
 * applyViewConeTransform places the widget from the measurement cone. setTransform and
 * applyViewConeTransform turn the visual widget a quarter turn about Y relative to the measurement
 * transform.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.measure.viewcone.ViewCone;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix4f;

public class ViewConeVisualisation implements NeoVisualisation {

    /**
     * These limits sit just under 180 and 90 degrees; clamping uses each one as the upper bound
     * and, negated, as the lower bound.
     */
    public static final float MAX_HORIZONTAL_ANGLE = 179.9F;
    public static final float MAX_UPPER_ANGLE = 89.9F;
    public static final float MAX_LOWER_ANGLE = 89.9F;

	private final SolidTransparent faceApp = new SolidTransparent();

	private final Widget3D widget;
    /**
     * Measurement cone; setAngles and setViewCone clamp its angles in place.
     */
    public ViewCone viewCone;
    public no.zenriro.hvrc.utils.viewcone.ViewCone visualViewCone;

    private BranchGroup parentBG;
	private boolean destroyed = false;

    public ViewConeVisualisation(float viewingAngle, float upperAngle, float lowerAngle, BranchGroup parentBG ) {
        this(createViewCone(viewingAngle, upperAngle, lowerAngle), parentBG);
    }

    public ViewConeVisualisation(ViewCone viewCone, BranchGroup parentBG ) {
        this.viewCone = viewCone;

        this.parentBG = parentBG;
        this.visualViewCone = new no.zenriro.hvrc.utils.viewcone.ViewCone(faceApp);

        applyAnglesToVisualViewCone();

        visualViewCone.setVisible(true);

        widget = new Widget3D(SGUtils.wrapInBrancGroup(visualViewCone));
        widget.setPickable(false);

        parentBG.addChild(widget);
    }

    private void applyAnglesToVisualViewCone() {
        // The visual cone takes half the viewing angle, so 120 gives 60.
        visualViewCone.calculateNewWidth(viewCone.getViewingAngle() / 2);
        visualViewCone.calculateNewUpperPoints(viewCone.getUpperAngle());
        visualViewCone.calculateNewLowerPoints(viewCone.getLowerAngle());
    }

    @Override
	public void setVisible(boolean b) {
		if(b){
			if(widget.getParent() == null){
				parentBG.addChild(widget);
			}
		} else {
			widget.detach();
		}

		widget.setVisible(b);
	}

	@Override
	public void setStatus(Rule.Status status) {
		faceApp.setColor(status.getStatusColor());
	}

	@Override
	public void setTransform(Transform3D ... t){
	    Matrix4f worldTransform = new Matrix4f();
	    // The measurement cone gets the transform as passed, read before the Euler change below.
	    t[0].get(worldTransform);
	    viewCone.setWorldTransform(worldTransform);

        {
            //Adjust the visual view cone to match view cone angle calculations
            Vec3 euler = ((Mat4)t[0]).getEulerDeg();
            // This edits the caller's transform in place and requires t[0] to be a Mat4; the yaw
            // is lowered by 90 degrees so the visual cone lines up with the measurement cone.
            euler.y = euler.y - 90;
            ((Mat4)t[0]).setEulerDeg(euler);
        }

        widget.setTransform(t[0]);
	}

	@Override
	public void setLocation(Vec3 ... location){
		Mat4 trans = widget.getTransform();
		trans.setTranslation(location[0]);
		widget.setTransform(trans);

	    // The same translation is written to the measurement cone so both stay at one location.
	    Matrix4f worldTransform = viewCone.getWorldTransform();
        worldTransform.setTranslation(location[0]);
        viewCone.setWorldTransform(worldTransform);
	}

	@Override
	public void setScale(Vec3 ... size) {
	    Mat4 trans = widget.getTransform();
	    trans.setScale(size[0]);
        widget.setTransform(trans);

        // Copying into a Mat4 lets the scale be set on the measurement transform the same way as
        // on the widget.
        Mat4 scaled = new Mat4(viewCone.getWorldTransform());
        scaled.setScale(size[0]);
        viewCone.setWorldTransform(scaled.getMatrix4f());
	}

	@Override
	public void setRotation(Vec3 ... rotation){
	    //should not rotate this. Rotating round should rotate around Y
	    //and that just shifts angle by one value (90)
	}

	@Override
	public Mat4 getTransform(){
		return widget.getTransform();
	}

	public void setViewCone(ViewCone viewCone) {
	    this.viewCone = viewCone;
        // Clamps the new cone's own angles before the visual cone is rebuilt from them, then
        // places the widget from the cone's transform.
        clampViewConeAngles(viewCone);
        applyAnglesToVisualViewCone();
        applyViewConeTransform(viewCone);
	}

    public void applyViewConeTransform() {
        if (viewCone != null) {
            applyViewConeTransform(viewCone);
        }
    }

    public void applyViewConeTransform(ViewCone viewCone) {
        Mat4 transform = new Mat4(viewCone.getWorldTransform());
        // A negative quarter turn about Y, the same offset that setTransform applies as minus 90
        // degrees of yaw.
        transform.rotateEuler(0f, (float) Math.PI / -2f, 0);
        widget.setTransform(transform);
    }

	public void setAngles(float viewingAngle, float upperAngle, float lowerAngle) {
	    // Changes only the angles; the widget transform is left as it is.
	    setAndClampViewConeAngles(viewCone, viewingAngle, upperAngle, lowerAngle);
        applyAnglesToVisualViewCone();
	}

	@Override
	public BranchGroup getBranchGroup() {
		return widget;
	}

	@Override
	public BBox getBBox() {
        BBox r = new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
        if (r.getSize().y > 5) {
            // For some rotations the bbox expands so much that it impacts real time manipulation,
            //   so fall back to a unit bbox at the current transform.
            r = new BBox();
            r.transform(getTransform());
        }
        return r;
	}

	@Override
	public void destroy() {
		destroyed = true;
        widget.detach();
        visualViewCone.removeAllChildren();
		widget.removeAllContent();
	}

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public static ViewCone createViewCone(float viewingAngle, float upperAngle, float lowerAngle) {
        ViewCone v = new ViewCone();
        setAndClampViewConeAngles(v, viewingAngle, upperAngle, lowerAngle);
        return v;
    }

    public static void clampViewConeAngles(ViewCone v) {
        setAndClampViewConeAngles(v, v.getViewingAngle(), v.getUpperAngle(), v.getLowerAngle());
    }

	public static void setAndClampViewConeAngles(ViewCone v, float viewingAngle, float upperAngle, float lowerAngle) {
        v.setViewingAngle(clamp(viewingAngle, -MAX_HORIZONTAL_ANGLE, MAX_HORIZONTAL_ANGLE));
        v.setUpperAngle(clamp(upperAngle, -MAX_UPPER_ANGLE, MAX_UPPER_ANGLE));
        v.setLowerAngle(clamp(lowerAngle, -MAX_LOWER_ANGLE, MAX_LOWER_ANGLE));
	}

	private static float clamp(float value, float min, float max) {
	    // Example: 200 with limits of plus or minus 179.9 gives 179.9, and -100 with plus or minus
	    // 89.9 gives -89.9; a NaN input stays NaN.
	    return Math.max(min, Math.min(max, value));
    }
}
