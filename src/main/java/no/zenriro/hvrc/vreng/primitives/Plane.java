/*
 * Shows a flat rectangle in the xz plane by scaling one shared unit quad by width and depth. A
 * width or depth change rescales the transform group. An appearance change swaps the shape's
 * appearance and then reapplies the texture. A texture change reloads the texture from the scene
 * graph system's texture cache. The texture loads only when that system is found, which is why
 * attaching reloads it before the content group is added to the owning object's transform.
 */
package no.zenriro.hvrc.vreng.primitives;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.property.type.AppearanceType;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

@I18N
public class Plane extends SimulationComponent {
   /**
    * One quad serves all planes. Each instance sizes it through its own transform group, so the
    * shared geometry is not edited after creation.
    */
   private static QuadArray UNIT_QUAD = createUnitQuad();
   public final Property<Float> width = addObjectProperty("Width", 10f);
   public final Property<Float> depth = addObjectProperty("Depth", 10f);
   public final Property<Appearance> appearance = addObjectProperty("Appearance", AppearanceType.createAppearanceInstance());
   public final Property<RelativePath> texture = addRelativePathProperty("Texture", new RelativePath("", FileType.IMAGE));
   private SortableShape shape3D = new SortableShape(UNIT_QUAD, appearance.get());
   /**
    * Starts with no offset; update replaces its transform with the width and depth scale.
    */
   private TransformGroup tg = SGUtils.createTransformGroup(new Vec3(), new Node[] { shape3D });
   private BranchGroup rootBG = new ContentGroup(this, tg);

   private static QuadArray createUnitQuad() {
      QuadArray quadArray = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);
      // A unit square at y = 0 spanning -0.5 to 0.5 on x and z. The vertex order runs
      // counterclockwise seen from +y, so the front face points up, matching the normals.
      quadArray.setCoordinates(0, new float[] {
            -0.5f, 0f, 0.5f,
            0.5f, 0f, 0.5f,
            0.5f, 0f, -0.5f,
            -0.5f, 0f, -0.5f });
      quadArray.setNormals(0, new float[] {
            0, 1, 0,
            0, 1, 0,
            0, 1, 0,
            0, 1, 0 });
      // u grows with x and v grows toward -z. The vertex at x -0.5, z 0.5 gets (0, 0), and the one
      // at x 0.5, z -0.5 gets (1, 1).
      quadArray.setTextureCoordinates(0, 0, new float[] {
            0, 0,
            1, 0,
            1, 1,
            0, 1 });
      return quadArray;

   }

   public Plane() {
      // The appearance is replaced later by updateAppearance, which needs this capability.
      shape3D.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

      // Applies the default size: 10 by 10 puts the corners at ±5 on x and z.
      update();
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      Object source = event.getSource();
      if (source == texture) {
         reloadTexture();
      } else if (event.getSource() == appearance) {
         updateAppearance();
      } else if (source == width || source == depth) {
         update();
      }
   }

   private void reloadTexture() {
      SceneGraphSystem system = getSystem(SceneGraphSystem.class);
      // With no SceneGraphSystem found the texture is left as it was; attachedToWorld calls this
      // again.
      if (system != null) {
         // Writes into whatever Appearance the shape currently holds, which after updateAppearance
         // is the appearance property's value.
         shape3D.getAppearance().setTexture(system.textureCache.loadTexture(texture.get()));
      }

   }

   private void updateAppearance() {
      shape3D.setAppearance(appearance.get());
      // The texture is written into the newly set appearance here, so it carries the plane's
      // texture too.
      reloadTexture();
   }

   private void update() {
      float width = this.width.get().floatValue();
      float depth = this.depth.get().floatValue();
      // Y stays 1 because the quad is flat. Width 4 and depth 2 put the corners at x ±2 and z ±1.
      tg.setTransform(new Mat4().scale(width, 1, depth));
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   @Override
   protected void attachedToWorld() {
      // Runs before the content is added, so the texture is in place when the shape first shows.
      reloadTexture();
      getSimulationObject().getTransform().addContent(rootBG);
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }

   @Override
   protected void willBeDetachedFromWorld() {
      getSimulationObject().getTransform().removeContent(rootBG);
      notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
   }
}
