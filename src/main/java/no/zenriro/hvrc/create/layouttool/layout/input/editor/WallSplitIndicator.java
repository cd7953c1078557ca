/*
 * Draws one yellow, 5-pixel, anti-aliased, unpickable vertical line marking a wall split position.
 * The line lives in its own branch group, which is attached to or detached from the given root.
 * updatePosition rewrites the two endpoints whether or not the line is shown. The visible flag
 * makes show and hide idempotent, so the branch group is never added twice or detached when not
 * attached.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

public class WallSplitIndicator {

    private final BranchGroup rootBG;
    private final BranchGroup indicatorBG;

    private final LineArray lineArray;

    /**
     * Two xyz points packed in order: start in 0–2, end in 3–5.
     */
    private final float[] coords = new float[6];
    private boolean visible = false;

    public WallSplitIndicator(BranchGroup rootBG) {
        this.rootBG = rootBG;

        indicatorBG = SGUtils.createBranchGroup();
        // Detach capability is needed because hide detaches this group from a live scene graph.
        indicatorBG.setCapability(BranchGroup.ALLOW_DETACH);

        lineArray = new LineArray(2, LineArray.COORDINATES);
        // Coordinate write capability lets updatePosition move the endpoints after the shape is
        // live.
        lineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);

        Appearance appearance = new Appearance();
        appearance.setColoringAttributes(new ColoringAttributes(new Color3f(1.0f, 1.0f, 0.0f), ColoringAttributes.FASTEST));
        LineAttributes la = new LineAttributes();
        la.setLineWidth(5.0f);
        la.setLinePattern(LineAttributes.PATTERN_SOLID);
        la.setLineAntialiasingEnable(true);
        appearance.setLineAttributes(la);

        Shape3D shape = new Shape3D(lineArray, appearance);
        shape.setPickable(false);

        indicatorBG.addChild(shape);
    }

    /**
     * The line runs from (x, y, z) to (x, y + length, z); for example, (2, 0, 3) with length 2.5
     * ends at (2, 2.5, 3).
     */
    public void updatePosition(double x, double y, double z, double length) {
        coords[0] = (float) x;
        coords[3] = (float) x;
        coords[1] = (float) y;
        coords[4] = (float) (y + length);
        coords[2] = (float) z;
        coords[5] = (float) z;

        lineArray.setCoordinates(0, coords);
    }

    public void show() {
        if (!visible) {
            rootBG.addChild(indicatorBG);
            visible = true;
        }
    }

    public void hide() {
        if (visible) {
            indicatorBG.detach();
            visible = false;
        }
    }

    public boolean isVisible() {
        return visible;
    }
}
