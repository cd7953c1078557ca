/*
 * Builds the point light's marker, a flat yellow sphere of radius 0.2, which PointLight wraps in
 * its visibility widget.
 */
package no.zenriro.hvrc.vreng.light;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;

public class PointLightModel extends BranchGroup {
    public PointLightModel() {
        Appearance appearance = new Appearance();
        // No Material is set, so the sphere shows this fixed colour.
        appearance.setColoringAttributes(new ColoringAttributes(1, 1, 0, ColoringAttributes.SHADE_FLAT));
        Sphere sphere = new Sphere(0.2f, appearance);

        addChild(sphere);
    }
}
