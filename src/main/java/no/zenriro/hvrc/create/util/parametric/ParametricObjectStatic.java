package no.zenriro.hvrc.create.util.parametric;

import org.jogamp.vecmath.Tuple3f;

/**
 * Interface representing a build-in object of any kind. It has some properties
 * allowing for constructing a scene graph view in hierarchical fashion (e.g.
 * objects with the 'Architectural' category are listed in the 'Architectural'
 * part of the list).
 *
 * @see TexturedObject
 * @deprecated represents legacy system
 */
@Deprecated
public interface ParametricObjectStatic {
  /**
   * Returns the Java3D scene graph (BranchGroup) of the object.
   * 
   * @return BranchGroup
   */
  Object getObject();

  /**
   * Gets the physical dimensions/size of the object.
   * 
   * @return dimensions of the object as vector
   */
  Tuple3f getDimensions();

  /**
   * Gets the width of the object.
   * 
   * @return Width of object.
   */
  float getWidth();

  /**
   * Gets the height of the object.
   * 
   * @return Height of object.
   */
  float getHeight();

  /**
   * Gets the depth of the object.
   * 
   * @return Depth of object.
   */
  float getDepth();
}
