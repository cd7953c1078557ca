/*
 * Shows a pyramid geometry that a single transform group places and sizes from center, radius and
 * height. Changes to size, side count or center all go through update. update passes the side
 * count to the geometry, rebuilds the transform and fires a ScenegraphContentChanged event. The
 * texture is loaded from the scene graph system's cache only when that system is found, so
 * attaching reloads it and an appearance change reapplies it.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

/**
 * A 3D pyramid primitive.
 */
@I18N
public class Pyramid extends SimulationComponent {
   public final Property<Float> radius = addObjectProperty("Radius", 0.5f);
   public final Property<Float> height = addObjectProperty("Height", 1f);
   public final Property<Vec3> center = addObjectProperty("Center", new Vec3(0, -1, 0));
   public final Property<Integer> numberOfSides = addObjectProperty("NumberOfSides", 4);
   public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
   public final Property<RelativePath> texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));

   /**
    * Created without arguments. The side count comes from update, and the size comes from the
    * transform's scale.
    */
   private final no.zenriro.hvrc.utils.j3d.geometry.Pyramid pyramid = new no.zenriro.hvrc.utils.j3d.geometry.Pyramid();
   private final TransformGroup transformGroup = SGUtils.createTransformGroup(new Mat4(), new Node[] { pyramid });
   private final ContentGroup content = new ContentGroup(this, transformGroup);

   public Pyramid() {
      numberOfSides.clamp(2, 128);
      pyramid.setAppearance(appearance.get());

      // Applies the default side count and transform before the first attach.
      update();
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      Object source = event.getSource();
      if (source == texture) {
         reloadTexture();
      } else if (event.getSource() == appearance) {
         updateAppearance();
      } else if (radius == source || height == source || source == numberOfSides || source == center) {
         update();
      }
   }

   private void updateAppearance() {
      pyramid.setAppearance(appearance.get());
      reloadTexture();
   }

   private void reloadTexture() {
      SceneGraphSystem system = getSystem(SceneGraphSystem.class);
      // With no system found the texture stays as it was; attachedToWorld retries.
      if (system != null) {
         pyramid.getAppearance().setTexture(system.textureCache.loadTexture(texture.get()));
      }

   }

   private void update() {
      Vec3 center = this.center.get();
      float height = this.height.get();
      float radius = this.radius.get();
      // Summed with the next translate this becomes (-center.x * radius, -center.y * height / 2,
      // -center.z * radius), since the two half-height terms cancel. Center (0, -1, 0), height 1
      // and radius 0.5 give (0, 1, 0) here and (0, 0.5, 0) overall.
      Vec3 positionVector = new Vec3(-center.x * radius, -(center.y * height / 2f) + (height / 2f), -center.z * radius);
      // The transform only resizes, so the side count has to reach the geometry itself.
      pyramid.setNumberOfSides(numberOfSides.get());
      // Scales by radius on x and z and by height on y.
      transformGroup.setTransform(new Mat4().translate(positionVector).translate(0, -height / 2f, 0).scale(radius, height, radius));
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   @Override
   protected void attachedToWorld() {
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
