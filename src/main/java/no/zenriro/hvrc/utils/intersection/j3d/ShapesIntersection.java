/*
 * Finds which scene graph nodes have intersecting geometry. Each node's shapes are pulled into one
 * world-space mesh. A cheap box test filters pairs, and an octree for each mesh narrows the
 * triangles passed to an exact test. Trees are built lazily and cached per node for one call.
 */
package no.zenriro.hvrc.utils.intersection.j3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.zenriro.hvrc.utils.collection.IntList;
import no.zenriro.hvrc.utils.intersection.Intersection;
import no.zenriro.hvrc.utils.intersection.TupleUtil;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.util.Pair;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.Point3f;

public class ShapesIntersection {
		
	public static Point2i[] shapesIntersects(List<Node> nodes) {
		// Passes true for both flags, the setting the parameter docs describe as including
		// non-pickable and invisible shapes.
		return shapesIntersects(nodes, true, true);
	}
	
	/**
	 * 
	 * @param nodes nodes whose shapes are tested against each other
	 * @param ignorePickable include shapes that are not pickable
	 * @param ignoreVisibility include shapes that are not visible
	 * @return Indices of the two intersecting shapes in the input list. Empty array if no shapes are intersecting.
	 */
	public static Point2i[] shapesIntersects(List<Node> nodes, boolean ignorePickable, boolean ignoreVisibility) {
		
		if (nodes == null) {
			return null;
		}
		final List<Point2i> indices = new ArrayList<>();
		final GeometryExtractor[] geoArr = new GeometryExtractor[nodes.size()];
		final List<List<Point3f>> coordLists = new ArrayList<List<Point3f>>(nodes.size());
		final List<Point3f[]> boundingBoxes = new ArrayList<>();
		final Map<Node, OctTreeNode> octTrees = new HashMap<>();

		for (int i = 0; i < nodes.size(); i++) {
			// Gathers every Shape3D under the node, filtered by the two flags, as one mesh in
			// world coordinates; the same index i ties geoArr, coordLists and boundingBoxes to
			// nodes.get(i).
			geoArr[i] = GeometryExtractor.extractPathsInWorldSpace(SGUtils.getPathsToType(nodes.get(i), Shape3D.class, new SGUtils.NodeFilter(ignorePickable, ignoreVisibility)));
			coordLists.add(UtilJ3D.toPointList(geoArr[i].getCoords()));
			// The result is read as a two-point box, with lower at index 0 and upper at index 1.
			boundingBoxes.add(TupleUtil.getBoundingBox(coordLists.get(i).toArray(new Point3f[0])));
		}
		
		final List<Pair<Node, Node>> checked = new ArrayList<>();
		
		//Quick filtering with bounding boxes:
		for (int j = 0; j < nodes.size(); j++) {
			for (int i = 0; i < nodes.size(); i++) {
				Pair<Node, Node> pair = new Pair<>(nodes.get(j), nodes.get(i));
				// Records the ordered pair (j, i) before testing it, so that exact pair is never
				// tested twice.
				if (i != j && !checked.contains(pair)) {
					checked.add(pair);
					if (Intersection.boundingBoxesIntersects(boundingBoxes.get(j)[0], boundingBoxes.get(j)[1], boundingBoxes.get(i)[0], boundingBoxes.get(i)[1])) {
						// Each node's octree is built at most once per call, and only when its box
						// overlaps another node's box.
						if (!octTrees.containsKey(nodes.get(j))) {
							octTrees.put(nodes.get(j), new OctTreeNode(geoArr[j].getCoords(), geoArr[j].getIndices()));
						}
						final OctTreeNode treeA = octTrees.get(nodes.get(j));
						final OctTreeNode treeB;
						if (!octTrees.containsKey(nodes.get(i))) {
							octTrees.put(nodes.get(i), new OctTreeNode(geoArr[i].getCoords(), geoArr[i].getIndices()));
						}
						treeB = octTrees.get(nodes.get(i));
						if (shapesIntersects(treeA, treeB)) {
							// A hit is stored as (j, i), so x is the index of the first node in
							// the pair and y the second, both positions in nodes.
							indices.add(new Point2i(j, i));
						}
					}
				}
			}
		}
		
		return indices.toArray(new Point2i[indices.size()]);
	}
	
	/**
	 * Returns null for a null node; otherwise builds a tree from the node's shapes in world space,
	 * which can be reused with shapesIntersects.
	 */
	public static OctTreeNode createOctTreeNode(final Node node, boolean ignorePickable, boolean ignoreVisibility) {
		if (node == null) {
			return null;
		}
		final GeometryExtractor ge = GeometryExtractor.extractPathsInWorldSpace(SGUtils.getPathsToType(node, Shape3D.class, new SGUtils.NodeFilter(ignorePickable, ignoreVisibility)));
		return new OctTreeNode(ge.getCoords(), ge.getIndices());
	}
	
	
	public static boolean shapesIntersects(OctTreeNode node1, OctTreeNode node2) {
		//Fine check with OcTree
		Set<OctTreeNode> set1 = new HashSet<>();
		Set<OctTreeNode> set2 = new HashSet<>();
		OctTreeNode.checkCollisions(node1, node2, set1, set2);
		
		IntList myIndices1 = new IntList();
		IntList myIndices2 = new IntList();
		set1.stream().forEach((leaf) -> {
			// Joins the triangles of every candidate leaf; all leaves share their root's point
			// list, so the joined indices stay valid against node1.coords.
			myIndices1.append(leaf.indices);
		});
		set2.stream().forEach((leaf) -> {
			myIndices2.append(leaf.indices);
		});
		
		int[] indexInput1 = myIndices1.toArray();
		int[] indexInput2 = myIndices2.toArray();
		
		// If no leaves overlap, both index arrays are empty.
		return Intersection.shapesIntersects(node1.coords, indexInput1, node2.coords, indexInput2);
		
	}
	
}
