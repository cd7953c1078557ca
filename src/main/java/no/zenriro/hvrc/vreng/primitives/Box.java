/*
 * Keeps a resizable box's bounds, appearance and texture in step with its properties. While the
 * component is in the world, its content group sits on the owning object's transform. Width,
 * height, depth and centre changes recompute the bounds, and appearance and texture changes
 * reapply the texture through the scene graph system's texture cache. Each change to the scene
 * content is announced with a ScenegraphContentChanged event.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;

/**
 * Box primitive of the given width (x), height (y) and depth (z). Center places the box relative
 * to the object's origin, per axis from -1 to 1: the default (0, -1, 0) puts the middle of the
 * bottom face on the origin, (0, 0, 0) the centre of the box.
 */
@I18N
public class Box extends SimulationComponent {

    public final Property<Float> width = addObjectProperty("Width", 1f);
    public final Property<Float> height = addObjectProperty("Height", 1f);
    public final Property<Float> depth = addObjectProperty("Depth", 1f);
    public final Property<Vec3> center = addObjectProperty("Center", new Vec3(0, -1, 0));
    public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
    public final Property<RelativePath> texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));

    private final ResizableBox box = new ResizableBox();
    /**
     * Wraps the box's root branch so it can be added to and removed from the object's transform.
     */
    private final ContentGroup content = new ContentGroup(this, box.getRootBG());

    public Box() {
        box.setAppearance(appearance.get());
        update();
    }

    /** Width, height and depth. */
    public Vec3 getSize() {
        return new Vec3(width.get(), height.get(), depth.get());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object src = evt.getSource();
        // Sources are compared by identity against this component's own properties.
        if (src == texture) {
            reloadTexture();
        } else if (src == appearance) {
            box.setAppearance(appearance.get());
            // The texture lives on the appearance, so a new appearance needs it set again.
            reloadTexture();
        } else if (src == width || src == height || src == depth || src == center) {
            update();
        }
    }

    private void reloadTexture() {
        SceneGraphSystem sys = getSystem(SceneGraphSystem.class);
        // Without a SceneGraphSystem the texture is skipped; attachedToWorld loads it again.
        if (sys != null) {
            box.getAppearance().setTexture(sys.textureCache.loadTexture(texture.get()));
        }
    }

    private void update() {
        Vec3 size = getSize();
        Vec3 c = center.get();
        // Middle is -0.5 × centre × size on each axis: centre y = -1 and height 2 give middle y =
        // 1, so the box spans y 0 to 2 with its bottom on the origin.
        Vec3 middle = new Vec3(-0.5f * c.x * size.x, -0.5f * c.y * size.y, -0.5f * c.z * size.z);
        box.setBounds(BBox.fromCenterAndSize(middle, size));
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
