/*
 * Defers adding a node to a group until Java 3D's behavior scheduler calls processStimulus on the
 * next frame. The behavior sits in its own BranchGroup under the same parent, and after one wakeup
 * it detaches itself.
 */
package no.zenriro.hvrc.create.modelbank.viewer;

import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.Point3d;

class AddNodeBehavior extends Behavior {
  private final Group parent;
  private final Node node;
  /**
   * Zero elapsed frames makes the wakeup fire on the next frame.
   */
  private final WakeupOnElapsedFrames criterion = new WakeupOnElapsedFrames(0);
  private BranchGroup bg;

  AddNodeBehavior(Group parent, Node node) {
    this.parent = parent;
    this.node = node;

    bg = SGUtils.wrapInBrancGroup(new Node[] {this});

    if (parent != null) {
      parent.addChild(bg);
    }

    // An infinite scheduling sphere keeps the behavior active wherever the view is.
    setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
    setEnable(true);
  }

  public void initialize() {
    wakeupOn(criterion);
  }

  public void processStimulus(Iterator<WakeupCriterion> iterator) {
    if ((parent != null) && (node != null)) {
      // If either capability is missing, the node is skipped rather than letting addChild throw
      // CapabilityNotSetException on a live group.
      if (parent.getCapability(BranchGroup.ALLOW_CHILDREN_EXTEND)
          && parent.getCapability(BranchGroup.ALLOW_CHILDREN_WRITE)) {
        parent.addChild(node);
      }
    }
    // This runs whether or not the node was added. Without a new wakeupOn call, the behavior fires
    // only once.
    bg.detach();
    setEnable(false);
    bg = null;
  }
}
