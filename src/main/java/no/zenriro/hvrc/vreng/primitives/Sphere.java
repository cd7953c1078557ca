/*
 * Shows a resizable sphere. Its center offset, radius and subdivision level are pushed to it in
 * one set call whenever any of the three changes. The sphere supplies its own root branch group,
 * which the content group wraps and adds to the owning object's transform on attach. Appearance
 * changes swap the sphere's appearance and then reload the texture from the scene graph system's
 * cache, which happens only when that system is found.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableSphere;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;

/**
 * A sphere with different properties and associated scene graph node.
 */
@I18N
public class Sphere extends SimulationComponent {

   public final Property<Float> radius = addObjectProperty("Radius", 0.5f);
   public final Property<Vec3> center = addObjectProperty("Center", new Vec3(0, -1, 0));
   public final Property<Integer> divisions = addObjectProperty("Divisions", 3);
   public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
   public final Property<RelativePath> texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));

   private ResizableSphere sphere = new ResizableSphere();
   /**
    * Wraps the sphere's own root group, so no separate transform group is built here.
    */
   private final ContentGroup content = new ContentGroup(this, sphere.getRootBG());

   public Sphere() {
      // Subdivision level is held between 1 and 64.
      divisions.clamp(1, 64);
      sphere.setAppearance(appearance.get());
      // Pushes the default placement and size before the first attach.
      update();
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      Object source = event.getSource();
      if (source == radius || source == divisions || source == center) {
         update();
      } else if (source == appearance) {
         updateAppeareance();
      } else if (source == texture) {
         reloadTexture();
      }
   }

   private void update() {
      // The offset is center times minus radius, worked on a new Vec3 so the property's own vector
      // is not scaled. Center (0, -1, 0) with radius 0.5 gives (0, 0.5, 0).
      sphere.set(new Vec3(center.get()).scale_(-radius.get()), radius.get(), divisions.get());
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   private void updateAppeareance() {
      sphere.setAppearance(appearance.get());
      reloadTexture();
   }

   private void reloadTexture() {
       SceneGraphSystem system = getSystem(SceneGraphSystem.class);
       // With no system found the texture stays as it was; attachedToWorld calls this again.
       if (system != null) {
          sphere.getAppearance().setTexture(system.textureCache.loadTexture(texture.get()));   
       }
   
   }
   @Override
   protected void attachedToWorld() {
      // Runs before the content is added, so the texture is set when the sphere first shows.
      reloadTexture();
      getSimulationObject().getTransform().addContent(content);
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   @Override
   protected void willBeDetachedFromWorld() {
      getSimulationObject().getTransform().removeContent(content);
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }
}
