/*
 * Builds a resizable capsule whose shape, placement, appearance and texture come from properties,
 * and rebuilds only the matching part when one of them changes. Geometry is built from the
 * constructor onward. The texture needs the scene-graph system, so it is loaded only once the
 * component is attached. content is the node that attach and detach move on and off the owner's
 * transform.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCapsule;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;

@I18N
public class Capsule extends SimulationComponent {

    public final Property<Float> radius;
    public final Property<Float> height;
    public final Property<Vec3> center;
    public final Property<Integer> xdivisions;
    public final Property<Integer> ydivisions;
    public final Property<Integer> sphereDivisions;

    public final Property<Appearance> appearance;
    public final Property<RelativePath> texture;

    private final ResizableCapsule capsule;
    private final ContentGroup content;

    public Capsule() {
        radius = addObjectProperty("Radius", 0.5f);
        height = addObjectProperty("Height", 1.0f);
        // Center is not a position: update turns it into an offset, scaling x and z by the radius
        // and y by the capsule's length.
        center = addObjectProperty("Center", new Vec3(0.0f, -1.0f, 0.0f));
        xdivisions = addObjectProperty("XDivisions", 15);
        ydivisions = addObjectProperty("YDivisions", 1);
        sphereDivisions = addObjectProperty("SphereDivisions", 3);

        appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
        texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));

        capsule = new ResizableCapsule();
        content = new ContentGroup(this, capsule.getRootBG());

        xdivisions.clamp(2, 128);
        ydivisions.clamp(1, 64);
        sphereDivisions.clamp(1, 64);

        capsule.setAppearance(appearance.get());

        update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        var src = evt.getSource();
        // Texture, appearance and geometry changes each redo only their own part; changes to other
        // properties are ignored.
        if (src == texture) {
            reloadTexture();
        } else if (evt.getSource() == appearance) {
            updateAppearance();
        } else if (radius == src || height == src || src == xdivisions || src == ydivisions || src == sphereDivisions || src == center) {
            update();
        }
    }

    private void reloadTexture() {
        var sys = getSystem(SceneGraphSystem.class);
        // Before attachment the system is absent and the texture stays unloaded; attachedToWorld
        // calls this method again.
        if (sys != null) {
            capsule.getAppearance().setTexture(sys.textureCache.loadTexture(texture.get()));
        }
    }

    private void updateAppearance() {
        capsule.setAppearance(appearance.get());
        // Reapplied so the configured texture is set on the newly assigned appearance.
        reloadTexture();
    }

    private void update() {
        var c = center.get();
        var h = height.get();
        var r = radius.get();
        // The y offset is −c.y·(h + 2r)/2 − h/2 + r. With the defaults h = 1 and r = 0.5, c.y = −1
        // gives (1 + 1)/2 − 0.5 + 0.5 = 1, c.y = 0 gives 0 and c.y = 1 gives −1, so y spans the
        // full length including both caps.
        var centerPos = new Vec3(-c.x * r,
                -c.y*(h+2*r)/2 - h/2 + r,
                -c.z * r);
        capsule.set(
                r,
                centerPos,
                new Vec3(0,1,0),
                h,
                xdivisions.get(),
                ydivisions.get(),
                sphereDivisions.get());
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void attachedToWorld() {
        reloadTexture();
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }


}
