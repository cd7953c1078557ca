/*
 * Top-level HUD container whose BranchGroup bg is the group that child elements attach to. bg is
 * placed under the HUD system's group for the chosen screen anchor. Attaching to the world, and
 * any later ScreenAnchor change, calls reattach, which moves bg to that anchor group. Detaching
 * removes bg from its group.
 */
package no.zenriro.hvrc.vreng.hud2;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.vreng.hud.HUDSystem;
import no.zenriro.hvrc.vreng.hud.HUDTransform;
import no.zenriro.hvrc.vreng.j3d.Object3D;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

public class RootContainer extends HUDContainerInterface {
    /**
     * Defaults to TOP_LEFT; a change moves bg to the new anchor group through reattach.
     */
    public final Property<HUDTransform.ScreenAnchor> screenAnchor = addObjectProperty("ScreenAnchor",HUDTransform.ScreenAnchor.TOP_LEFT);

    public final Object3D widget = new Object3D();

    private TransformGroup imageTG = SGUtils.createTransformGroup();

    public final Property<Float> x = addObjectProperty("X",100f);
    public final Property<Float> y = addObjectProperty("Y", 100f);
    public final Property<Float> z = addObjectProperty("Z", 0f);
    public final Property<Float> rotation = addObjectProperty("Rotation", 0f);

    public final Property<Float> width = addObjectProperty("Width", 1f);
    public final Property<Float> height = addObjectProperty("Height", 1f);
    public final Property<Boolean> normaliseImage = addObjectProperty("NormaliseImage", false);

    public final Property<Boolean> visible=addMethod("Visible",widget);

    public final Property<Float> imageAnchorX = addObjectProperty("ImageAnchorX", 0f);

    public final Property<Float> imageAnchorY = addObjectProperty("ImageAnchorY", 0f);

    /**
     * Group that child HUD elements attach to; returned by getBG().
     */
    private final BranchGroup bg = SGUtils.createBranchGroup();

    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == screenAnchor){
            reattach();
        } else if (evt.getSource() == imageAnchorX || evt.getSource() == imageAnchorY){
            updateImageAnchorTG();
        }
    }

    private void updateImageAnchorTG() {
        // Image anchoring currently has no effect.
    }

    @Override
    public BranchGroup getBG() {
        return bg;
    }

    @Override
    protected void attachedToWorld() {
        reattach();
    }

    private void reattach() {
        // Precondition: the component is in a world that has a HUDSystem, since both lookups are
        // used without checks.
        setParent(bg, getWorld().getSystem(HUDSystem.class).getScreenAnchorGroup(screenAnchor.get()));
    }

    /**
     * Reparents node under group: does nothing if it is already there, otherwise detaches it from
     * any current parent with SGUtils.detachLive and then adds it; group must not be null.
     */
    public static void setParent(Node node, Group group) {
        if (node.getParent() == group)
            return;
        if (node.getParent() != null){
            SGUtils.detachLive(node);
        }
        group.addChild(node);
    }

    @Override
    protected void willBeDetachedFromWorld() {
        bg.detach();
    }

}
