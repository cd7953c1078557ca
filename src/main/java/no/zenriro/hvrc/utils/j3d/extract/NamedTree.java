/*
 * Splits a loaded scene graph into subtrees at every named node, and can later nest them again
 * into a fresh graph. The constructor inverts the name map and walks the graph breadth-first from
 * the scene root. Each Tree stops its walk at a named node, where it starts a child Tree and
 * queues it. Each Tree records its transform relative to its parent Tree while the original graph
 * is still intact, and only after all trees exist are their roots passed to SGUtils.detachLive.
 * Tree.rebuild then reassembles the pieces, wrapping roots in transform groups where needed.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.PluggableLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.loaders.Scene;

/** 
 * Imported file with named objects. Exists to facilitate 
 * splitting and rebuilding the scene.
 */
public class NamedTree {

  private final Map<String, Object> namedObjects;
  private final Map<Object, String> objectNames;

  /** Tree for the scene group */
  public final Tree root;
  public final List<Tree> processed = new ArrayList<Tree>();

  /**
   * Loads a model file, prints its node count and the number of trees produced, and shows the
   * rebuilt scene in a viewer.
   */
  public static void main(String[] args) {
    try {
      Scene scene = PluggableLoader.load(new File("C:\\Users\\someuser\\Documents\\vrdev\\trainingeditor\\data\\models\\room\\bunker\\bunker.wrl").toURI().toURL());
      System.out.println("nodes: " + SGUtils.getNodesByType(scene.getSceneGroup(), Node.class).length);
      @SuppressWarnings({"unchecked", "rawtypes"}) Hashtable nam = scene.getNamedObjects();
      @SuppressWarnings("unchecked") NamedTree tree = new NamedTree(scene.getSceneGroup(), nam);
      System.out.println(tree.processed.size());
      ObjectViewer.view(SGUtils.wrapInBrancGroup(tree.root.rebuild(new HashMap<String, Object>())));
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public NamedTree(BranchGroup scene, Map<String, Object> namedObjects) {
    this.namedObjects = namedObjects;
    objectNames = invert(namedObjects);
    Deque<Tree> queue = new ArrayDeque<Tree>();
    // The scene root keeps the identity transform, and its name is null unless the scene group
    // itself is in the map.
    root = new Tree(null, objectNames.get(scene), scene);
    queue.add(root);
    // build the tree, splitting at each named node
    for (Tree tree = queue.poll(); tree != null; tree = queue.poll()) {
      tree.traverseInorder(tree.rootNode, queue);
      processed.add(tree);
    }
    // detach all split roots from the original scene graph
    for (Tree tree : processed) {
      // Detaching runs in its own pass after all trees are built, so every Tree constructor could
      // still read world transforms through the full graph.
      SGUtils.detachLive(tree.rootNode);
    }
  }

  /**
   * If two names map to the same object, only the name iterated last is kept.
   */
  private static Map<Object, String> invert(Map<String, Object> map) {
    Map<Object, String> inv = new HashMap<Object, String>();
    for (Map.Entry<String, Object> en : map.entrySet()) {
      inv.put(en.getValue(), en.getKey());
    }
    return inv;
  }

  class Tree {
    Tree parent;
    String name;
    Node rootNode;
    List<Tree> children = new ArrayList<Tree>();
    Mat4 transform = new Mat4();
    /** world transform of the root node's parent */
    Mat4 worldTransform = new Mat4();

    Tree(Tree parent, String name, Node rootNode) {
      this.parent = parent;
      this.name = name;
      this.rootNode = rootNode;
      if (parent != null) {
        // Transforms are read from the root node's parent, and a node with no parent falls back to
        // a fresh BranchGroup.
        Node diffNode = rootNode.getParent() != null ? rootNode.getParent() : new BranchGroup();
        transform.set(Mat4.calculateDifference(SGUtils.getWorldTransform(diffNode), parent.worldTransform));
        worldTransform = SGUtils.getWorldTransform(diffNode);
        parent.children.add(this);
      }
    }

    private void traverseInorder(Node node, Collection<Tree> queue) {
      // The name check comes first, so this tree does not descend into a named Group. The rootNode
      // test stops a tree from splitting at its own root, and leaves other than links stay in this
      // tree's subgraph.
      if (node != rootNode && NamedTree.this.objectNames.containsKey(node)) {
        // named node found, split tree at this position
        queue.add(new Tree(this, NamedTree.this.objectNames.get(node), node));
      } else if (node instanceof Group) {
        Group group = (Group) node;
        for (int i = 0; i < group.numChildren(); i++) {
          traverseInorder(group.getChild(i), queue);
        }
      } else if (node instanceof Link) {
        System.err.println("Links not supported");
      }
    }

    /**
     * Rebuilds the scene graph from this tree, registering the named nodes in the given map.
     */
    public Node rebuild(Map<String, Object> namedObjects) {
      // root node
      if (rootNode instanceof Group && transform.equals(new Mat4())) {
        // optimization
      } else {
        // Non-Group roots and roots with a non-identity transform are wrapped, and rootNode is
        // replaced by the wrapper, so this Tree itself changes here.
        rootNode = SGUtils.createTransformGroup(transform, rootNode);
      }
      if (name != null) {
        // The map receives the node that may have been wrapped, not the original one.
        namedObjects.put(name, rootNode);
      }
      for (Tree child : children) {
        ((Group) rootNode).addChild(child.rebuild(namedObjects));
      }
      return rootNode;
    }

  }

}
