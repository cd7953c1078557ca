/*
 * Wraps a Java 3D spot light as a simulation component whose colour, attenuation terms, spread
 * angle and concentration are exposed as properties. The spread angle is set and read in degrees,
 * but the light keeps it in radians, starting at π/4, which reads as 45 degrees. The light and a
 * DirectionalLightModel cone share a group that is added to the owning simulation object's
 * transform on attach and removed on detach.
 */
package no.zenriro.hvrc.vreng.light;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

@I18N
public class SpotLight extends SimulationComponent {

    public final Property<Color> color = addMethod("Color");
    public final Property<Float> constantAttenuatation = addMethod("ConstantAttenuation");
    public final Property<Float> linearAttenuation = addMethod("LinearAttenuation");
    public final Property<Float> quadraticAttenuation = addMethod("QuadraticAttenuation");
    public final Property<Float> spreadAngle = addMethod("SpreadAngle");
    public final Property<Float> concentration = addMethod("Concentration");

    private org.jogamp.java3d.SpotLight spotLight = new org.jogamp.java3d.SpotLight();

    /**
     * Scratch point shared by the attenuation accessors, with x, y and z as the constant, linear
     * and quadratic terms; each setter reads the current terms first so the other two keep their
     * values.
     */
    private Point3f attenuation = new Point3f();

    private BranchGroup rootBG;

    public SpotLight() {
        spotLight.setInfluencingBounds(SGUtils.infiniteSphere);
        // Capabilities are set while the light is not yet live, as Java 3D requires, so the
        // setters below can still run after attach.
        spotLight.setCapability(org.jogamp.java3d.SpotLight.ALLOW_COLOR_WRITE);
        spotLight.setCapability(org.jogamp.java3d.SpotLight.ALLOW_CONCENTRATION_WRITE);
        spotLight.setCapability(org.jogamp.java3d.SpotLight.ALLOW_SPREAD_ANGLE_WRITE);
        spotLight.setCapability(org.jogamp.java3d.SpotLight.ALLOW_DIRECTION_WRITE);
        spotLight.setCapability(org.jogamp.java3d.SpotLight.ALLOW_ATTENUATION_WRITE);
        spotLight.setSpreadAngle((float) (Math.PI / 4));

        rootBG = new BranchGroup();
        // Java 3D lets a live BranchGroup be detached only when it has this capability.
        rootBG.setCapability(BranchGroup.ALLOW_DETACH);
        rootBG.addChild(spotLight);
        rootBG.addChild(new DirectionalLightModel());
    }

    protected float getConstantAttenuation() {
        spotLight.getAttenuation(attenuation);
        return attenuation.x;
    }

    protected void setConstantAttenuation(float constantAttenuation) {
        spotLight.getAttenuation(attenuation);
        attenuation.x = constantAttenuation;
        spotLight.setAttenuation(attenuation);
    }

    protected float getLinearAttenuation() {
        spotLight.getAttenuation(attenuation);
        return attenuation.y;
    }

    protected void setLinearAttenuation(float linearAttenuation) {
        spotLight.getAttenuation(attenuation);
        attenuation.y = linearAttenuation;
        spotLight.setAttenuation(attenuation);
    }

    protected float getQuadraticAttenuation() {
        spotLight.getAttenuation(attenuation);
        return attenuation.z;
    }

    protected void setQuadraticAttenuation(float quadraticAttenuation) {
        spotLight.getAttenuation(attenuation);
        attenuation.z = quadraticAttenuation;
        spotLight.setAttenuation(attenuation);
    }

    protected void setColor(Color color) {
        spotLight.setColor(new Color3f(color.getColorComponents(null)));
    }

    protected Color getColor() {
        Color3f color = new Color3f();
        spotLight.getColor(color);
        return new Color(color.x, color.y, color.z);
    }

    protected void setSpreadAngle(float spreadAngle) {
        // Caps the angle at 90 degrees, with no lower bound, before converting: 120 becomes 90 and
        // is stored as π/2, about 1.571 radians.
        spreadAngle = Math.min(spreadAngle, 90);
        spotLight.setSpreadAngle((float) Math.toRadians(spreadAngle));
    }

    protected float getSpreadAngle() {
        // Converts back to degrees, so the initial π/4 reads as 45; after the float round trip, a
        // value read back may differ slightly from the one set.
        return (float) Math.toDegrees(spotLight.getSpreadAngle());
    }

    protected void setConcentration(float concentration) {
        // Passed to the light unchanged, with no range check here.
        spotLight.setConcentration(concentration);
    }

    protected float getConcentration() {
        return spotLight.getConcentration();
    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(rootBG);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
    }
}
