/*
 * Builds a yellow, flat-shaded cone, radius 0.2 and height 0.5, used as a visible marker for
 * lights.
 */
package no.zenriro.hvrc.vreng.light;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

public class DirectionalLightModel extends BranchGroup {

    public DirectionalLightModel() {
        Appearance appearance = new Appearance();
        appearance.setColoringAttributes(new ColoringAttributes(1, 1, 0, ColoringAttributes.SHADE_FLAT));

        Cone cone = new Cone(0.2f, 0.5f, appearance);
        Transform3D transform3D = new Transform3D();
        // Java 3D cones point along +Y; a turn of -π/2 about X maps +Y to -Z, so the tip faces the
        // default direction of a Java 3D directional light.
        transform3D.rotX(-Math.PI / 2);
        TransformGroup templeteModelTG = new TransformGroup(transform3D);
        templeteModelTG.addChild(cone);
        addChild(templeteModelTG);
    }
}
