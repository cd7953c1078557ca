/*
 * Shows Java 3D's built-in colour cube, stretched to the width, height and depth properties and
 * shifted by an offset based on center. The transform is rebuilt whenever one of those properties
 * changes. Attach and detach move the wrapping content group on and off the owner's transform.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.Object3D;

import org.jogamp.vecmath.Tuple3f;

@I18N
public class ColorCube extends SimulationComponent {

    public final Property<Float> width;
    public final Property<Float> height;
    public final Property<Float> depth;
    public final Property<Vec3> center;
    private final Object3D object3D;
    private final ContentGroup content;

    public ColorCube() {
        width = addObjectProperty("Width", 1f);
        height = addObjectProperty("Height", 1f);
        depth = addObjectProperty("Depth", 1f);
        center = addObjectProperty("Center", new Vec3(0,-1.0f,0));

        // The utility cube spans −1 to 1 on each axis, which is why update scales it by half the
        // size.
        object3D = new Object3D(this, new org.jogamp.java3d.utils.geometry.ColorCube());
        content = new ContentGroup(this, object3D.getRoot());

        update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        var src = evt.getSource();
        // Only dimension and center changes move or resize the cube.
        if (src == width || src == height || src == depth || src == center) {
            update();
        }
    }

    private void update() {
        Vec3 size = getSize();
        // The offset is the size multiplied by the center vector and then by −0.5, so it grows
        // with the box dimensions.
        Vec3 s = new Vec3(size).scale((Tuple3f) center.get()).scale_(-0.5f);
        object3D.setScale(new Vec3(size).scale(0.5));
        object3D.setLocalTranslation(s);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    public void setSize(Vec3 size) {
        width.set(size.x);
        height.set(size.y);
        depth.set(size.z);
    }

    /**
     * Builds a new vector from the three properties on every call.
     */
    public Vec3 getSize() {
        float w = width.get();
        float h = height.get();
        float d = depth.get();
        return new Vec3(w,h,d);
    }

    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
