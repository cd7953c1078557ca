/*
 * Builds a detachable scene branch that shows a text label on its back, turned to face the viewer
 * by rotating about the vertical Y axis only. The billboard behavior drives billboardTG, which
 * holds both the behavior and rotTG, and rotTG holds the label. The label is drawn without depth
 * testing and with blended transparency. All parts are public fields, so callers can change the
 * text or transforms after construction.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.visualisations;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.parametric.Label;

import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Vector3f;

public class OrientedLabel extends BranchGroup
{
    public OrientedLabel()
    {
        setCapability(ALLOW_DETACH);

        // make the label face me using billboard
        billboardTG = SGUtils.createTransformGroup();
        billboard = new Billboard(billboardTG, Billboard.ROTATE_ABOUT_AXIS, new Vector3f(0.0f, 1.0f, 0.0f));
        // Infinite scheduling bounds keep the billboard active wherever the viewer is; without
        // bounds the behavior would never run.
        billboard.setSchedulingBounds(SGUtils.infiniteSphere);
        billboardTG.addChild(billboard);

        label = new Label();
        // Shrinks the label's default text height to one eighth.
        label.setTextHeight(label.getTextHeight()*0.125f);
        label.setText("label");

        // disable depth buffer for rendering
        RenderingAttributes ra = new RenderingAttributes();
        // With depth testing off, the label is not hidden by geometry nearer the viewer.
        ra.setDepthBufferEnable(false);
        label.appearance.setRenderingAttributes(ra);

        // blended transparency mode, fully opaque
        TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0);
        label.appearance.setTransparencyAttributes(ta);

        Mat4 mLblTf = new Mat4().rotateEulerDeg(90, 0, 0);  // make the label face up
        rotTG = SGUtils.createTransformGroup(mLblTf, new Node[]{label});
        billboardTG.addChild(rotTG);

        addChild(billboardTG);
    }

    public Label label;
    public Billboard billboard;
    public TransformGroup billboardTG;
    public TransformGroup rotTG;
}
