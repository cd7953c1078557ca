/*
 * Provides a spherical radiation shield in two forms: a scene-graph sphere coloured by its
 * material for display, and an immutable sphere shield for the calculation. updateModel rebuilds
 * the displayed sphere at construction and whenever the radius or material property changes. Each
 * rebuild, attach and detach announces a ScenegraphContentChanged event so listeners can refresh.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSphereShield;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.geometry.Sphere;

@I18N
public class SphereShield extends Shield
{
    public final Property<Float> radius = addObjectProperty("Radius", 1f);
    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final ContentGroup content = new ContentGroup(this, rootBG);

    public SphereShield()
    {
        updateModel();
    }

    @Override
    public ImmutableShield createShield()
    {
        final Mat4 worldTransform = getSimulationObject().getComponent(Transform.class).getWorldTransform();
        // Only the object's world translation is passed on, so the calculated sphere is centred at
        // the object's world position and sized by the radius property; rotation in the world
        // transform does not reach it.
        return new ImmutableSphereShield(material.get(), useBuildup.get(), worldTransform.getTranslation(), radius.get());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        final Object source = evt.getSource();
        if (source == radius || source == material)
            updateModel();
    }

    @Override
    public void updateModel()
    {
        Appearance app = BoxShield.colorApp(getMaterialColor());
        // Old children are dropped before the new sphere is added, so after each rebuild the group
        // holds a single sphere.
        rootBG.removeAllChildren();
        rootBG.addChild(SGUtils.wrapInBrancGroup(new Sphere(radius.get(), app)));
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void attachedToWorld()
    {
        super.attachedToWorld();
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld()
    {
        super.willBeDetachedFromWorld();
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
