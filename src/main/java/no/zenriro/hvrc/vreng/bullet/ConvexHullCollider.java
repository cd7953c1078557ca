/*
 * Builds a collision shape from the geometry of the simulation object's content. It gathers the
 * coordinates of all Shape3D nodes under the content group and passes them to
 * BulletUtils.moveToCenterOfMass, keeping the result as the collider offset. It then reduces the
 * coordinates to a convex hull with Bullet's hull library, copies the hull points into the
 * ConvexHullShape, recomputes mass properties and draws the hull as a wireframe widget. Rebuilding
 * happens on attach and on every "ScenegraphContentChanged" event from the object. The update
 * steps share the coords, offset and hullResult fields, so they must run in the order update calls
 * them.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.ConvexHullShape;
import com.bulletphysics.linearmath.convexhull.HullDesc;
import com.bulletphysics.linearmath.convexhull.HullFlags;
import com.bulletphysics.linearmath.convexhull.HullLibrary;
import com.bulletphysics.linearmath.convexhull.HullResult;
import com.bulletphysics.util.ObjectArrayList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Point3f;

/**
 * Collider using an optimized convex hull created from the coordinates of the simulation object's content.
 */
@I18N
public class ConvexHullCollider extends Collider implements PropertyChangeListener {

   /**
    * This one instance is handed to init once; later rebuilds edit its point list instead of
    * replacing it.
    */
   private ConvexHullShape convexHullShape = new ConvexHullShape(new ObjectArrayList<Vector3f>());
   public final Property<ColliderType> type = addMethod("Type");
   public final Property<Float> mass = addMethod("Mass");
   /**
    * Has no content until the first hull with faces is built.
    */
   private final Widget3D widget = new Widget3D(null);
   public final Property<Boolean> visualise = addMethod("Visible", widget);
   /**
    * Mutated in place by each rebuild and read by getOffset.
    */
   private final Vec3 offset = new Vec3();
   /**
    * Flat x, y, z triples from the last extraction.
    */
   private float[] coords;
   private HullResult hullResult;

   {
      init(convexHullShape);
      widget.setPickable(false);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      // The super call runs first, so base handling happens before a rebuild.
      super.propertyChange(evt);
      if ("ScenegraphContentChanged".equals(evt.getPropertyName())) {
         update();
      }
   }

   @Override
   protected void attachedToWorld() {
      super.attachedToWorld();
      // Builds the hull before listening, so the first shape exists as soon as the collider is in
      // the world.
      update();
      getSimulationObject().addWeakPropertyListener(this);
   }

   @Override
   protected void willBeDetachedFromWorld() {
      super.willBeDetachedFromWorld();
      getSimulationObject().removePropertyListener(this);
   }

   public void update() {
      World world = getWorld();
      PhysicsSystem physicsSystem = getSystem(PhysicsSystem.class);
      Progress progress = getProgress();
      // If the world, physics system or progress reporter is missing, nothing is rebuilt and the
      // shape keeps its previous points (empty before the first build).
      if (physicsSystem != null && world != null && progress != null) {
         Object cookie = progress.start(BulletI18N.get("Generating_collision_geometry"));
         // The finally block stops the progress cookie even when a step throws.
         try {
            extractCoords();
            moveCoordsToCenterOfMassAndUpdateOffset();
            createOptimizedHull();
            updateConvexHullShapeAndBody();
            updateVisualisation();
         } finally {
            progress.stop(cookie);
         }
      }
   }

   private void extractCoords() {
      // Collects paths to every Shape3D under the content group and expresses their coordinates
      // relative to the content group's world transform.
      Group contentGroup = getTransform().getContentParent();
      coords = GeometryExtractor.extractPathsInLocalSpace(
              SGUtils.getPathsToType(contentGroup, Shape3D.class, new SGUtils.NodeFilter(false, false)),
              SGUtils.getWorldTransform(contentGroup)).getCoords();
   }

   private void moveCoordsToCenterOfMassAndUpdateOffset() {
      offset.set(BulletUtils.moveToCenterOfMass(coords));
   }

   private void createOptimizedHull() {
      // Convert to Vector3f
      ObjectArrayList<Vector3f> vertices = new ObjectArrayList<Vector3f>(coords.length / 3);
      // Reads coords three at a time, so its length must be a multiple of 3.
      for (int i = 0; i < coords.length; i += 3) {
         Vector3f vec = new Vector3f(coords[i + 0], coords[i + 1], coords[i + 2]);
         vertices.add(vec);
      }
      // Optimize the hull
      HullDesc hd = new HullDesc(HullFlags.TRIANGLES, vertices.size(), vertices);
      HullLibrary hlLib = new HullLibrary();
      hullResult = new HullResult();
      // HullResult contains the mesh on return
      hlLib.createConvexHull(hd, hullResult);
   }

   private void updateConvexHullShapeAndBody() {
      // The list returned by the shape is edited directly, clearing the old hull before the new
      // points are added.
      List<Vector3f> hullPoints = convexHullShape.getPoints();
      hullPoints.clear();
      hullPoints.addAll(hullResult.outputVertices);
      // The cached bounding box must be recomputed after the points change, or it keeps the old
      // hull's extent.
      convexHullShape.recalcLocalAabb();
      BulletVec3 localInertia = new BulletVec3(0, 0, 0);
      // Mass 0 marks a static body, whose inertia stays (0, 0, 0).
      if (mass.get() != 0.f) {//dynamic object
         getCollisionShape().calculateLocalInertia(mass.get(), localInertia);
      }
      body.setMassProps(mass.get(), localInertia);
   }

   private void updateVisualisation() {
      Shape3D shape3D;
      // With no faces, for example from empty input, any earlier wireframe is removed so no
      // outdated hull is shown.
      if (hullResult.numFaces > 0) {
         int vertexCount = hullResult.outputVertices.size();
         int indexCount = hullResult.indices.size();
         int vertexFormat = 1;
         IndexedTriangleArray triangleArray = new IndexedTriangleArray(vertexCount, vertexFormat, indexCount);
         triangleArray.setCoordinates(0, getPoints(hullResult.outputVertices));
         triangleArray.setCoordinateIndices(0, BulletUtils.getInts(hullResult.indices));
         Appearance a = new Appearance();
         // Draws polygons as lines, giving a wireframe, with back faces culled.
         a.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_BACK,
                 0.0f));
         shape3D = new Shape3D(triangleArray, a);
         widget.removeAllContent();
         widget.addContent(SGUtils.wrapInBrancGroup(new Node[] { shape3D }));
         // Places the wireframe at the collider offset, so it lines up with the shape.
         widget.setTransform(getOffset());
      } else {
         //if we change mesh
         widget.removeAllContent();
      }
   }

   /**
    * Converts the hull vertices into the Point3f type that Java3D geometry takes.
    */
   private Point3f[] getPoints(List<Vector3f> outputVertices) {
      Point3f[] points = new Point3f[outputVertices.size()];
      for (int i = 0; i < points.length; i++) {
         points[i] = new Point3f(outputVertices.get(i).x, outputVertices.get(i).y, outputVertices.get(i).z);
      }
      return points;
   }

   @Override
   public Widget3D getWidget() {
      return widget;
   }

   @Override
   public Mat4 getOffset() {
      return new Mat4().translate(offset);
   }

}
