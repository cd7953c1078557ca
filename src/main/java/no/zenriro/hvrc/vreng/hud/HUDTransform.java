/*
 * Places a HUDImage on screen as a widget under one of HUDSystem's anchor groups. The widget's
 * local transform combines the X, Y, Z translation, a rotation in degrees about Z, and a scale
 * taken from Width and Height. Inside it, imageTG shifts the image so that its chosen anchor point
 * sits at the widget origin. propertyChange sends each property change to reattaching,
 * re-anchoring, swapping the image or rebuilding the transform. A listener on the current image
 * reruns the transform and anchor updates when the image itself changes.
 */
package no.zenriro.hvrc.vreng.hud;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.hud.AnchorGroups;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.Object3D;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.TransformGroup;

@I18N
public class HUDTransform extends SimulationComponent {
    /**
     * The widget is the node that moves between anchor groups, and imageChanged replaces its
     * content.
     */
    public final Object3D widget = new Object3D(this, SGUtils.createBranchGroup());
    /**
     * Starts empty and is replaced for each new image, so updateImageAnchorTG always writes to the
     * current one.
     */
    private TransformGroup imageTG = SGUtils.createTransformGroup();

    public final Property<Float> x = addObjectProperty("X", 100.0f);
    public final Property<Float> y = addObjectProperty("Y", 100.0f);
    public final Property<Float> z = addObjectProperty("Z", 0.0f);
    public final Property<Float> rotation = addObjectProperty("Rotation", 0.0f);
    public final Property<Float> width = addObjectProperty("Width", 1.0f);
    public final Property<Float> height = addObjectProperty("Height", 1.0f);
    /**
     * When true, Width and Height give a target size and are divided by the image's own size in
     * getScale.
     */
    public final Property<Boolean> normaliseImage = addObjectProperty("NormaliseImage", false);
    public final Property<Boolean> visible = addMethod("Visible", widget);
    public final Property<ScreenAnchor> screenAnchor = addObjectProperty("ScreenAnchor", ScreenAnchor.TOP_LEFT);
    public final Property<Float> imageAnchorX = addObjectProperty("ImageAnchorX", 0.0f);
    public final Property<Float> imageAnchorY = addObjectProperty("ImageAnchorY", 0.0f);
    public final Property<HUDImage> image = addObjectProperty("Image", HUDImage.class);

    /**
     * Registered only on the current image, so changes in the image's size move and re-anchor this
     * widget.
     */
    private PropertyChangeListener imageListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateTransform();
            updateImageAnchorTG();
        }
    };
    
    /**
     * Each HUD anchor wraps the AnchorGroups anchor whose group the widget is added to; toString
     * gives the localised name.
     */
    public enum ScreenAnchor {
        TOP_LEFT(AnchorGroups.Anchor.TOP_LEFT), TOP_CENTER(AnchorGroups.Anchor.TOP_CENTER), TOP_RIGHT(AnchorGroups.Anchor.TOP_RIGHT),
        LEFT(AnchorGroups.Anchor.LEFT), CENTER(AnchorGroups.Anchor.CENTER), RIGHT(AnchorGroups.Anchor.RIGHT),
        BOTTOM_LEFT(AnchorGroups.Anchor.BOTTOM_LEFT), BOTTOM_CENTER(AnchorGroups.Anchor.BOTTOM_CENTER), BOTTOM_RIGHT(AnchorGroups.Anchor.BOTTOM_RIGHT);
        
        public final AnchorGroups.Anchor anchor;
        
       private ScreenAnchor(AnchorGroups.Anchor anchor) {
           this.anchor = anchor;
       }
       
        @Override
        public String toString() {
            return HUDI18N.get(name());
        }
    }

    @Override
    protected void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() == screenAnchor) {
            reattach();
        } else if (event.getSource() == imageAnchorX || event.getSource() == imageAnchorY) {
            updateImageAnchorTG();
        } else if (event.getSource() == image) {
            // The old image loses the listener so that it no longer drives this transform; the new
            // image gets a weak one.
            if (event.getOldValue() instanceof HUDImage) {
                ((HUDImage) event.getOldValue()).removePropertyListener(imageListener);
            }
            HUDImage newImage = image.get();
            if (newImage != null) {
                newImage.addWeakPropertyListener(imageListener);
            }
            imageChanged();
        } else {
            updateTransform();
        }
    }

    private void reattach() {
        HUDSystem hudSystem = getSystem(HUDSystem.class);
        if (hudSystem != null) {
            Group parent = hudSystem.getScreenAnchorGroup(screenAnchor.get());
            // The widget moves only when the anchor group differs, which avoids needlessly
            // detaching it from the group it already sits in.
            if (parent != widget.getParent()) {
                widget.detach();
                parent.addChild(widget);
            }
        } else {
            // Without a HUDSystem there is no anchor group, so the widget is taken off the scene.
            widget.detach();
        }
    }

    @Override
    protected void attachedToWorld() {
        // The transform and the anchor offset are applied before attaching, so the widget appears
        // already in place.
        updateTransform();
        updateImageAnchorTG();
        reattach();
    }

    @Override
    protected void willBeDetachedFromWorld() {
        widget.detach();
    }

    public void imageChanged() {
        HUDImage newImage = image.get();
        if (newImage != null) {
            // A scene-graph node can have only one parent, so the image root leaves any previous
            // holder before it is wrapped in a fresh imageTG.
            newImage.getRootBG().detach();
            imageTG = SGUtils.createTransformGroup(new Mat4(), newImage.getRootBG());
            updateImageAnchorTG();
            widget.replaceContent(SGUtils.wrapInBrancGroup(imageTG));
            // The scale depends on the image size only when normalising, so only then does a new
            // image change it.
            if (normaliseImage.get()) {
                updateTransform();
            }
        } else {
            // With no image, the widget shows an empty branch group.
            widget.replaceContent(SGUtils.createBranchGroup());
        }
    }

    private void updateTransform() {
        Mat4 t = new Mat4();
        t.setTranslation(new Vec3(x.get(), y.get(), z.get()));
        t.setEulerDeg(new Vec3(0, 0, rotation.get()));
        t.setScale(getScale());
        widget.setLocalTransform(t);
    }

    private Vec3 getScale() {
        Vec3 scale = new Vec3(1, 1, 1);
        HUDImage newImage = image.get();
        // Example: with Width 200, normalising on and an image 50 wide, scale.x is 4; with
        // normalising off it is 200; with no image the divisor is 1.
        scale.x = width.get() / (normaliseImage.get() ? ((newImage != null) ? newImage.getWidth() : 1) : 1);
        scale.y = height.get() / (normaliseImage.get() ? ((newImage != null) ? newImage.getHeight() : 1) : 1);
        return scale;
    }

    private void updateImageAnchorTG() {
        HUDImage newImage = image.get();
        if (newImage != null) {
            // The offset is (-a - 1) / 2 times the size: an anchor of -1 gives 0, 0 gives -w/2 and
            // 1 gives -w, so for w 100 and an anchor of 0 the image shifts by -50.
            imageTG.setTransform(new Mat4().translate((-imageAnchorX.get() - 1) / 2 * newImage.getWidth(),
                    (-imageAnchorY.get() - 1) / 2 * newImage.getHeight(), 0));
        }
    }
}
