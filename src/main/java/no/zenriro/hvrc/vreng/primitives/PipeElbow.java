/*
 * Places a pipe elbow geometry under a rotation group and a translation group, and keeps both in
 * step with the component's properties. In propertyChange the geometry setter runs first, then
 * updatePos recomputes placement from the updated shape, and then a ScenegraphContentChanged event
 * follows. For axes X and Z the placement depends on the shape's bounding box. The constructor
 * runs updatePos once so the starting transform already matches the default axis. The content
 * group joins the owning object's transform on attach and leaves it before detach.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;

/**
 * A pipe elbow primitive.
 * The elbow can be placed with the main axis along x, y or z.
 */
@I18N
public class PipeElbow extends SimulationComponent {

   public final Property<Float> radius = addObjectProperty("Radius", 0.1f);
   public final Property<Float> thickness = addObjectProperty("Thickness", 0.02f);
   public final Property<Integer> divisions = addObjectProperty("Divisions", 24);
   public final Property<Float> pipeRadius = addObjectProperty("PipeRadius", 0.3f);
   public final Property<Boolean> inner = addObjectProperty("Inner", true);
   public final Property<Float> angle = addObjectProperty("Angle", 90f);
   public final Property<Float> startAngle = addObjectProperty("StartAngle", 0f);
   /**
    * Uses the Axis enum nested in Pipe; updatePos switches on these constants.
    */
   public final Property<Pipe.Axis> axis = addObjectProperty("Axis", Pipe.Axis.Y);
   public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
   /**
    * Built from the initial radius, pipe radius, thickness and angle. Divisions and start angle
    * reach the shape only through the setters called in propertyChange.
    */
   private final no.zenriro.hvrc.utils.j3d.geometry.PipeElbow pipeElbow = new no.zenriro.hvrc.utils.j3d.geometry.PipeElbow(radius.get(), pipeRadius.get(), thickness.get(), angle.get());
   private final TransformGroup orientationTG = SGUtils.createTransformGroup(new Mat4(), new Node[] { pipeElbow });

   /**
    * Parent of orientationTG, so its translation acts after the rotation. Both groups start as
    * identity until the constructor's updatePos call.
    */
   TransformGroup origoTG = SGUtils.createTransformGroup(new Mat4(), new Node[] { orientationTG });

   private final ContentGroup content = new ContentGroup(this, origoTG);

   public PipeElbow() {
      pipeElbow.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      pipeElbow.setAppearance(appearance.get());

      thickness.clamp(0.0f, Float.MAX_VALUE);
      divisions.clamp(2, 128);
      // Angle is held to at most one full turn.
      angle.clamp(0f, 360f);
      // Sets the starting placement. Without it the elbow would sit untransformed until a
      // placement property changed.
      updatePos();
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      Object source = event.getSource();
      if (event.getSource() == appearance)
         updateAppearance();
      else if (source == radius) {
         // Changes that move the lift, such as radius, pipe radius, angle and start angle, rerun
         // updatePos.
         pipeElbow.setRadius(radius.get());
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == thickness) {
         pipeElbow.setThickness(thickness.get());
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == divisions) {
         pipeElbow.setDivisions(divisions.get());
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == pipeRadius) {
         pipeElbow.setPipeRadius(pipeRadius.get());
         // updatePos must come after the setter, because for axes X and Z it reads the bounding
         // box of the shape as just updated.
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == angle) {
         pipeElbow.setAngle(angle.get());
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == startAngle) {
         pipeElbow.setStartAngle(startAngle.get());
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      } else if (source == axis) {
         updatePos();
         notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
      }
   }

   private void updateAppearance() {
      pipeElbow.setAppearance(appearance.get());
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
       Mat4 rotationAroundOrigo = new Mat4();//applied first, applied to origo as default
       Mat4 translationAroundOrigo = new Mat4();//applied second 
       switch (axis.get()) {
          case Y:
              rotationAroundOrigo.rotX(Math.PI / 2d);
              // Lifts by radius rather than by the bounding box used for the other axes. Radius
              // 0.1 gives (0, 0.1, 0).
              translationAroundOrigo.setTranslation_(new Vec3(0, radius.get(), 0));
             break;
          case X:
              // A turn about Y leaves every y coordinate unchanged, so the lowest y read from the
              // box below is the same with or without this rotation.
              rotationAroundOrigo.rotY(Math.PI / 2d);//applied first, applied to origo as default
             // fall-through
          case Z:// intended fall-through
          default:
             //TODO use preferred bounds?
             BoundingBox boundingBox = BoundingBoxHelper.getBoundingBox(pipeElbow);
             Point3d point = new Point3d();
             boundingBox.getLower(point);
              translationAroundOrigo.setTranslation_(new Vec3(0, (float) -point.y, 0));
             break;
       }
      orientationTG.setTransform(rotationAroundOrigo);
      origoTG.setTransform(translationAroundOrigo);
   }
   
   public static enum Axis {
      X("X"), Y("Y"), Z("Z");

      private String axis;

      private Axis(String axis) {
         this.axis = axis;
      }
   }
}
