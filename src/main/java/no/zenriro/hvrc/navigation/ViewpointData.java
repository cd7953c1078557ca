package no.zenriro.hvrc.navigation;

import org.jogamp.java3d.TransformGroup;

/**
 * Combo entries display as their name through toString.
 */
public class ViewpointData {
  
  /**
   *  Name of the viewpoint
   */
  public String name;
  
  /**
   *  The Transform Group for the viewpoint
   */
  public TransformGroup viewTg;

  /**
   *  The id of the viewpoint
   */
  public int id;

  public boolean selected=false;

  /**
   * Not read or written by the navigation classes.
   */
  public Object userData;
  
  public String toString() {
    return name;
  }
  
  public ViewpointData(String name, int id, TransformGroup tg) {
    super();
    this.name = name;
    this.id = id; 
    this.viewTg = tg;
  }
}
