package no.zenriro.hvrc.utils.j3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * Keeps track of named nodes found in model file. Could be even better if we
 * keep references to world transforms for much faster lookup.
 */
public class NamedNodes {

    /**
     * Clones the whole scene and finds each named node's clone by its position in traversal. This
     * relies on both traversals visiting nodes in the same order. Names whose node is not under
     * the scene group are skipped.
     */
    public static NamedNodes createCloneFrom(Scene scene) {
        Hashtable na = scene.getNamedObjects();
        BranchGroup original = scene.getSceneGroup();
        BranchGroup cloned = (BranchGroup) original.cloneTree(true);
        List<Node> origNamed = Arrays.asList(SGUtils.getNodesByType(scene.getSceneGroup(), Node.class));
        List<Node> clonedNodes = Arrays.asList(SGUtils.getNodesByType(cloned, Node.class));
        List<NamedNode> namedClonedNodes = new ArrayList<>();
        for (Object name : na.keySet()) {
            int idx = origNamed.indexOf((Node) na.get(name));
            if (idx >= 0) {
                namedClonedNodes.add(new NamedNode((String)name, clonedNodes.get(idx)));
            }
        }
        return new NamedNodes(cloned, namedClonedNodes);
    }

    /**
     * Shared placeholder returned for unknown names or nodes, so callers can read .node or .name
     * without a null check; both fields are null.
     */
    private static final NamedNode NULL = new NamedNode(null, null);

    public static class NamedNode {

	public final String name;
	public final Node node;

	public NamedNode(String name, Node node) {
	    this.name = name;
	    this.node = node;
	}
    }

    public BranchGroup rootBG;
    private final Map<String, NamedNode> byName = new HashMap<>();
    private final Map<Node, NamedNode> byNode = new HashMap<>();

    /**
     * Construct from loaded model file (but with cloned nodes).
     *
     * @param rootBG
     * @param clonedNodes
     */
    public NamedNodes(BranchGroup rootBG, List<NamedNode> clonedNodes) {
        this.rootBG = rootBG;
        for (NamedNode clonedNode : clonedNodes) {
            addNamedNode(clonedNode);
        }
        // Allows the root to be detached after it goes live.
        rootBG.setCapability(BranchGroup.ALLOW_DETACH);
    }

    /**
     * A later entry with the same name or node replaces the earlier one in that map only; the
     * other map may still point to the old entry.
     */
    public final void addNamedNode(NamedNode nn) {
        byName.put(nn.name, nn);
        byNode.put(nn.node, nn);
    }

    /**
     * This method may be slow - use for testing only may be. Never call from
     * Java3D threads. Behavior is not defined if node is not connnected to
     * VWorldFile (which it would be of course).
     *
     * @param namedNode
     */
    public Mat4 getWorldTransform(String namedNode) {
	return getWorldTransform(namedNode, null);
    }

    public Mat4 getWorldTransform(String namedNode, Mat4 dfault) {
	// An unknown name yields the placeholder with a null node, so dfault is returned.
	Node node = getByName(namedNode).node;
        return (node != null) ? SGUtils.getWorldTransform(node) : dfault;
    }

    /**
     * See {@link #getWorldTransform(java.lang.String)}.
     *
     * @param namedNode
     */
    public Vec3 getWorldPosition(String namedNode) {
        return getWorldPosition(namedNode, null);
    }

    public Vec3 getWorldPosition(String namedNode, Vec3 dfault) {
        // Uses the one-argument form, so an unknown name gives a null transform and dfault is
        // returned.
        Mat4 transform = getWorldTransform(namedNode);
        return (transform != null) ? transform.getTranslation() : dfault;
    }

    /**
     * Get the named node if it is a TransformGroup, otherwise null.
     *
     * @param namedNode
     */
    public TransformGroup getTransformGroup(String namedNode) {
	NamedNode nn = getByName(namedNode);
        Node node = nn.node;
        return (node instanceof TransformGroup) ? (TransformGroup)node : null;
    }
    
    /**
     * @param name
     * @return The named node, or a placeholder with null name and node if the
     *         name is unknown. Never null
     */
    public NamedNode getByName(String name) {
	NamedNode namedNode = byName.get(name);
        return (namedNode != null) ? namedNode : NULL;
    }

    public NamedNode getByNode(Node node) {
	NamedNode namedNode = byNode.get(node);
        return (namedNode != null) ? namedNode : NULL;
    }
    
    public Node getNode(String name) {
	return getByName(name).node;
    }
    
    public List<NamedNode> getNamedNodes() {
	// A copy, in no defined order.
	return new ArrayList<>(byName.values());
    }

    public String getName(Node node) {
	return getByNode(node).name;
    }

    /**
     * @return a new map from node names to nodes
     */
    public Map<String, Object> getNameToNodeMap() {
	Map<String, Object> namedNodeMap = new HashMap<>();
        for (Map.Entry<String, NamedNode> entry : byName.entrySet()) {
            namedNodeMap.put(entry.getKey(), entry.getValue().node);
        }
	return namedNodeMap;
    }

}
