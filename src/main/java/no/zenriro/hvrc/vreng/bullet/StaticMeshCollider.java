/*
 * Builds a static triangle-mesh collider from the rendered geometry of the simulation object it
 * belongs to. update() gathers every Shape3D under the transform's content parent, packs the
 * triangles into direct buffers for a BvhTriangleMeshShape, and registers a zero-mass rigid body
 * with the PhysicsSystem. While attached to a world it listens to its simulation object and
 * rebuilds on each "ScenegraphContentChanged" event, so edits to the visual content reshape the
 * collision mesh. The bounding box of the last extracted vertices is kept for getBBox.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.BvhTriangleMeshShape;
import com.bulletphysics.collision.shapes.IndexedMesh;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Vector3f;

@I18N
public class StaticMeshCollider extends Collider implements PropertyChangeListener {

	private BBox						bbox									= null;

	// --- PropertyChangeListener overrides ---

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		if ("ScenegraphContentChanged".equals(evt.getPropertyName())) {
			update();
		}
	}

	@Override
	protected void attachedToWorld() {
		update();
		// Registered after the first build; willBeDetachedFromWorld takes the listener off again,
		// so the attach and detach calls must stay paired.
		getSimulationObject().addWeakPropertyListener(this);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getSimulationObject().removePropertyListener(this);
	}

	public void update() {
		World world = getWorld();
		PhysicsSystem ps = getSystem(PhysicsSystem.class);
		Progress progress = getProgress();
		// Does nothing until a world, a PhysicsSystem and a Progress are all available, so calls
		// made before attachment are no-ops.
		if ((ps == null) || (world == null) || (progress == null)) {
			return;
		}
		Object handle = progress.start(BulletI18N.get("Generating_collision_geometry"));
		try {
			// The old body is removed before extraction, so if no geometry is found the object is
			// left without a collider.
			ps.removeCollider(this);
			Group group = getTransform().getContentParent();
	
			// Get all geometry for the actor in local space, relative to transform node.
			GeometryExtractor geoEx = GeometryExtractor.extractPathsInLocalSpace(
					SGUtils.getPathsToType(group, Shape3D.class, new SGUtils.NodeFilter(false, false)), SGUtils.getWorldTransform(group));
	
			float[] coords = geoEx.getCoords();
			int[] indices = geoEx.getIndices();
	
			// Computed from the raw vertex array before the empty-geometry check, so it reflects
			// the latest extraction even when no body is built.
			bbox = new BBox(coords);
	
			if (indices.length > 0) {
				// if we have geometry

				IndexedMesh intVertexArray = new IndexedMesh();
				// Three indices make a triangle, so 36 indices give 12 triangles and a 144-byte
				// index buffer at 4 bytes per int.
				intVertexArray.numTriangles = indices.length / 3;
				intVertexArray.triangleIndexBase = ByteBuffer.allocateDirect(indices.length * 4).order(
						ByteOrder.nativeOrder());
				intVertexArray.triangleIndexBase.asIntBuffer().put(indices);
				// 12 bytes is three 4-byte ints per triangle; the vertex stride below is likewise
				// three 4-byte floats per vertex.
				intVertexArray.triangleIndexStride = 12;
	
				// set vertices
				intVertexArray.numVertices = coords.length / 3;
				intVertexArray.vertexBase = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder());
				intVertexArray.vertexBase.asFloatBuffer().put(coords);
				intVertexArray.vertexStride = 12;
	
				TriangleIndexVertexArray triangleIndexVertexArray = new TriangleIndexVertexArray();
				triangleIndexVertexArray.addIndexedMesh(intVertexArray);
	
				collisionShape = new BvhTriangleMeshShape(triangleIndexVertexArray, true);
	
				Vector3f localInertia = new Vector3f(0, 0, 0);
				// Mass 0 with zero inertia gives Bullet a body that forces never move; setType
				// below then marks it kinematic.
				RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(0, motionState, collisionShape, new BulletVec3(
						localInertia));
				body = new RigidBody(rbInfo);
				// The user pointer links the Bullet body back to this collider.
				body.setUserPointer(this);
	
				setType(ColliderType.KINEMATIC);
	
				ps.addCollider(this);
			}
			else {
				System.err.println("Failed to extract geometry from model. " + getSimulationObject());
			}
		}
		finally {
			// Stopping in finally closes the progress entry even when extraction or shape building
			// throws.
			progress.stop(handle);
		}
	}

	public BBox getBBox() {
		// Returns a new BBox built from the stored one rather than the field itself.
		return new BBox(bbox);
	}
}
