/*
 * Mirrors an Annotation's ten fields into editable component properties and keeps the component
 * attached to the simulation object that its target id names. setAnnotation copies every field
 * across and subscribes to the annotation, so later annotation changes flow into the properties
 * through the shared listener. getAnnotation builds an annotation from the current property values
 * when none has been set. When the targetId property changes, propertyChange moves this component
 * to the world object whose name equals the new id.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

public class AnnotationComponent extends SimulationComponent {
  public final Property<String> title = addObjectProperty("Title", "");
  public final Property<String> description = addObjectProperty("Description", "");
  public final Property<Boolean> flagged = addObjectProperty("Flagged", false);
  public final Property<String> type = addObjectProperty("Type", TYPE_NONE);
  /**
   * Both date properties start at the epoch, new Date(0), until an annotation supplies real
   * values.
   */
  public final Property<Date> created = addObjectProperty("Created", new Date(0));
  public final Property<String> creator = addObjectProperty("Creator", "");
  public final Property<Date> lastModified = addObjectProperty("LastModified", new Date(0));
  public final Property<String> lastModifier = addObjectProperty("LastModifier", "");
  public final Property<String> targetId = addObjectProperty("TargetId", "");
  public final Property<String> project = addObjectProperty("Project", "");

  public static final String TYPE_NONE = "NONE";

  private Annotation annotation;
  /**
   * Routes each annotation change event to the matching property by its name; unknown names are
   * ignored, and each cast assumes the event carries the type that property holds.
   */
  private PropertyChangeListener propertyChangeListener = event -> {
    if (event.getPropertyName().equals("Title")) {
      title.set((String) event.getNewValue());
    } else if (event.getPropertyName().equals("Description")) {
      description.set((String) event.getNewValue());
    } else if (event.getPropertyName().equals("Flagged")) {
      flagged.set((Boolean) event.getNewValue());
    } else if (event.getPropertyName().equals("Type")) {
      type.set((String) event.getNewValue());
    } else if (event.getPropertyName().equals("Created")) {
      created.set((Date) event.getNewValue());
    } else if (event.getPropertyName().equals("Creator")) {
      creator.set((String) event.getNewValue());
    } else if (event.getPropertyName().equals("LastModified")) {
      lastModified.set((Date) event.getNewValue());
    } else if (event.getPropertyName().equals("LastModifier")) {
      lastModifier.set((String) event.getNewValue());
    } else if (event.getPropertyName().equals("TargetId")) {
      targetId.set((String) event.getNewValue());
    } else if (event.getPropertyName().equals("Project")) {
      project.set((String) event.getNewValue());
    }
  };

  public AnnotationComponent() {
  }

  public void setAnnotation(Annotation annotation) {
    // The listener is removed from the previous annotation only when a different annotation
    // replaces it.
    if (this.annotation != null && this.annotation != annotation) {
      this.annotation.removePropertyChangeListener(propertyChangeListener);
    }

    this.annotation = annotation;
    // The argument must be non-null because it is dereferenced here before any field is copied.
    annotation.addPropertyChangeListener(propertyChangeListener);

    title.set(annotation.getTitle());
    description.set(annotation.getDescription());
    flagged.set(annotation.isFlagged());
    type.set(annotation.getType());
    created.set(annotation.getCreated());
    creator.set(annotation.getCreator());
    lastModified.set(annotation.getLastModified());
    lastModifier.set(annotation.getLastModifier());
    targetId.set(annotation.getTargetId());
    project.set(annotation.getProject());
  }

  /**
   * Builds the annotation lazily from the current property values and subscribes to it; every
   * later call returns that same instance.
   */
  public Annotation getAnnotation() {
    if (annotation == null) {
      annotation = new Annotation();
      annotation.setTitle(title.get());
      annotation.setDescription(description.get());
      annotation.setFlagged(flagged.get());
      annotation.setType(type.get());
      annotation.setCreated(created.get());
      annotation.setCreator(creator.get());
      annotation.setLastModified(lastModified.get());
      annotation.setLastModifier(lastModifier.get());
      annotation.setTargetId(targetId.get());
      annotation.setProject(project.get());
      annotation.addPropertyChangeListener(propertyChangeListener);
    }

    return annotation;
  }

  @Override
  protected void propertyChange(PropertyChangeEvent event) {
    // Only targetId changes matter. The world is read before any removal, so the search below uses
    // the world the component was in when the event arrived.
    if (event.getSource().equals(targetId)) {
      World world = getWorld();

      // Leaves the current owner when its name differs from the new id; for example, with an owner
      // named "A" and a new id "B", the component is removed from "A".
      if (getSimulationObject() != null && !getSimulationObject().getName().equals(event.getNewValue())) {
        getSimulationObject().removeComponent(this);
      }

      // With no owner left and a known world, it attaches to the matching object; when nothing
      // matches, the component stays detached.
      if (getSimulationObject() == null && world != null) {
        SimulationObject object = search(targetId.get(), world);
        if (object != null) {
          object.addComponent(this);
        }
      }
    }
  }

  /**
   * Linear scan returning the first object whose name equals the id, or null when the world is
   * null or no name matches.
   */
  private SimulationObject search(String id, World world) {
    if (world != null) {
      for (SimulationObject object : world.getAllSimulationObjects()) {
        if (object.getName().equals(id)) {
          return object;
        }
      }
    }

    return null;
  }
}
