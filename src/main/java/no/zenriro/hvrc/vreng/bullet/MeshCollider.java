/*
 * Builds a Bullet triangle-mesh collider from the Shape3D geometry under this component's
 * transform and keeps it in step with the scenegraph. update removes the old body from the
 * PhysicsSystem, extracts vertices and indices, recentres them, packs them into a GImpact mesh
 * shape and adds the collider back. It runs on attaching to the world and whenever the simulation
 * object reports ScenegraphContentChanged. The recentring shift is kept in offset and returned by
 * getOffset.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.IndexedMesh;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.extras.gimpact.GImpactMeshShape;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;

/**
 * The MeshCollider is a physics collider generated from geometry in the
 * scenegraph.
 * 
 */

@I18N
public class MeshCollider extends Collider
    implements PropertyChangeListener
{

	public final Property<ColliderType> type = addMethod("Type");
	public final Property<Float> mass = addMethod("Mass");

	private final Vec3 offset = new Vec3();

	public MeshCollider()
	{
		// A box with half extents of 1 serves as the shape until update builds the mesh.
		init(new BoxShape(new BulletVec3(1, 1, 1)));
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		if ("ScenegraphContentChanged".equals(event
		    .getPropertyName()))
		{
			update();
		}
	}

	@Override
	protected void attachedToWorld()
	{
		update();
		getSimulationObject().addWeakPropertyListener(this);
	}

	@Override
	protected void willBeDetachedFromWorld()
	{
		getSimulationObject().removePropertyListener(this);
	}

	/**
	 * Updates collider. Generates collision geometry from visualization
	 * geometry in the transform group and registers geometry with PhysicsSystem
	 * if running.
	 */
	public void update()
	{
		World world = getWorld();
		PhysicsSystem system = getSystem(PhysicsSystem.class);
		Progress progress = getProgress();
		// Without a physics system, world or progress reporter the collider is left as it is.
		if (system == null || world == null || progress == null)
		{
			return;
		}

		Object task = progress.start(BulletI18N
		    .get("Generating_collision_geometry"));
		try
		{
			// The old body leaves the world first; if extraction yields no triangles it is not
			// added back.
			system.removeCollider(this);
			
			Group content = getTransform().getContentParent();

			GeometryExtractor extractor = GeometryExtractor
			    .extractPathsInLocalSpace(SGUtils.getPathsToType(content, Shape3D.class,
			        new SGUtils.NodeFilter(false, false)), SGUtils.getWorldTransform(content));
			float[] coords = extractor.getCoords();
			int[] indices = extractor.getIndices();

			// Centre of geometry will be the centre of mass
			offset.set(BulletUtils.moveToCenterOfMass(coords));

			if (indices.length > 0)
			{
				IndexedMesh ib = new IndexedMesh();
				// Three indices per triangle: 36 indices give 12 triangles and a 144-byte index
				// buffer.
				ib.numTriangles = indices.length / 3;
				ib.triangleIndexBase = ByteBuffer
				    .allocateDirect(indices.length * 4)
				    .order(ByteOrder.nativeOrder());
				ib.triangleIndexBase.asIntBuffer().put(indices);
				// Strides are bytes per triangle and per vertex: three 4-byte ints and three
				// 4-byte floats, so both are 12.
				ib.triangleIndexStride = 12;
				ib.numVertices = coords.length / 3;
				ib.vertexBase = ByteBuffer
				    .allocateDirect(coords.length * 4)
				    .order(ByteOrder.nativeOrder());
				ib.vertexBase.asFloatBuffer().put(coords);
				ib.vertexStride = 12;
				TriangleIndexVertexArray indexVertexArray = new TriangleIndexVertexArray();
				indexVertexArray.addIndexedMesh(ib);
				// GImpact shapes collide because PhysicsSystem registers the GImpact algorithm on
				// its dispatcher; updateBound computes the shape's bounds before it is used.
				GImpactMeshShape meshShape = new GImpactMeshShape(
				    indexVertexArray);
				meshShape.updateBound();
				init(meshShape);

				system.addCollider(this);
			}
			else
			{
				System.err.println("Failed to extract geometry from model. "
				    + getSimulationObject());
			}
		}
		finally
		{
			// Runs even when extraction throws, so the progress task is always closed.
			progress.stop(task);
		}
	}

	@Override
	public Mat4 getOffset()
	{
		return new Mat4().translate(offset);
	}
}
