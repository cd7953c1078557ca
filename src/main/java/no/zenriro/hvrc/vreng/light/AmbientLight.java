/*
 * Wraps a Java 3D ambient light as a simulation component with an editable colour. The light and a
 * PointLightModel marker are grouped once in the constructor, and that group hangs on the owning
 * simulation object's transform while the component is in a world, with a ScenegraphContentChanged
 * notice on attach and on detach.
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
public class AmbientLight extends SimulationComponent {

    public final Property<Color> color = addMethod("Color");

    private org.jogamp.java3d.AmbientLight ambientLight = new org.jogamp.java3d.AmbientLight();

    private BranchGroup rootBG;

    public AmbientLight() {
        ambientLight.setInfluencingBounds(SGUtils.infiniteSphere);
        // Java 3D allows colour writes on a live node only with this capability, so it is set
        // before the node is attached.
        ambientLight.setCapability(org.jogamp.java3d.AmbientLight.ALLOW_COLOR_WRITE);
        rootBG = SGUtils.wrapInBrancGroup(new Node[]{ambientLight, new PointLightModel()});
    }

    public void setColor(Color color) {
        // getColorComponents(null) yields a new array of red, green and blue floats in the 0 to 1
        // range that Color3f takes.
        ambientLight.setColor(new Color3f(color.getColorComponents(null)));
    }

    public Color getColor() {
        Color3f color = new Color3f();
        ambientLight.getColor(color);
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
