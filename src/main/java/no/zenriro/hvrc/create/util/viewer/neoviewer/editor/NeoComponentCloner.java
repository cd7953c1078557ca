/*
 * Copies a NeoComponent from one object to another by creating a fresh component and setting each
 * property by name; objects without one are left unchanged.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor;


import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.vred.edit.SplitEdit;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class NeoComponentCloner implements SplitEdit.Cloner {
  
  public void cloneComponents(SimulationObject src, SimulationObject dst) {
    NeoComponent cSrc = src.getComponent(NeoComponent.class);
    if (cSrc != null) {
      NeoComponent cDst = PropertyOwnerFactory.create(NeoComponent.class);
      for(Property property : cSrc.getProperties()) {
        // The new component must have a property of each source name.
        cDst.getProperty(property.getName()).set(property.get());
      }
      dst.addComponent(cDst);
    }
  }

}
