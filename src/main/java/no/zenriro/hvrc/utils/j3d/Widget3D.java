/*
 * Wraps content in a BranchGroup, then a TransformGroup, then a Switch, so that one object can be
 * moved, shown, hidden or detached as a unit. Content always sits under the Switch and the
 * transform is applied above it. Visibility flips the Switch between all children and none.
 */
package no.zenriro.hvrc.utils.j3d;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class Widget3D extends BranchGroup {
    private TransformGroup tg;
    private Switch visibleSwitch;

    /**
     * Leaves tg and visibleSwitch null, so a subclass must call init before any other method is
     * used.
     */
    protected Widget3D() {
    }
    public Widget3D(Node content) {
        init(content);
    }

    protected void init(Node content) {
        visibleSwitch = SGUtils.createSwitch();
        if ( content != null )
            visibleSwitch.addChild(content);

        tg = SGUtils.createTransformGroup();
        tg.addChild(visibleSwitch);

        // ALLOW_DETACH lets the whole widget be removed from a live scene graph later.
        setCapability(BranchGroup.ALLOW_DETACH);
        addChild(tg);

        setVisible(true);
        // Runs after the tree is built, so every node present now gets ALLOW_PICKABLE_WRITE,
        // content included. Nodes added later through addContent or create are not visited.
        setAllowPickableWrite(this);
    }

    public TransformGroup getTransformGroup() {
        return tg;
    }

    public void setTransform(Transform3D t3d) {
        tg.setTransform(t3d);
    }

    /**
     * Returns the local transform of this node
     */
    public Mat4 getTransform() {
        return SGUtils.getTransform(tg);
    }

    /**
     * Returns the world transformation of this node.
     */
    public Mat4 getWorldTransform() {
        return SGUtils.getWorldTransform(visibleSwitch);
    }

    public void setVisible(boolean visible) {
        // Skips the Switch update when the widget is already in the requested state.
        if (visible != isVisible()){
            visibleSwitch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
        }
    }
    public boolean isVisible() {
        return visibleSwitch.getWhichChild() == Switch.CHILD_ALL;
    }

    public void addContent(Node childNode) {
        visibleSwitch.addChild(childNode);
    }
    public void removeAllContent() {
        visibleSwitch.removeAllChildren();
    }
    public Group getContentParent() {
        return visibleSwitch;
    }


    private void setAllowPickableWrite(Node root) {
        Node[] nodes = SGUtils.getNodesByType(root, Node.class);
        for (Node node : nodes) {
            node.setCapability(Node.ALLOW_PICKABLE_WRITE);
        }
    }

    public static Widget3D create(Node... content) {
        Widget3D widget =  new Widget3D(null);
        for (Node node : content) {
            widget.addContent(node);
        }
        return widget;
    }
}
