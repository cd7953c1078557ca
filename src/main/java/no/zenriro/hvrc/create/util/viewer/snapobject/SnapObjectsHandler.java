/*
 * Keeps the snap-box nodes found in the most recent named-node table in static state shared by all
 * callers, and toggles their visibility. checkIfSnapObject must run first, because it resets and
 * refills the list and flag that isSnapObject, getSnapBoxList and the no-argument
 * setSnapBoxesVisible read. Visibility is set by walking each node's subtree and giving every
 * shape a cloned appearance whose rendering attributes carry the new visible flag.
 */
package no.zenriro.hvrc.create.util.viewer.snapobject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;

public class SnapObjectsHandler {

    private static List<Node> snapBoxList = new ArrayList<>();

    private static boolean snapObject = false;

    /**
     * Iterates through the hashtable given and checks if the object has snap boxes, if so, the class variable snapObject
     * is set to true.
     */
    public static boolean checkIfSnapObject(Hashtable hashtable) {
        // Both are reset before the null check, so a null table also clears the previous result.
        snapObject = false;
        snapBoxList.clear();
        if (hashtable == null) {
            return false;
        }
        for (Enumeration en = hashtable.keys(); en.hasMoreElements();) {
            Object obj = en.nextElement();
            if (obj == null || !(obj instanceof String)) {
                continue;
            }
            // Only String keys with either snap-box prefix count. Their values must be Nodes, and
            // the list order follows the table's key enumeration.
            if (((String) obj).startsWith(SnapBoxIDs.SNAP_BOX_ID)
                    || ((String) obj).startsWith(SnapBoxIDs.SNAP_BOX_4_ID)) {
                snapObject = true;
                Node snapBoxNode = (Node) hashtable.get(obj);
                snapBoxList.add(snapBoxNode);
            }
        }

        return snapObject;
    }

    public static boolean isSnapObject() {
        return snapObject;
    }

    public static void setSnapBoxesVisible(boolean visible) {
        for (Node snapBox : snapBoxList) {
            setSnapBoxVisible(snapBox, visible);
        }
    }

    public static void setSnapBoxesVisible(List<Node> list, boolean visible) {
        for (Node snapBox : list) {
            setSnapBoxVisible(snapBox, visible);
        }
    }

    public static List<Node> getSnapBoxList() {
        // The shared list itself is returned, so callers see later refills and can change it.
        return snapBoxList;
    }

    public static void setSnapBoxVisible(Node node, boolean visible) {
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.numChildren(); i++) {
                Node child = group.getChild(i);
                setSnapBoxVisible(child, visible);
            }
        } else if (node instanceof Shape3D) {
            Shape3D shape = (Shape3D) node;
            Appearance appearance = shape.getAppearance();
            // Shapes without an appearance are left unchanged.
            if (appearance != null) {
                // we need to clone this, as the appearance can be shared
                appearance = (Appearance) appearance.cloneNodeComponent(true);
                // The copy loses its transparency attributes, so a shown box renders opaque.
                if (appearance.getTransparencyAttributes() != null) {
                    appearance.setTransparencyAttributes(null);
                }
                RenderingAttributes ra = appearance.getRenderingAttributes();
                if (ra == null) {
                    ra = new RenderingAttributes();
                    appearance.setRenderingAttributes(ra);
                }
                ra.setVisible(visible);
                shape.setAppearance(appearance);
            }
        }
    }
}
