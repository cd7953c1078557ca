/*
 * Flattens a Java 3D graph by lifting the children of BranchGroups and identity TransformGroups
 * into their parent, skipping nodes in a given set. It also detaches lights whose color is black.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import java.util.Set;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

public class RedundancyRemover {

  /**
   * Without breaking the tree. removes the redundant nodes. processed set identifies the subgraphs already processed.
   */
  public static void removeRedundantNodes(Node n, Set<?> processed) {
    if (n instanceof Group) {
      Group group = (Group) n;
      for (int i = 0; i < group.numChildren(); i++) {
        // Children are flattened bottom-up first, so a removed child's own children are already
        // final when they are lifted.
        removeRedundantNodes(group.getChild(i), processed);
      }
      // Walking backwards keeps lower indexes valid after removeChild, and lifted children
      // appended at the end are not visited again.
      for (int i = group.numChildren() - 1; i >= 0; i--) {
        Node c = group.getChild(i);
        if (canRemove(c, processed)) {
          Group cContainer = (Group) c;
          // Each child is removed before it is added, since a node can have only one parent;
          // taking them from the end reverses their order.
          for (int j = cContainer.numChildren() - 1; j >= 0; j--) {
            Node g = cContainer.getChild(j);
            cContainer.removeChild(j);
            group.addChild(g);
          }
          group.removeChild(i);
        }
      }
    } else if (n instanceof Link) {
      System.err.println("Links not supported");
    }
  }

  /** A node is removable if it is not processed and is a branch group or an identity transform group */
  public static boolean canRemove(Node c, Set<?> processed) {
    if (processed.contains(c))
      return false;
    if (c instanceof BranchGroup)
      return true;
    if (c instanceof TransformGroup) {
      return SGUtils.getTransform((TransformGroup) c).equals(new Mat4());
    }
    return false;
  }

  public static void removeRedundantLights(BranchGroup root) {
    for (Light light : SGUtils.getNodesByType(root, Light.class)) {
      if (new Vec3(SGUtils.getColor(light)).lengthSquared() == 0f) {
        SGUtils.detachLive(light);
      }
    }
  }


}
