/*
 * Cone-shaped radiation shield that keeps a Java 3D cone model and an immutable cone for the dose
 * calculation in step with its radius, height and material. updateModel rebuilds the visual
 * whenever one of those properties changes. The content group holding the visual is added to the
 * object's transform on attach and removed on detach. createShield captures the current values
 * together with the world matrix at call time.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableConeShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

@I18N
public class ConeShield extends Shield {
    public final Property<Float> radius;
    public final Property<Float> height;
    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    /**
     * Wraps rootBG so one group stays attached to the transform while its children are swapped.
     */
    private final ContentGroup content = new ContentGroup(this, rootBG);

    public ConeShield() {
        radius = addObjectProperty("Radius", 1f);
        height = addObjectProperty("Height", 1f);
        // Builds the model right away so content exists before the first attach.
        updateModel();
    }

    @Override
    public ImmutableShield createShield() {
        // Read at call time, so the returned shield reflects the object's current placement.
        Mat4 worldMatrix = getSimulationObject().getComponent(Transform.class).getWorldTransform();
        return new ImmutableConeShield(material.get(), useBuildup.get(), radius.get(), height.get(), worldMatrix.getMatrix4f());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        Object source = evt.getSource();
        // Material is included because the model's appearance colour is taken from it.
        if(source == radius || source == height || source == material) {
            updateModel();
        }
    }

    @Override
    public void updateModel() {
        Appearance appearance = BoxShield.colorApp(getMaterialColor());
        float r = radius.get();
        float h = height.get();
        // The Java 3D cone is centred on its origin, so lifting it by h/2 puts the base at y = 0;
        // with h = 2 it spans 0 to 2.
        Mat4 transform4 = new Mat4().translate(0, h / 2, 0);
        TransformGroup simulationObjectTG = new TransformGroup(transform4);
        Cone cone = new Cone(r, h, appearance);
        simulationObjectTG.addChild(cone);
        // Old geometry is cleared first, so only the newest cone stays under rootBG.
        rootBG.removeAllChildren();
        rootBG.addChild(SGUtils.wrapInBrancGroup(new Node[]{simulationObjectTG}));
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void attachedToWorld() {
        super.attachedToWorld();
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        super.willBeDetachedFromWorld();
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
