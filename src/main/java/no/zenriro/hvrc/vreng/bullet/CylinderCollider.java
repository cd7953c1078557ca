/*
 * Keeps a Bullet cylinder shape along the y-axis and a resizable cylinder preview widget in step
 * with the radius, height, position and rotation properties. The shape is created once with fixed
 * half extents and resized only through local scaling by (radius, height, radius). For radius 0.5
 * and height 2, the half extents (1, 0.5, 1) scale to (0.5, 1, 0.5), giving radius 0.5 and full
 * height 2. Position and rotation only move the widget, and changes to the listed sources fire
 * "ScenegraphContentChanged".
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.CylinderShape;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCylinder;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.vecmath.Vector3f;

// The cylinder extends along the y-axis. The x and z extents use the same value.
@I18N
public class CylinderCollider extends Collider {

   private CylinderShape cylinderShape;
   private final ResizableCylinder model = new ResizableCylinder();
   private final Widget3D widget = new Widget3D(model.getRootBG());
   public final Property<ColliderType> type = addMethod("Type");
   public final Property<Float> mass = addMethod("Mass");
   /**
    * The clamp keeps radius and height at 0.0001 or more, so the scaling is never zero or
    * negative.
    */
   public final Property<Float> radius = addObjectProperty("Radius", 0.5f).clamp(0.0001f, Float.MAX_VALUE);
   public final Property<Float> height = addObjectProperty("Height", 1f).clamp(0.0001f, Float.MAX_VALUE);
   public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0, 0));
   public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0, 0, 0));
   public final Property<Boolean> visualise = addMethod("Visible", widget);
   /**
    * type and mass changes do not fire "ScenegraphContentChanged".
    */
   private final Object[] propertiesThatChangesModel = new Object[] { position, rotation, visualise, radius, height };

   {
      // Half extents (1, 0.5, 1) give radius 1 and height 1 at unit scale, so the scaling values
      // below equal the real radius and height.
      cylinderShape = new CylinderShape(new BulletVec3(1, 0.5f, 1));
      cylinderShape.setLocalScaling(new BulletVec3(getLocalScaleing()));
      init(cylinderShape);
      updateModel();
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() == radius || evt.getSource() == height) {
         // Resizing only rescales the existing shape; the collider is not removed and re-added to
         // the physics system here.
         cylinderShape.setLocalScaling(new BulletVec3(getLocalScaleing()));
         updateModel();
      } else if (evt.getSource() == position || evt.getSource() == rotation) {
         updateOffsetTG();
      }
      if (ArrayUtils.contains(propertiesThatChangesModel, evt.getSource())) {
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      }
   }

   /**
    * Uses radius for both x and z, so the cross-section stays circular.
    */
   private Vector3f getLocalScaleing() {
      float radius = this.radius.get();
      float height = this.height.get();
      return new Vector3f(radius, height, radius);
   }

   /**
    * Passes the point (0, -height/2, 0) with the upward direction; for height 2 the point is (0,
    * -1, 0).
    */
   private void updateModel() {
      model.set(radius.get(),
              new Vec3(0, -height.get() / 2, 0),
              new Vec3(0, 1, 0),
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
