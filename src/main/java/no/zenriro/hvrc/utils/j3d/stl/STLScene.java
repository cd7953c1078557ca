package no.zenriro.hvrc.utils.j3d.stl;

import java.util.Hashtable;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Fog;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.Sound;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * A class that models an STL file that has been loaded from a file (i.e. a
 * mesh).
 *
 */
public class STLScene implements Scene {

  /**
   * The root group and the name table are kept as given. getNamedObjects returns this same table.
   */
  private final BranchGroup rootBG;
  private final Hashtable namedObjects;

  /**
   * Create an STLScene with the given root node.
   * @param rootBG the root of the STL scene
   * @param namedObjects named objects in the scene
   */
  public STLScene(BranchGroup rootBG, Hashtable namedObjects) {
    this.rootBG = rootBG;
    this.namedObjects = namedObjects;
  }

  /**
   * Get the scene group of this STLScene.
   * @return the sceneGroup
   */
  @Override
  public BranchGroup getSceneGroup() {
    return rootBG;
  }

  /**
   * An STL file holds only a mesh. So this getter, like every Scene getter except the scene group
   * and named objects, returns null, and callers must check for it.
   */
  @Override
  public TransformGroup[] getViewGroups() {
    return null;
  }

  @Override
  public float[] getHorizontalFOVs() {
    return null;
  }

  @Override
  public Light[] getLightNodes() {
    return null;
  }

  /**
   * Get the names that may appear in the scene, mapped to the node objects with
   * the given name. The contents of this hash table should not be modified.
   * @return names that may appear in the scene
   */
  @Override
  public Hashtable getNamedObjects() {
    return namedObjects;
  }

  @Override
  public Background[] getBackgroundNodes() {
    return null;
  }

  @Override
  public Fog[] getFogNodes() {
    return null;
  }

  @Override
  public Behavior[] getBehaviorNodes() {
    return null;
  }

  @Override
  public Sound[] getSoundNodes() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }
}
