/*
 * Creates a parametric object from the class named in its ClassName property by reflection. It
 * then exposes that object's properties as dynamic properties of this component. Each dynamic
 * property is a binding recorded in notificationMap, and a change to it is forwarded to the
 * parametric object's own property. On world attach, the object's 3D content is placed under the
 * owner's transform, and objects that load from archives receive the project's archives.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetImageUrl;
import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.create.util.viewer.archive.ContentArchive;
import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.Archive;

public class LTParametricComponent extends SimulationComponent {
  private static final Logger log = Logger.getLogger(LTParametricComponent.class.getName()); 

  /**
   * The text "null", like an empty string, means no class, so no dynamic properties are created.
   */
  public final Property<String> className = addObjectProperty("ClassName", "null");

  private ParametricObject parametricObject = null;
  private ArrayList<Property> dynamicProperties = new ArrayList<Property>();
  /**
   * Keys are this component's bound properties and values are the parametric object's originals,
   * used to push edits across.
   */
  private Map<Property, Property> notificationMap = new HashMap<Property, Property>();

  public ParametricObject getParametricObject() {
    return parametricObject;
  }

  @Override
	protected void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() == className) {
      // A class name change clears all dynamic properties first and rebuilds them only for a real
      // name.
      if (!event.getNewValue().equals(event.getOldValue())) {
        clearDynamicPropertyFields();
        if (!className.get().equalsIgnoreCase("null") && !className.get().equals(""))
          addDynamicPropertyFields();
      }
		}
    // Runs for every event: when the changed property is a binding, its value is force-set on the
    // parametric object's property, so listeners fire even for equal values.
    Property changedFrom = getProperty(event.getPropertyName());
    if (notificationMap.containsKey(changedFrom)) {
			notificationMap.get(changedFrom).forceSet(changedFrom.get());
    }
  }

  private void clearDynamicPropertyFields() {
    // Removes the bindings from the public field set before forgetting them, so the editor no
    // longer lists stale properties.
    dynamicProperties.forEach(ownerImpl.publicFields::remove);
    dynamicProperties.clear();
    notificationMap.clear();
  }

  private void addDynamicPropertyFields() {
    // Instantiates only while no parametric object exists, using the class's no-argument
    // constructor and this class's loader; a failure is logged and leaves it null, so no
    // properties are added.
    if (parametricObject == null) {
      try {
        parametricObject =
            (ParametricObject) Class.forName(className.get(),
                                             true, this.getClass().getClassLoader()).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        log.log(Level.SEVERE, e.toString(), e);
      }
    }

    if (parametricObject != null) {
      if (parametricObject instanceof DefaultPropertyOwner) {
        // Only DefaultPropertyOwner objects have their properties iterated and bound.
        for (Iterator iterator = ((DefaultPropertyOwner) parametricObject).iterator(); iterator.hasNext();) {
          Property property = (Property) iterator.next();
          Property property2 = addPropertyBinding(property);
          // Array-typed properties are bound but hidden from the editor.
          if (property2.getType().equals(Array.class))
            property2.showInEditor = false;
          dynamicProperties.add(property2);
          notificationMap.put(property2, property);
        }
      }
    }
  }

  @Override
	protected void attachedToWorld() {
    if (getSimulationObject()!= null && parametricObject != null) {
      // The 3D object is detached from any earlier parent before it is added to this owner's
      // transform.
      parametricObject.getObject().detach(); // If reusing older object
      getSimulationObject().getTransform().addContent(parametricObject.getObject());
      if (parametricObject instanceof ArchiveLoader.SupportsArchiveLoader) {
        ContentArchive archiveLoader = new ContentArchive();
        var project = getWorld().getProject();
        List<Archive> archives = project.getArchives();
        // The archive loader is set, and the callback triggered, only when the project has at
        // least one archive.
        if (!archives.isEmpty()) {
          archives.forEach(archiveLoader::addArchive);
          ((ArchiveLoader.SupportsArchiveLoader)parametricObject).setArchiveLoader(archiveLoader);

          // Re-setting the same value makes the object react now that archives are available;
          // other objects get every dynamic property re-forced instead.
          if (parametricObject instanceof SetImageUrl) {
            ((SetImageUrl) parametricObject).setImageUrl(((SetImageUrl) parametricObject).getImageUrl()); // inform callback 
          } else {
            dynamicProperties.forEach(property -> property.forceSet(property.get())); // inform callback
          }
        }

      }
    }
	}

}
