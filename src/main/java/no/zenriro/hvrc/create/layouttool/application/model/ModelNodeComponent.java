/*
 * Extracts a single node of a loaded model, found by a path string, and keeps it without its
 * children under a private branch group attached to the owner's TransformComponent content.
 * Changing url or nodePath reloads the scene and replaces the node. Nothing is shown for a model
 * root, for an object flagged as holding no geometry, or while either string is empty.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.loaders.Scene;

/**
 * Component that is similar to ModelComponent in that it extracts geometry, but
 * where only a single node of the model, without its children, is kept.
 *
 *
 */
public class ModelNodeComponent extends LTComponent {

    private static final Logger log = Logger.getLogger(ModelNodeComponent.class.getName());
    public final Property<Boolean> isModelRoot = addObjectProperty("isModelRoot", false);
    public final Property<Boolean> containsGeometry = addObjectProperty("containsGeometry", true);
    public final Property<String> url = addObjectProperty("url", "");
    public final Property<String> nodePath = addObjectProperty("nodePath", "");
    private final BranchGroup root = SGUtils.createBranchGroup();

    @Override
    public void update() {
        root.detach();
        if (transformObject != null) {
            transformObject.getComponent(TransformComponent.class).getContent().addChild(root);
        }
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == this.url || evt.getSource() == this.nodePath) {
            replaceModel();
        }
    }

    private void replaceModel() {
        // The old node is removed before any check, so every early return leaves the root empty.
        root.removeAllChildren();
        if (isModelRoot.get()) {
            return;
        }

        if (!containsGeometry.get() || url.get().isEmpty() || nodePath.get().isEmpty()) {
            return;
        }
        Scene scene = AddToSceneFactory.load(url.get());
        if (scene != null) {
            Node modelNode = getNode(scene.getSceneGroup(), nodePath.get());
            if (modelNode != null) {
                // The node is detached from the freshly loaded scene and stripped of its children,
                // so only that node itself is inserted.
                SGUtils.detachLive(modelNode);
                if(modelNode instanceof Group) {
                    ((Group) modelNode).removeAllChildren();
                }
                SGUtils.insertChildLive(root, SGUtils.wrapInBrancGroup(new Node[]{modelNode}), 0);
            } else {
                log.log(Level.WARNING, "Could not find scene graph path for: \"{0}\"", nodePath.get());
            }
        }
    }

    public static Node getNode(Group root, String nodePath) {
        // Path segments are child indices, each ended by ';', and an 'x' after a separator ends
        // the walk: "2;0;x" takes child 2, then that group's child 0, and returns it. A path
        // without ';', an index past the child count, or a non-group in the middle gives null, and
        // a non-numeric index throws NumberFormatException.
        int sep = nodePath.indexOf(';');
        if (sep != -1) {
            int ch = Integer.parseInt(nodePath.substring(0, sep));
            String rest = nodePath.substring(sep + 1, nodePath.length());
            if (ch < root.numChildren()) {
                Node child = root.getChild(ch);
                if (child != null) {
                    if (rest.startsWith("x")) {
                        return child;
                    } else if (!rest.isEmpty() && child instanceof Group) {
                        return getNode((Group) child, rest);
                    }
                }
            }
        }
        return null;
    }
}
