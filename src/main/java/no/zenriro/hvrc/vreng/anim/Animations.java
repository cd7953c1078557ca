/*
 * Groups loaded joint interpolators into named animations and poses a model's TransformGroup nodes
 * by name. The constructor builds one JointAnimation per TimeSensor, each holding Joints keyed by
 * joint name; update then maps a time onto a normalized cycle position and writes interpolated
 * transforms back to matching nodes.
 */
package no.zenriro.hvrc.vreng.anim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

/**
 * A collection of animations and joints data.
 * 
 */
public class Animations {
  Map<String, JointAnimation> namedAnimations = new HashMap<String, JointAnimation>();

  public Animations(List<JointInterpolator> interpolators) {
    // Interpolators are grouped by the TimeSensor they were linked to, so all interpolators
    // sharing a sensor form one animation named after the first one seen.
    Map<TimeSensor, JointAnimation> animMap = new HashMap<TimeSensor, JointAnimation>();
    for (JointInterpolator interp : interpolators) {
      TimeSensor timeSensor = interp.timeSensor;
      JointAnimation animation = animMap.get(timeSensor);
      if (animation == null) {
        animation = new JointAnimation();
        animation.timeSensor = timeSensor;
        animation.name = interp.animationName;
        animMap.put(timeSensor, animation);
        // A repeated name replaces the earlier entry in namedAnimations, leaving only the later
        // animation reachable by name.
        if (namedAnimations.put(animation.name, animation) != null) {
          System.err.println("Duplicate animation name " + animation.name);
        }
      } else if (!animation.name.equals(interp.animationName)) {
        System.err.println("Interpolator animation name don't match! " + animation.name + " "
            + interp.animationName);
      }
      // Position and orientation interpolators for the same joint share one Joint; a second
      // interpolator of the same kind overwrites the first.
      Joint joint = animation.joints.get(interp.jointName);
      if (joint == null) {
        joint = new Joint();
        joint.name = interp.jointName;
        animation.joints.put(interp.jointName, joint);
      }
      if (interp instanceof PositionInterpolator) {
        joint.posInterp = (PositionInterpolator) interp;
      } else if (interp instanceof OrientationInterpolator) {
        joint.rotInterp = (OrientationInterpolator) interp;
      }
    }
  }

  public List<String> getAnimationNames() {
    return new ArrayList<String>(namedAnimations.keySet());
  }

  /**
   * Updates the transform of the nodes according to the animation time and the joints in the model
   * (named nodes other than joints are ignored).
   * 
   * @param time  the animation time in seconds; wrapped around the cycle interval of the animation.
   */
  public void update(String animationName, Map<String, Node> namedObjects, float time) {
    JointAnimation animation = namedAnimations.get(animationName);
    if (animation == null) {
      return;
    }
    TimeSensor timeSensor = animation.timeSensor;
    // A zero cycle interval falls back to 1 so the division below cannot be by zero.
    float cycleInterval = timeSensor.cycleInterval != 0 ? timeSensor.cycleInterval : 1f;

    // Negative times are shifted up by whole cycles: with cycleInterval 2 and time -3, ceil(1.5)=2
    // adds 4 giving 1, so t = 0.5.
    if (time < 0) {
      time += cycleInterval * Math.ceil(Math.abs(time) / cycleInterval);
    }
    float t = (time % cycleInterval) / cycleInterval;
    for (String jointName : animation.joints.keySet()) {
      Joint joint = animation.joints.get(jointName);
      Node node = namedObjects.get(jointName);
      if (node instanceof TransformGroup) {
        TransformGroup node3D = (TransformGroup) node;
        // Position is applied before rotation onto the node's current transform, then written
        // back; names missing from namedObjects or not TransformGroups are skipped.
        Mat4 mat = SGUtils.getTransform(node3D);
        if (joint.posInterp != null) {
          joint.posInterp.apply(mat, t);
        }
        if (joint.rotInterp != null) {
          joint.rotInterp.apply(mat, t);
        }
        node3D.setTransform(mat);
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (JointAnimation anim : namedAnimations.values()) {
      sb.append(anim.name).append("\n");
      for (Joint joint : anim.joints.values()) {
        sb.append("  ").append(joint.name);
        if (joint.posInterp != null) {
          sb.append(" pos");
        }
        if (joint.rotInterp != null) {
          sb.append(" rot");
        }
        sb.append("\n");
      }
    }
    return sb.toString();
  }
}
