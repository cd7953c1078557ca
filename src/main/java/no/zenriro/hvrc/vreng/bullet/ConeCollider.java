/*
 * Keeps a Bullet cone collision shape and a resizable cone preview widget in step with the radius,
 * height, position and rotation properties. A radius or height change builds a new ConeShape,
 * swaps it in (re-registering the collider with the PhysicsSystem when attached to a world),
 * copies the sizes into any Cone component on the same object, and reshapes the preview. A
 * position or rotation change only moves the widget. A change to any source in
 * propertiesThatChangesModel then fires "ScenegraphContentChanged".
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.ConeShape;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCone;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vreng.primitives.Cone;

@I18N
public class ConeCollider extends Collider {

   private final ResizableCone model = new ResizableCone();
   private final Widget3D widget = new Widget3D(model.getRootBG());
   public final Property<ColliderType> type = addMethod("Type");
   public final Property<Float> mass = addMethod("Mass");
   /**
    * The clamp keeps radius and height at 0.0001 or more, so the shape is never built with zero or
    * negative size.
    */
   public final Property<Float> radius = addObjectProperty("Radius", 0.5f).clamp(0.0001f, Float.MAX_VALUE);
   public final Property<Float> height = addObjectProperty("Height", 1f).clamp(0.0001f, Float.MAX_VALUE);
   public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0, 0));
   public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0, 0, 0));
   public final Property<Boolean> visualise = addMethod("Visible", widget);
   /**
    * Only these sources trigger "ScenegraphContentChanged"; type and mass changes do not.
    */
   private final Object[] propertiesThatChangesModel = new Object[] { position, rotation, visualise, radius, height };
   /**
    * Starts at radius 0.5 and height 1, the same as the property defaults, so shape and properties
    * agree before any change.
    */
   private ConeShape coneShape = new ConeShape(0.5f, 1);

   {
      // Runs after all fields above are set, because updateModel reads radius and height.
      init(coneShape);
      updateModel();
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() == radius || evt.getSource() == height) {
         update(radius.get(), height.get());
         updateModel();
      } else if (evt.getSource() == position || evt.getSource() == rotation) {
         updateOffsetTG();
      }
      if (ArrayUtils.contains(propertiesThatChangesModel, evt.getSource())) {
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      }
   }

   /**
    * When attached, the collider leaves the physics system before the shape is swapped and rejoins
    * after init, so the world never holds the body with a half-replaced shape.
    */
   private void update(float radius, float height) {
      ConeShape newConeShape = new ConeShape(radius, height);
      if (getWorld() != null) {
         PhysicsSystem physicsSystem = getSystem(PhysicsSystem.class);
         physicsSystem.removeCollider(this);
         coneShape = newConeShape;
         init((coneShape));
         physicsSystem.addCollider(this);
         // Mirrors the new size into a Cone component, if one exists, so the visible primitive
         // matches the collider.
         Cone cone = this.getSimulationObject().getComponent(Cone.class);
         if (cone != null) {
            cone.radius.set(radius);
            cone.height.set(height);
         }
      } else {
         coneShape = newConeShape;
         init(coneShape);
      }
   }

   /**
    * Passes the radius, the point (0, height/2, 0), the downward direction (0, -1, 0) and the
    * height; for height 1 the point is (0, 0.5, 0).
    */
   private void updateModel() {
      model.set(radius.get(),
              new Vec3(0, height.get() / 2, 0),
              new Vec3(0, -1, 0),
              height.get());
   }

   private void updateOffsetTG() {
      widget.setTransform(getOffset());
   }

   @Override
   public Mat4 getOffset() {
      // Translates by position first, then applies the Euler rotation in degrees.
      return new Mat4().translate(position.get()).rotateEulerDeg(rotation.get());
   }

   @Override
   public Widget3D getWidget() {
      return widget;
   }
}
