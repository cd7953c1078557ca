/*
 * Box-shaped radiation shield: its Size property defines a box standing on the local origin. The
 * box is drawn in the scene graph in the material's color and is also turned into an
 * ImmutableBoxShield with the world transform for calculation. Changes to size or material rebuild
 * the visible box, and attach and detach add or remove it under the object's transform.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Attenuating shield given as box shaped.
 */
@I18N
public class BoxShield extends Shield
{
    public final Property<Point3f> size = addObjectProperty("Size", new Point3f(1.0f, 1.0f, 1.0f));
        
    private final ResizableBox model = new ResizableBox();
    private final ContentGroup content = new ContentGroup(this, model.getRootBG());  

    public BoxShield()
    {
        updateModel();
    }

    @Override
    public ImmutableShield createShield()
    {
        BBox bbox = getBBox();
        Mat4 toWorldTRS = getSimulationObject().getComponent(Transform.class).getWorldTransform();
        // The box stays in local coordinates, and the local-to-world matrix is passed alongside
        // it.
        return new ImmutableBoxShield(material.get(), useBuildup.get(),
            bbox.getLower(), bbox.getUpper(), toWorldTRS.getMatrix4f());
    }
    
    private BBox getBBox()
    {
        Point3f size = this.size.get();
        // X and Z are centred and Y runs up from 0, so size (2, 3, 4) gives lower (-1, 0, -2) and
        // upper (1, 3, 2).
        Vec3 lower = new Vec3(-size.x / 2, 0, -size.z / 2);
        Vec3 upper = new Vec3(size.x / 2, size.y, size.z / 2);
        return new BBox(lower, upper);
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getSource() == size
            || event.getSource() == material)
            updateModel();
    }

    @Override
    public void updateModel()
    {
        model.setBounds(getBBox());
        model.setAppearance(colorApp(getMaterialColor()));
        // Each rebuild, attach and detach fires ScenegraphContentChanged so listeners pick up the
        // changed scene content.
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    public static Appearance colorApp(Color3f c)
    {
        Material mat = new Material();
        // Allows the diffuse color to be rewritten while the appearance is live, as
        // ClosedMeshShield.applyColor does.
        mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
        mat.setDiffuseColor(c);
        Appearance app = new Appearance();
        app.setMaterial(mat);
        return app;
    }
    
    protected void attachedToWorld()
    {
        super.attachedToWorld();
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
    
    protected void willBeDetachedFromWorld()
    {
        super.willBeDetachedFromWorld();
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
