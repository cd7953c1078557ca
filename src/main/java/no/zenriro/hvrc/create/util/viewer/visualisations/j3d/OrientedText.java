/*
 * Builds a text label that turns to face the viewer by nesting the text inside up to two
 * billboard-driven transform groups. The Y-axis billboard's group is the outer one and the X-axis
 * group sits inside it, so the label turns about Y and then about X. Either stage can be switched
 * off in the constructor, and the outermost group that remains becomes the widget's content.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.distancefieldtext.DistanceFieldText;

import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

public class OrientedText extends Widget3D {
    public final SafeBillboard billboardYAxis;
    public final TransformGroup tgBillboardYAxis;

    public final SafeBillboard billboardXAxis;
    public final TransformGroup tgBillboardXAxis;

    public final DistanceFieldText text;

    public OrientedText() {
        this(true, true);
    }

    public OrientedText(boolean axisAlignedX, boolean axisAlignedY) {
        super();

        // Capabilities must be set before the node is live, so it is set here to allow the label
        // to be detached later.
        setCapability(BranchGroup.ALLOW_DETACH);

        // Distance text billboard
        text = new DistanceFieldText();
        text.setTextHeight(0.5f);
        text.setCenteringOnWidth(true);
        text.setCenteringOnHeight(true);
        text.setDepthBufferEnable(false);
        text.setOutline(true);
        text.setSoftEdges(true);
        text.setSoftenOutline(true);

        // X-axis orientation
        tgBillboardXAxis = SGUtils.createTransformGroup(new Mat4());
        billboardXAxis = new SafeBillboard(tgBillboardXAxis, Billboard.ROTATE_ABOUT_AXIS, new Vec3(1, 0, 0));

        if (axisAlignedX) {
            tgBillboardXAxis.addChild(text.getObject());
            // Infinite scheduling bounds keep the billboard active wherever the viewer is; each
            // billboard is placed as a child of the group it rotates.
            billboardXAxis.setSchedulingBounds(SGUtils.infiniteSphere);
            tgBillboardXAxis.addChild(billboardXAxis);
        }

        // Y-axis orientation
        tgBillboardYAxis = SGUtils.createTransformGroup(new Mat4());
        billboardYAxis = new SafeBillboard(tgBillboardYAxis, Billboard.ROTATE_ABOUT_AXIS, new Vec3(0, 1, 0));

        if (axisAlignedY) {
            billboardYAxis.setSchedulingBounds(SGUtils.infiniteSphere);
            tgBillboardYAxis.addChild(billboardYAxis);
            tgBillboardYAxis.addChild(axisAlignedX ? tgBillboardXAxis : text.getObject());
        }

        // With both flags false, neither billboard is attached and the bare text node is the root.
        init(axisAlignedY ? tgBillboardYAxis : axisAlignedX ? tgBillboardXAxis : text.getObject());
    }
}
