package no.zenriro.hvrc.create.util.measure.viewangle.ui;

/**
 * Interface for a class that needs to know if a ViewAngle Tool is 
 * added or removed from the scene graph.
 *
 *
 */
public interface ViewAngleToolListener {

  /**
   * Notifies the listener that a new ViewAngle Tool is added to
   * the scene graph.
   */
  public void addNewViewAngleTool();


  /**
   * Notifies the listener that the current ViewAngle Tool 
   * was removed from the scene graph.
   */
  public void removeViewAngleTool();

}
