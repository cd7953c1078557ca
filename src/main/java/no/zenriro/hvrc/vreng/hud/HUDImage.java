package no.zenriro.hvrc.vreng.hud;

import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;

/**
 * Base class for images shown in the 2D overlay.
 * 
 */
public abstract class HUDImage extends SimulationComponent {

  /**
   * Gets the width of this image in pixels.
   * 
   * @return the width of this image
   */
  public abstract int getWidth();

  /**
   * Gets the height of this image in pixels.
   * 
   * @return the height of this image
   */
  public abstract int getHeight();

  /**
   * Gets the branch group to attach to scenegraph.
   * 
   * @return the branch group to attach to scenegraph
   */
  public abstract BranchGroup getRootBG();
}
