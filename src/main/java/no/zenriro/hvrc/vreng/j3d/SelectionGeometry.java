/*
 * Builds non-pickable highlight geometry for a selected branch: a wireframe copy of its shapes
 * drawn with a line appearance, a bounding-box outline, or a cone marker above it. createWireframe
 * falls back to the bounding box when no shapes can be cloned. Each result is wrapped in a
 * BranchGroup, the node type a live Java 3D graph accepts as a new child.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.util.HashSet;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GraphCloner;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxWireFrame;
import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.RedundancyRemover;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.Color3f;

public class SelectionGeometry
{
	private static final boolean WIREFRAME_CLONE_GRAPH = true;

	public static BranchGroup createWireframe(
		Node selectedBranch,
		final Appearance lineAppearance)
	{
		BranchGroup vis = SGUtils.createBranchGroup();
		vis.setPickable(false);
		Node wireframeObj = null;
		try
		{
			SGUtils.NodeFilter nodeFilter = new SGUtils.NodeFilter(false, false);
			// Each shape under the branch is copied into a new SortableShape that reuses its
			// geometry but uses lineAppearance; the NodeFilter passed decides which nodes are
			// cloned.
			wireframeObj = GraphCloner.cloneShapes(
				selectedBranch, shape ->
				{
					Shape3D shape3D = new SortableShape(2);
					shape3D.setPickable(false);
					for (int shapeIdx = 0; shapeIdx < shape.numGeometries(); shapeIdx++)
					{
						Geometry geometry = shape.getGeometry(shapeIdx);
						// drop per-vertex colors so the line appearance is used
						if (geometry instanceof GeometryArray
							&& (((GeometryArray)geometry).getVertexFormat() & GeometryArray.COLOR_3) != 0)
						{
							// The bit test also matches COLOR_4 formats, whose flag contains the
							// COLOR_3 bit; such geometry is extracted, stripped of colors and
							// rebuilt as a new indexed array.
							DataArrays dataArrays = Extractor.extract((GeometryArray)geometry);
							dataArrays.colors = null;
							geometry = new DataConverter(dataArrays).mesh.createIndexedGeometryArray();
						}
						// Raster geometry is left out of the wireframe.
						if (geometry instanceof Raster)
							continue;
						shape3D.addGeometry(geometry);
					}
					shape3D.setAppearance(lineAppearance);
					return shape3D;
				},
				nodeFilter);

			RedundancyRemover.removeRedundantNodes(wireframeObj, new HashSet<Node>());
			// A clone that ends as an empty group, for example from a branch with no shapes,
			// counts as nothing found and leads to the box.
			if (wireframeObj instanceof Group && ((Group)wireframeObj).numChildren() == 0)
				wireframeObj = null;
		}
		catch (Exception e)
		{
			// If cloneShapes throws, wireframeObj stays null, so the box fallback below is used.
			System.err.println("SelectionGeometry failed to extract geometry."); //TODO use logger
			e.printStackTrace();
		}
		if (wireframeObj != null)
			vis.addChild(wireframeObj);
		else
		{
			// The width is set on the caller's LineAttributes object itself, so it also affects
			// other users of that appearance.
			if (lineAppearance.getLineAttributes() != null)
				lineAppearance.getLineAttributes().setLineWidth(2);
			vis.addChild(createSelectionBox(selectedBranch, lineAppearance));
		}
		return vis;
	}

	public static BranchGroup createBox(
		Node selectedBranch,
		Appearance lineAppearance)
	{
		BranchGroup vis = SGUtils.createBranchGroup();
		vis.setPickable(false);
		if (lineAppearance.getLineAttributes() != null)
			lineAppearance.getLineAttributes().setLineWidth(2);
		vis.addChild(createSelectionBox(selectedBranch, lineAppearance));
		return vis;
	}

	public static Shape3D createSelectionBox(
		Node selectedBranch,
		Appearance lineAppearance)
	{
		BBox realBBox = BoundingBoxHelper.getBoundingBox(selectedBranch);
		BoundingBoxWireFrame boundingBoxWireFrame = new BoundingBoxWireFrame(realBBox, new Color3f(1, 0, 0));
		boundingBoxWireFrame.setAppearance(lineAppearance);
		return boundingBoxWireFrame;
	}

	public static BranchGroup createCone(
		Node selectedBranch, Appearance appearance)
	{
		// Cone of radius 0.1 and height 0.4 centred on its origin; placed 0.4 above the top centre
		// of the bounding box, it spans 0.2 to 0.6 above it, rotated by pi on the first Euler
		// angle.
		Cone cone = new Cone(0.1f, 0.4f, appearance);
		cone.setPickable(false);
		BBox bBox = new BBox(BoundingBoxHelper.getBoundingBox(selectedBranch));
		Vec3 pos = new Vec3(bBox.getUpperCenter()).add(0, 0.4f, 0);
		TransformGroup tg = SGUtils.createTransformGroup(new Mat4().rotateEuler((float)Math.PI, 0, 0).setTranslation_(pos), cone);
		BranchGroup bg = SGUtils.wrapInBrancGroup(tg);
		bg.setPickable(false);
		return bg;
	}
}
