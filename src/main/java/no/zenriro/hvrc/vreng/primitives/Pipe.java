/*
 * Wraps a pipe geometry in two transform groups and keeps it in step with the component's
 * properties. The inner group holds a rotation that turns the pipe onto the chosen axis. The outer
 * group holds a translation worked out from center, radius and height. propertyChange passes each
 * size change to the matching geometry setter, rebuilds the transforms when placement depends on
 * that value, and then fires a ScenegraphContentChanged event. The content group is added to the
 * owning simulation object's transform on attach and removed before detach.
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

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

/**
 * A 3D pipe primitive.
 * The pipe can be placed with the main axis along z, x or y.
 */
@I18N
public class Pipe extends SimulationComponent {

   public final Property<Float> radius = addObjectProperty("Radius", 0.1f);
   public final Property<Float> height = addObjectProperty("Height", 1f);
   public final Property<Float> thickness = addObjectProperty("Thickness", 0.02f);
   public final Property<Integer> divisions = addObjectProperty("Divisions", 24);
   public final Property<Boolean> inner = addObjectProperty("Inner", true);
   public final Property<Axis> axis = addObjectProperty("Axis", Axis.Y);
   public final Property<Vec3> center = addObjectProperty("Center", new Vec3(0, -1, 0));
   public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
   /**
    * Built from the initial radius, height, thickness and inner values. Later radius, height,
    * thickness and divisions changes reach the geometry only through the setters called in
    * propertyChange.
    */
   private final no.zenriro.hvrc.utils.j3d.geometry.Pipe pipe = new no.zenriro.hvrc.utils.j3d.geometry.Pipe(radius.get(), height.get(), thickness.get(), inner.get());
   /**
    * Holds the rotation set by updatePos. It starts as identity, which leaves the pipe on its Y
    * axis.
    */
   private final TransformGroup orientationTG = SGUtils.createTransformGroup(new Mat4(), new Node[] { pipe });

   /**
    * Parent of orientationTG, so its translation acts after the rotation and in unrotated axes.
    * The start value (0, height/2, 0) equals what updatePos gives for axis Y and center (0, -1,
    * 0): with height 1 that is (0, 0.5, 0).
    */
   TransformGroup origoTG = SGUtils.createTransformGroup(new Mat4().setTranslation_(new Vec3(0.0f, height.get() / 2f, 0.0f)), new Node[] { orientationTG });

   private final ContentGroup content = new ContentGroup(this, origoTG);

   public Pipe() {
      // The appearance is replaced while the shape may be live, which needs this capability set up
      // front.
      pipe.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      pipe.setAppearance(appearance.get());
      
      thickness.clamp(0.0f, Float.MAX_VALUE);
      divisions.clamp(2, 128);
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      Object source = event.getSource();
      if (event.getSource() == appearance)
         updateAppearance();
      else if (source == radius) {
         // Radius and height feed the translation in updatePos, so their branches rerun it after
         // the geometry setter. Thickness and divisions branches only update the geometry.
         pipe.setRadius(radius.get());
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == thickness) {
         pipe.setThickness(thickness.get());
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == divisions) {
         pipe.setDivisions(divisions.get());
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == height) {
         pipe.setHeight(height.get());
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == axis || source == center) {
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      }
   }

   private void updateAppearance() {
      pipe.setAppearance(appearance.get());
   }

   @Override
   protected void attachedToWorld() {
      getSimulationObject().getTransform().addContent(content);
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   @Override
   protected void willBeDetachedFromWorld() {
      getSimulationObject().getTransform().removeContent(content);
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   private void updatePos() {

      // Fresh matrices each call, so earlier transforms never pile up. The translation is center
      // scaled component by component by minus the half-extent on each world axis. For axis Z,
      // center (0, -1, 0), radius 0.1 and height 1 it gives (0, 0.1, 0).
      Mat4 originOnOrigo = new Mat4();
      Mat4 rotationAroundOrigo = new Mat4();
      switch (axis.get()) {
         case Z:
            // A quarter turn about X carries the geometry's Y axis onto Z, so the height
            // half-extent now scales z.
            rotationAroundOrigo.rotX(Math.PI / 2d);
            originOnOrigo.setTranslation(new Vec3(center.get()).scale(-radius.get(), -radius.get(), -.5f * height.get()));
            break;
         case X:
            // A quarter turn about Z carries the Y axis onto the x line, so the height half-extent
            // now scales x.
            rotationAroundOrigo.rotZ(Math.PI / 2d);
            originOnOrigo.setTranslation(new Vec3(center.get()).scale(-height.get() * 0.5f, -radius.get(), -radius.get()));
            break;
         case Y:// intended fall-through
         // Y and any other value keep the identity rotation.
         default:
            originOnOrigo.setTranslation(new Vec3(center.get()).scale(-radius.get(), -height.get() * 0.5f, -radius.get()));
            break;
      }
      // Both transforms are replaced together, so the rotation and the translation always belong
      // to the same axis choice.
      orientationTG.setTransform(rotationAroundOrigo);
      origoTG.setTransform(originOnOrigo);
   }

   public static enum Axis {
      X("X"), Y("Y"), Z("Z");

      private String axis;

      private Axis(String axis) {
         this.axis = axis;
      }
   }
}
