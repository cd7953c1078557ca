package no.zenriro.hvrc.utils.j3d.vrmlexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.TransformGroup;

/** A snippet of a scene graph, with redundant nodes removed */

class PrunedNode {
  /** Java3D scene graph node from which this is pruned */
  Node node;
  /** Java3D scene graph children, potentially < number of children of {@link #node} */
  List<PrunedNode> children = new ArrayList<PrunedNode>();

  PrunedNode(final Node node) {
    this.node = node;
  }

  /** Create a pruned version of the scene graph starting at the given node, for export */
  public static PrunedNode createPrunedGraph(final Node node, final Function<Node, Boolean> canRemoveUser,
      final Set<Switch> visibleSwitches) {
    PrunedNode prunedNode = createGraph(node, visibleSwitches);
    removeRedundantNodes(prunedNode, canRemoveUser, visibleSwitches);
    return prunedNode;
  }

  /**
   * Mirrors the whole subtree. A Switch in visibleSwitches keeps all its children; any other group
   * keeps only children that SGUtils reports as selected. Null children are skipped, but a null
   * root throws.
   */
  private static PrunedNode createGraph(final Node node, final Set<Switch> visibleSwitches) {
    if (node == null) {
      throw new IllegalArgumentException();
    }
    PrunedNode prunedNode = new PrunedNode(node);
    if (node instanceof Group) {
      Group group = (Group) node;
      for (int i = 0; i < group.numChildren(); i++) {
        Node child = group.getChild(i);
        if (child != null) {
          if (visibleSwitches.contains(group) || SGUtils.isSwitchChildSelected(child)) {
            prunedNode.children.add(createGraph(child, visibleSwitches));
          }
        }
      }
    }
    return prunedNode;
  }

  /** Removes nodes that are likely to be redundant, that is
   * Switch and BranchGroup nodes, and TransformGroup nodes that have identity transform */
  public static void removeRedundantNodes(final PrunedNode node, final Function<Node, Boolean> canRemoveUser,
      final Set<Switch> visibleSwitches) {
    // Recursion deeper into the structure first, so that promoted children are already pruned
    for (PrunedNode pn : node.children) {
      removeRedundantNodes(pn, canRemoveUser, visibleSwitches);
    }
    // Walks backwards so removing index i does not shift children not yet checked. Promoted
    // grandchildren go to the end of the list, above i, so they are not checked again here; the
    // recursion already pruned them. This reorders the children.
    for (int i = node.children.size() - 1; i >= 0; i--) {
      PrunedNode child = node.children.get(i);
      if (canRemove(child.node, canRemoveUser, visibleSwitches)) {
        node.children.addAll(child.children);
        node.children.remove(i);
      }
    }
  }

  /** Checks whether we should remove the given node in order to prune the graph */
  public static boolean canRemove(final Node node, final Function<Node, Boolean> canRemoveUser, final Set<Switch> visibleSwitches) {
    // A true result from the callback always keeps the node, whatever its type.
    if (canRemoveUser != null && canRemoveUser.apply(node)) {
      return false; // the caller wants to keep this node
    }
    // This uses the live Java3D parent, not the parent in the pruned tree.
    if (visibleSwitches.contains(node.getParent())) {
      return false; // children of the given Switch nodes are always kept
    }
    if (node instanceof Switch) {
      return true;
    }
    if (node instanceof BranchGroup) {
      return true;
    }
    if (node instanceof TransformGroup) {
      // Only an exact match with a default Mat4 makes the node removable. A transform that differs
      // even slightly keeps its node.
      return SGUtils.getTransform((TransformGroup) node).equals(new Mat4());
    }
    return false;
  }
}
