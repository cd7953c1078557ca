/*
 * Turns a CsgNode tree into Java3D geometry using the JCSG library and shows it under a Widget3D.
 * set only records the requested tree and quality. update, called repeatedly, first swaps in a
 * finished background result and then starts a job for any pending request. So at most one job
 * runs per instance, and requests made while it runs collapse into the latest. A job clones the
 * tree, converts primitives and operations to CSG solids, splits their polygons into triangles and
 * generates normals. main builds a demo scene.
 */
package no.zenriro.hvrc.vreng.csg.j3d;

import eu.mihosoft.vrl.v3d.CSG;
import eu.mihosoft.vrl.v3d.Cube;
import eu.mihosoft.vrl.v3d.Cylinder;
import eu.mihosoft.vrl.v3d.Polygon;
import eu.mihosoft.vrl.v3d.Primitive;
import eu.mihosoft.vrl.v3d.PropertyStorage;
import eu.mihosoft.vrl.v3d.Sphere;
import eu.mihosoft.vrl.v3d.Transform;
import eu.mihosoft.vrl.v3d.Vector3d;
import eu.mihosoft.vrl.v3d.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgCone;
import no.zenriro.hvrc.utils.csg.CsgCylinder;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.csg.CsgTorus;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.MeshMeta;
import no.zenriro.hvrc.utils.j3d.extract.PrimitiveType;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;

/**
 * BranchGroup, set, update and setAppearance implement the CsgVisualisation contract for this
 * class.
 */
public class BspCsgVisualisation implements CsgVisualisation
{

	/**
	 * Demo layout along X, 3 units apart: plane with a spherical hole at -3, cube at 0, sphere at
	 * 3, then cube-sphere union, difference and intersection at 6, 9 and 12, opened in a viewer.
	 */
	public static void main(String[] args)
	{
		CSG cube = new Cube(2).toCSG();
		CSG sphere = new Sphere(1.25).toCSG();
		CSG plane = new Cube(3, 0.001, 3).toCSG();

		CSG union = cube.union(sphere);
		CSG minus = cube.difference(sphere);
		CSG inersect = cube.intersect(sphere);

		CSG csg = cube.union(plane.difference(sphere).transformed(Transform.unity().translateX(-3)))
		.union(sphere.transformed(Transform.unity().translateX(3)))
		.union(union.transformed(Transform.unity().translateX(6)))
		.union(minus.transformed(Transform.unity().translateX(9)))
		.union(inersect.transformed(Transform.unity().translateX(12)));

		Appearance appearance = new Appearance();
		appearance.setMaterial(new Material());

		IndexedGeometryArray ga = toGeometryArrayWithNormals(toMesh(csg));
		Shape3D shape3D = new Shape3D(ga, appearance);
		ObjectViewer.view(SGUtils.wrapInBrancGroup(new Node[] {shape3D}));
	}

	public static IndexedGeometryArray toGeometryArrayWithNormals(Mesh mesh)
	{
		// An empty mesh gives null, so callers must check before building a Shape3D.
		if (mesh.indexes.isEmpty())
			return null;
		IndexedGeometryArray indexedTriangleArray = mesh.createIndexedGeometryArray();
		GeometryInfo geometryInfo = new GeometryInfo(indexedTriangleArray);
		NormalGenerator normalGenerator = new NormalGenerator();
		// Normals are computed from the triangles here because toMesh copies only positions.
		normalGenerator.generateNormals(geometryInfo);
		return geometryInfo.getIndexedGeometryArray();
	}

	public static Mesh toMesh(CSG csg)
	{
		Mesh mesh = new Mesh(new MeshMeta(PrimitiveType.TRIANGLE, 1, 0, new int[0]));
		for (Polygon polygon : csg.getPolygons())
		{
			List<Vertex> vertices = polygon.vertices;
			// Fan triangulation from the first vertex: n vertices give n-2 triangles, e.g. quad
			// v0..v3 gives (v0,v1,v2) and (v0,v2,v3). A polygon with fewer than three vertices
			// adds nothing.
			for (int i = 1; i < vertices.size()-1; i++)
			{
				mesh.add(toExtractVertex(vertices.get(0)));
				mesh.add(toExtractVertex(vertices.get(i)));
				mesh.add(toExtractVertex(vertices.get(i+1)));
			}
		}
		return mesh;
	}

	private static no.zenriro.hvrc.utils.j3d.extract.Vertex toExtractVertex(Vertex vertex)
	{
		no.zenriro.hvrc.utils.j3d.extract.Vertex v = new no.zenriro.hvrc.utils.j3d.extract.Vertex();
		v.coord = new float[] {(float)vertex.pos.x, (float)vertex.pos.y, (float)vertex.pos.z};
		return v;
	}

	/**
	 * Shared by all instances: at most two worker threads, or one on a single-processor machine.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(Math.min(2, Runtime.getRuntime().availableProcessors()));
	private Widget3D widget3D = new Widget3D(SGUtils.createBranchGroup());
	private Appearance appearance = new Appearance();
	/**
	 * The latest requested tree not yet handed to a job; null means nothing is pending.
	 */
	private CsgNode dirtyCsgNode = null;
	private Quality dirtyQuality = Quality.MEDIUM;
	private Future<BranchGroup> future = null;

	public BspCsgVisualisation()
	{
	}
	
	public BspCsgVisualisation(Appearance appearance)
	{
		this.appearance = appearance;
	}

	@Override
	public BranchGroup getBG()
	{
		return widget3D;
	}

	@Override
	public void set(CsgNode csgNode, Quality quality)
	{
		this.dirtyCsgNode = csgNode;
		this.dirtyQuality = quality;
		// A null tree hides the widget, but the geometry already built stays as its children.
		widget3D.setVisible(dirtyCsgNode != null);
	}

	@Override
	public boolean update()
	{
		boolean updated = false;
		
		// The finished result is swapped in first. If the job threw, the old children are already
		// gone and the content stays empty.
		if (future != null && future.isDone())
		{
			widget3D.getContentParent().removeAllChildren();
			try
			{
				widget3D.getContentParent().addChild(future.get());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			future = null;
			updated = true;
		}

		// A request that arrives while a job runs waits here. Repeated set calls in the meantime
		// keep only the last tree and quality.
		if (future == null && dirtyCsgNode != null)
		{
			future = generateVisualisationFuture(dirtyCsgNode, dirtyQuality);
			dirtyCsgNode = null;
		}
		
		return updated;
	}

	public Future<BranchGroup> generateVisualisationFuture(CsgNode csgNode, Quality quality)
	{
		// The clone is made here, before the task is queued, so later edits don't reach the job.
		final CsgNode copy = csgNode.createDeepClone();
		return executor.submit(() -> generateVisualisation(copy, quality));
	}

	private BranchGroup generateVisualisation(CsgNode csgNode, Quality quality)
	{
		BranchGroup bg = SGUtils.createBranchGroup();
		
		CSG csg = toCSG(csgNode, quality);
		if (csg != null)
		{
			IndexedGeometryArray ga = toGeometryArrayWithNormals(toMesh(csg));
			if (ga != null)
			{
				// appearance is read when the job runs, so setAppearance affects only geometry
				// built after that.
				Shape3D shape3D = new Shape3D(ga, appearance);
				bg.addChild(shape3D);
			}
		}

		return bg;
	}
	
	private CSG toCSG(CsgNode csgNode, Quality quality)
	{
		CSG csg = null;
		
		if (csgNode instanceof CsgOperation)
		{
			CsgOperation operation = (CsgOperation) csgNode;
			List<? extends CsgNode> children = operation.getChildren();
			// An operation with no children yields null, i.e. no geometry.
			if (children.size() > 0)
			{
				csg = toCSG(children.get(0), quality);
				// If the first child yields nothing, the whole operation is empty whatever its
				// operator.
				if (csg != null)
				{
					// Children are folded left to right, e.g. DIFFERENCE with children A, B, C
					// gives (A−B)−C.
					for (int i = 1; i < children.size(); i++)
					{
						CSG child = toCSG(children.get(i), quality);
						if (child != null)
						{
							if (operation.operator.get() == CsgOperation.Operator.UNION)
								csg = csg.union(child);
							else if (operation.operator.get() == CsgOperation.Operator.DIFFERENCE)
								csg = csg.difference(child);
							else if (operation.operator.get() == CsgOperation.Operator.INTERSECTION)
								csg = csg.intersect(child);
						} else
						{
							// A child with no geometry is skipped for union and difference but
							// makes an intersection empty.
							if (operation.operator.get() == CsgOperation.Operator.INTERSECTION)
							{
								csg = null;
								break;
							}
						}
					}
				}
			}
		} else
		{
			int slices = qualityToSlizes(quality);
			if (csgNode instanceof CsgCylinder)
			{
				CsgCylinder cylinder = (CsgCylinder) csgNode;
				// Turned 90° about X to change the library cylinder's axis into the orientation
				// this model uses.
				csg = new Cylinder(cylinder.radius.get(), cylinder.height.get(), slices).toCSG()
				.transformed(Transform.unity().rotX(90));
			} else if (csgNode instanceof CsgCone)
			{
				CsgCone cone = (CsgCone) csgNode;
				Cylinder cylinder = new Cylinder(cone.radius.get(), cone.height.get(), slices);
				// An end radius of 0 narrows the cylinder to a point, giving a cone.
				cylinder.setEndRadius(0);
				csg = cylinder.toCSG()
				.transformed(Transform.unity().translate(0,-cone.height.get()/2, 0).rotX(90));
			} else if (csgNode instanceof CsgBox)
			{
				Vec3 size = ((CsgBox)csgNode).size.get();
				csg = new Cube(size.x, size.y, size.z).toCSG();
			} else if (csgNode instanceof CsgSphere)
			{
				CsgSphere sphere = (CsgSphere) csgNode;
				// Stacks are half the slices plus one, e.g. MEDIUM gives 20 slices and 11 stacks.
				csg = new Sphere(sphere.radius.get(), slices, slices/2+1).toCSG();
			} else if (csgNode instanceof CsgTorus)
			{
				CsgTorus torus = (CsgTorus) csgNode;
				csg = createTorusPrimitive(torus.majorRadius.get(), torus.minorRadius.get(), slices, slices).toCSG()
				.transformed(Transform.unity().rotX(90));
			}
		}
		
		if (csg != null)
		{
			// Every primitive and operation result is then placed by its own node transform, so
			// nested transforms combine from the leaves upward.
			csg = csg.transformed(transform(csgNode));
		}

		return csg;
	}

	private Primitive createTorusPrimitive(float majorRadius, float minorRadius, int verticalDivisions, int horizontalDivisions)
	{
		return new Primitive()
		{
			private final PropertyStorage properties = new PropertyStorage();
			
			@Override
			public List<Polygon> toPolygons()
			{
				// Each cell (i,j) becomes a quad. At the last cell, i+1 or j+1 equals the division
				// count, which getPos maps to 2π, the same angle as index 0, so the ring closes.
				List<Polygon> polygons = new ArrayList<>();
				for (int i = 0; i < verticalDivisions; i++)
				{
					for (int j = 0; j < horizontalDivisions; j++)
					{
						polygons.add(new Polygon(new Vertex[] {//
								getPosWithNormal(majorRadius, minorRadius, i  , j  ), //
								getPosWithNormal(majorRadius, minorRadius, i+1, j  ), //
								getPosWithNormal(majorRadius, minorRadius, i+1, j+1), //
								getPosWithNormal(majorRadius, minorRadius, i  , j+1) //
								}));
					}
				}
				return polygons;
			}
			
			private Vertex getPosWithNormal(float majorRadius, float minorRadius, int vIndex, int hIndex)
			{
				Vertex a = getPos(majorRadius, minorRadius, vIndex, hIndex);
				// The normal runs from the surface point to the matching point on a torus whose
				// minor radius is one larger. That is a unit vector pointing out of the tube.
				Vertex b = getPos(majorRadius, minorRadius+1, vIndex, hIndex);
				return new Vertex(a.pos, new Vector3d(b.pos.x-a.pos.x, b.pos.y-a.pos.y, b.pos.z-a.pos.z));
			}
			
			private Vertex getPos(float majorRadius, float minorRadius, int vIndex, int hIndex)
			{
				// vAngle goes round the main ring in the XY plane and hAngle round the tube; e.g.
				// with 20 divisions, index 5 is 90°.
				double vAngle = 2*Math.PI * vIndex / verticalDivisions;
				double hAngle = 2*Math.PI * hIndex / horizontalDivisions;
				double deltaX = Math.cos(hAngle) * minorRadius;
				// Only the position of this vertex is used; getPosWithNormal computes the normal.
				return new Vertex(new Vector3d(
						Math.cos(vAngle) * (majorRadius+deltaX),
						Math.sin(vAngle) * (majorRadius+deltaX),
						Math.sin(hAngle) * minorRadius),
						new Vector3d(1,0,0));
			}
			
			@Override
			public PropertyStorage getProperties()
			{
				return properties;
			}
		};
	}

	private int qualityToSlizes(Quality quality)
	{
		int slices = 40;
		switch (quality)
		{
		case LOW:
			slices = 10;
			break;
		case MEDIUM:
			slices = 20;
			break;
		case HIGH:
		// HIGH and any other value give 40 slices.
		default:
			slices = 40;
			break;
		}
		return slices;
	}

	private Transform transform(CsgNode csgNode)
	{
		Vec3 t = csgNode.translation.get();
		Vec3 p = csgNode.pivot.get();
		Vec3 r = csgNode.rotation.get();
		Vec3 s = csgNode.scale.get();
		
		// Each chained call multiplies on the right, so points go through the steps last to first.
		// They are shifted by minus the pivot, scaled, rotated about X, Z and Y by the negated
		// angles, shifted back by the pivot and then translated.
		Transform transform = Transform.unity()
		.translate(t.x, t.y, t.z)
		.translate(p.x, p.y, p.z)
		.rotY(-r.y)
		.rotZ(-r.z)
		.rotX(-r.x)
		.scale(s.x, s.y, s.z)
		.translate(-p.x, -p.y, -p.z);

		return transform;
	}

	@Override
	public void setAppearance(Appearance appearance)
	{
		// Shapes already built keep the old appearance; only later jobs use the new one.
		this.appearance = appearance;
	}
	

}
