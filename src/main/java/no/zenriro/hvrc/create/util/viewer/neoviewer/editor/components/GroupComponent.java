/*
 * Static helpers that test whether a simulation object, or the parent of one, carries a
 * GroupComponent.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class GroupComponent extends SimulationComponent {
  public static boolean isParentGroupObject(NeoObject neoObject) {
    return isParentGroupObject(neoObject.getSimulationObject());
  } 

  /**
   * Returns false when there is no parent; only the direct parent is checked, not ancestors
   * further up.
   */
  public static boolean isParentGroupObject(SimulationObject simulationObject) {
    return simulationObject.getParent() != null && isGroupObject(simulationObject.getParent());
  }
 
  public static boolean isGroupObject(SimulationObject simulationObject) {
    return simulationObject.getComponent(GroupComponent.class) != null;
  }
}
