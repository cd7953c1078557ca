/*
 * Wraps a Java 3D directional light as a simulation component with an editable colour, grouped
 * with a DirectionalLightModel cone that marks it in the scene. The group is added to the owning
 * simulation object's transform on attach and removed on detach, each time followed by a
 * ScenegraphContentChanged notice.
 */
package no.zenriro.hvrc.vreng.light;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;

@I18N
public class DirectionalLight extends SimulationComponent {

    public final Property<Color> color = addMethod("Color");

    private org.jogamp.java3d.DirectionalLight directionalLight = new org.jogamp.java3d.DirectionalLight();

    private BranchGroup rootBG;

    public DirectionalLight() {
        directionalLight.setInfluencingBounds(SGUtils.infiniteSphere);
        directionalLight.setCapability(org.jogamp.java3d.DirectionalLight.ALLOW_COLOR_WRITE);
        rootBG = SGUtils.wrapInBrancGroup(new Node[]{directionalLight, new DirectionalLightModel()});
    }

    public void setColor(Color color) {
        // Converts the AWT colour to float channels in the 0 to 1 range; the capability set in the
        // constructor lets this run after attach.
        directionalLight.setColor(new Color3f(color.getColorComponents(null)));
    }

    public Color getColor() {
        Color3f color = new Color3f();
        directionalLight.getColor(color);
        // Color's float constructor expects each channel in 0 to 1, which matches what setColor
        // stored.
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
