/*
 * Builds a group holding a bold 3D text node that is turned toward the viewer by two billboards.
 * The text group is the target of a billboard rotating about X, and that group sits inside a
 * second group that a billboard rotates about Y, so the two rotations combine. Depth testing is
 * off for the text, so it draws over other geometry. The text and billboard fields are public so
 * owners can change the text or reach the billboards.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.awt.Color;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.sg.Text;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * A piece of text that always faces the camera
 */
public class AutoOrientedText extends BranchGroup {

    public Text text;
    public SafeBillboard billboardYAxis;
    public TransformGroup tgBillboardYAxis;
    public SafeBillboard billboardXAxis;
    public TransformGroup tgBillboardXAxis;

    public AutoOrientedText() {
        // Allows removing this group from a live graph with detach.
        setCapability(BranchGroup.ALLOW_DETACH);

        text = new Text();
        text.depth.set( 0.025f );
        text.height.set( 0.125f );
        text.text.set( "text" );
        text.fontStyle.set( Text.Style.BOLD );
        Appearance a = new Appearance();
        Material textMaterial = new Material();
        textMaterial.setDiffuseColor( new Color3f(new Color(216, 195, 0).getColorComponents(null)) );
        final RenderingAttributes rendAttrs = new RenderingAttributes();
        // With the depth buffer off, the text is not hidden behind nearer geometry.
        rendAttrs.setDepthBufferEnable( false );
        a.setRenderingAttributes( rendAttrs );
        // Blended mode with transparency 0, so the text stays fully opaque.
        a.setTransparencyAttributes( new TransparencyAttributes(TransparencyAttributes.BLENDED, 0 ) );
        text.appearance.set(a);

        // Billboard rotating the text about the X axis to face the user
        tgBillboardXAxis = SGUtils.createTransformGroup(new Mat4(), new Node[0]);
        tgBillboardXAxis.addChild( text.getRootBG() );
        // Turns its target group, which holds the text, about the X axis.
        billboardXAxis = new SafeBillboard( tgBillboardXAxis, SafeBillboard.ROTATE_ABOUT_AXIS, new Vec3(1,0,0) );
        // Infinite scheduling bounds keep the billboard active wherever the viewer is.
        billboardXAxis.setSchedulingBounds( SGUtils.infiniteSphere );
        tgBillboardXAxis.addChild( billboardXAxis );

        // Separate billboard rotating about the Y axis
        tgBillboardYAxis = SGUtils.createTransformGroup(new Mat4(), new Node[0]);
        billboardYAxis = new SafeBillboard( tgBillboardYAxis, SafeBillboard.ROTATE_ABOUT_AXIS, new Vec3(0,1,0) );
        billboardYAxis.setSchedulingBounds( SGUtils.infiniteSphere );
        tgBillboardYAxis.addChild( billboardYAxis );

        // The X-axis group nests inside the Y-axis group, so the Y rotation applies on the
        // outside.
        tgBillboardYAxis.addChild( tgBillboardXAxis );

        addChild( tgBillboardYAxis );
    }
}
