package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;

/**
 * A double-headed arrow that can be resized after it is built.
 */
public interface TwoHeadedArrow {

  BranchGroup getBranchGroup();

  /**
   * Resizes to the given shaft radius and overall height.
   */
  void update(float radius, float height);

  /**
   * Set the color
   *
   * @param color the color
   */
  void setColor(Color3f color);

}
