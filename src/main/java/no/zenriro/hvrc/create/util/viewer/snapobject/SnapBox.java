/*
 * Wraps a scene-graph node that marks a snap point, tags it with an integer type from SnapBoxIDs,
 * and records which other SnapBox, if any, is attached to it. Changes to the attachment are pushed
 * to one optional listener. Static helpers map a node name prefix to a type and prepare a snap-box
 * node before it goes live, so that SnapObjectsHandler can later change its appearance and
 * visibility.
 */
package no.zenriro.hvrc.create.util.viewer.snapobject;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

public class SnapBox {

    private Node snapBox;
    private int snapBoxType;
    /**
     * Null means the box is free, and isOccupied reads only this field.
     */
    private SnapBox snappedTo;
    private SnapBoxListener listener;

    public interface SnapBoxListener {
        public void notifySnappedToHasChanged(SnapBox snappedTo);
    }

    public SnapBox(Node snapBox, int snapBoxType) {
        this.snapBox = snapBox;
        this.snapBoxType = snapBoxType;
        this.snappedTo = null;
    }

    /**
     * The listener is told on every call, even when null is passed to detach or the value is
     * unchanged.
     */
    public void setSnappedTo(SnapBox snappedTo) {
        this.snappedTo = snappedTo;
        if (listener != null)
            listener.notifySnappedToHasChanged(snappedTo);
    }

    public SnapBox getSnappedTo() {
        return snappedTo;
    }

    public Node getSnapBox() {
        return snapBox;
    }

    public int getSnapBoxType() {
        return snapBoxType;
    }

    public boolean isOccupied() {
        return (snappedTo != null);
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setSnapBoxListener(SnapBoxListener listener) {
        this.listener = listener;

    }

    public String toString() {
        return "SnapBox: type = " + snapBoxType + ", is occupied = " + isOccupied();
    }

    /**
     * Sets the capabilities of the SnapBox 3D object and its children.
     */
    public static void setSnapBoxNodeCapabilities(final Node node) {
        SGUtils.executeOnLiveNode(node, () -> setSnapCapabilities(node));
    }

    private static void setSnapCapabilities(Node node) {
        // Java 3D refuses capability changes on live or compiled nodes, so such subtrees are left
        // as they are.
        if (node == null || node.isLive() || node.isCompiled()) {
            return;
        }
        node.setPickable(false);
        node.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
        node.setCapability(Node.ALLOW_PICKABLE_WRITE);
        if (node instanceof Group) {
            Group group = (Group) node;
            // An empty group gets an empty Shape3D child, which the loop below then prepares like
            // any other shape.
            if (group.numChildren() == 0) {
                group.addChild(new Shape3D());
            }
            node.setCapability(Group.ALLOW_CHILDREN_WRITE);
            node.setCapability(Group.ALLOW_CHILDREN_EXTEND);
            if (node instanceof TransformGroup) {
                node.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            }
            for (int i = 0; i < group.numChildren(); i++) {
                Node child = group.getChild(i);
                setSnapCapabilities(child);
            }
        }
        if (node instanceof Shape3D) {
            // Appearance write lets SnapObjectsHandler.setSnapBoxVisible assign its cloned
            // appearance later.
            node.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            node.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
            node.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
            Shape3D shape = (Shape3D) node;

            Appearance appearance = shape.getAppearance();
            if (appearance == null)
                appearance = new Appearance();

            // A new RenderingAttributes with visible write replaces any existing one, while a live
            // appearance is kept unchanged.
            if (!appearance.isLive()) {
                appearance.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
                appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

                RenderingAttributes ra = new RenderingAttributes();
                ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
                appearance.setRenderingAttributes(ra);
            }
            shape.setAppearance(appearance);

        }

    }

    /**
     * Get the "snap box" type from its name.
     */
    public static int getSnapBoxType(String name) {
        // For example, snapBoxRight gives SNAP_BOX_1, snap4Box2 gives SNAP_BOX_4, and null or any
        // other name gives -1. A name starting with snapBox cannot also start with snap4Box, so
        // the order of the tests does not change the result.
        int snapBoxType = -1;
        if (name != null) {
            if (name.startsWith(SnapBoxIDs.SNAP_BOX_ID))
                snapBoxType = SnapBoxIDs.SNAP_BOX_1;
            else if (name.startsWith(SnapBoxIDs.SNAP_BOX_4_ID))
                snapBoxType = SnapBoxIDs.SNAP_BOX_4;
        }
        return snapBoxType;
    }

}
