package no.zenriro.hvrc.vred.tools.patheditor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.Ring;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Color3f;

/** 
 * Scaled sphere.
 */
public class ScaledSphere extends Widget3D {

    private final static Ring UNIT_RING = new Ring(.5f, 1f, 15);
    
    TransformGroup scaleTG;
    ColoringAttributes colorAttr;

    /** constructor */
    public ScaledSphere() {
        scaleTG = SGUtils.createTransformGroup();
        colorAttr = new ColoringAttributes(new Color3f(0, 0, 1), ColoringAttributes.SHADE_FLAT);
        colorAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

        
        // Clone
        Appearance appearance = (Appearance) SpheresWidget.appTemplate.cloneNodeComponent(false);
        appearance.setColoringAttributes(colorAttr);

        Shape3D holeShape = new Shape3D(UNIT_RING.holeGeometry, Ring.INVISIBLE_APPEARANCE);
        SortableShape ringShape = new SortableShape(UNIT_RING.ringGeometry,
                appearance, 2);
        
        scaleTG.addChild(holeShape);
        scaleTG.addChild(ringShape);
        
        init(scaleTG);
    }
    
    /**
     * Turns on a default highlight if <code>true</code> or turns off any other 
     * color setting if <code>false</code>.
     */
    public void setHighlighted(boolean h) {
        colorAttr.setColor(h ? SpheresWidget.lightBlue : SpheresWidget.blue);
    }

    /**
     * Moves to the given translation and scales to a constant screen size.
     * @param v world translation
     * @param viewWorld world transform
     * @param view the view used to compute the pixel size
     */
    public void translateAndScale(Vec3 v, Mat4 viewWorld, View view) {
        // The ring is 15 pixels at the distance from the view position to v.
        float s = 15 * SGUtils.getPixelWorldSize(view, viewWorld.getTranslation().distance(v));
        // Starting from viewWorld gives the ring the view's orientation before the fixed 90 degree
        // turn.
        Mat4 m = new Mat4(viewWorld);
        m.rotateEulerDeg(90f, 0f, 0f);
        m.setTranslation_(v);
        m.setScale(s);
        setTransform(m);
    }

    public void translateAndScale(Vec3 v, Mat4 viewWorld, View view, Vec3 zAxis) {
    	// Scale uses the distance from the view position to v, where the ring is
    	// moved.
    	float s = 15 * SGUtils.getPixelWorldSize(view, viewWorld.getTranslation().distance(v));
    	// Orientation comes from zAxis here instead of from the view.
    	Mat4 m = new Mat4().lookAtDir(zAxis).invert_();
    	m.rotateEulerDeg(90f, 0f, 0f);
        m.setTranslation_(v);
    	m.setScale(s);
    	setTransform(m);
	}
}
