/*
 * Wraps a Java 3D point light as a simulation component that exposes its colour and its constant,
 * linear and quadratic attenuation terms as properties. A Visible property is tied to a Widget3D
 * that shows a PointLightModel marker. The light and the widget share one group, added to the
 * owning simulation object's transform on attach and removed on detach, each with a
 * ScenegraphContentChanged notice.
 */
package no.zenriro.hvrc.vreng.light;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

@I18N
public class PointLight extends SimulationComponent {

    /**
     * Declared before visualise because field initialisers run in order, and visualise needs the
     * widget to exist already.
     */
    private Widget3D widget = new Widget3D(SGUtils.wrapInBrancGroup(new Node[]{new PointLightModel()}));

    public final Property<Color> color = addMethod("Color");
    public final Property<Float> constantAttenuatation = addMethod("ConstantAttenuation");
    public final Property<Float> linearAttenuation = addMethod("LinearAttenuation");
    public final Property<Float> quadraticAttenuation = addMethod("QuadraticAttenuation");
    public final Property<Boolean> visualise = addMethod("Visible", widget);

    private org.jogamp.java3d.PointLight pointLight = new org.jogamp.java3d.PointLight();

    /**
     * Scratch point reused by all six attenuation accessors; x, y and z hold the constant, linear
     * and quadratic terms.
     */
    private Point3f attenuation = new Point3f();

    private BranchGroup rootBG;

    public PointLight() {
        pointLight.setInfluencingBounds(SGUtils.infiniteSphere);
        pointLight.setCapability(org.jogamp.java3d.PointLight.ALLOW_COLOR_WRITE);
        // Attenuation writes on the live light need this capability, just as colour writes need
        // the one above.
        pointLight.setCapability(org.jogamp.java3d.PointLight.ALLOW_ATTENUATION_WRITE);

        rootBG = SGUtils.wrapInBrancGroup(new Node[]{pointLight, widget});
    }

    protected float getConstantAttenuation() {
        pointLight.getAttenuation(attenuation);
        return attenuation.x;
    }

    /**
     * The read-modify-write keeps the linear and quadratic terms as they were.
     */
    protected void setConstantAttenuation(float constantAttenuation) {
        pointLight.getAttenuation(attenuation);
        attenuation.x = constantAttenuation;
        pointLight.setAttenuation(attenuation);
    }

    protected float getLinearAttenuation() {
        pointLight.getAttenuation(attenuation);
        return attenuation.y;
    }

    /**
     * Reads the current terms before writing so the other two survive: starting from (1, 0, 0), a
     * value of 0.5 stores (1, 0.5, 0).
     */
    protected void setLinearAttenuation(float linearAttenuation) {
        pointLight.getAttenuation(attenuation);
        attenuation.y = linearAttenuation;
        pointLight.setAttenuation(attenuation);
    }

    protected float getQuadraticAttenuation() {
        pointLight.getAttenuation(attenuation);
        return attenuation.z;
    }

    protected void setQuadraticAttenuation(float quadraticAttenuation) {
        pointLight.getAttenuation(attenuation);
        attenuation.z = quadraticAttenuation;
        pointLight.setAttenuation(attenuation);
    }

    protected void setColor(Color color) {
        pointLight.setColor(new Color3f(color.getColorComponents(null)));
    }

    protected Color getColor() {
        Color3f color = new Color3f();
        pointLight.getColor(color);
        return new Color(color.x, color.y, color.z);
    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(rootBG);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
