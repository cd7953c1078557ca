/*
 * Builds a spatial tree over a triangle mesh to narrow collision tests between two meshes. The
 * public constructor turns flat xyz coordinates and triangle indices into a root node and calls
 * build, which splits any node holding 300 or more triangles into eight octant children. Every
 * node shares the root's point list, so all index lists refer to the same coordinates.
 * checkCollisions then walks two finished trees together and collects the leaves whose widened
 * boxes touch the other tree.
 */
package no.zenriro.hvrc.utils.intersection.j3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.zenriro.hvrc.utils.collection.IntList;
import no.zenriro.hvrc.utils.intersection.Intersection;
import no.zenriro.hvrc.utils.intersection.TupleUtil;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3f;

public class OctTreeNode {
	
		/**
		 * Shared by reference with every descendant, so a child's indices resolve against the
		 * root's points.
		 */
		public final List<Point3f> coords;
		/**
		 * Triangle vertex indices, three per triangle; a node that splits keeps its own list after
		 * copying triangles into its children.
		 */
		public final IntList indices;
		
		/**
		 * The node's cell; build uses it to split space and to decide which child receives a
		 * triangle.
		 */
		private final Vec3 lower;
		private final Vec3 upper;
		
		/**
		 * Bounding box of the triangles
		 */
		final Vec3 realBBLower;
		/**
		 * A child's box starts as its cell and is widened by each vertex of every triangle given
		 * to it.
		 */
		final Vec3 realBBUpper;
		
		final List<OctTreeNode> children = new ArrayList<>();
		
		/**
		 * Takes coords as x, y, z triples and indices as triangle triples into those points; the
		 * tree is fully built when this returns.
		 */
		public OctTreeNode(float[] coords, int[] indices) {
			
			this.coords = SGUtils.toTupleList(Point3f.class, coords);
			this.indices = new IntList(indices.length);
			this.indices.append(indices);
			
			BBox bb = new BBox(coords);
			
			this.lower = bb.getLower();
			this.upper = bb.getUpper();
			
			this.realBBLower = new Vec3(lower);
			this.realBBUpper = new Vec3(upper);
			
			build();
		}
		
		/**
		 * Adds itself to the parent's children, so a call to new is enough to attach a child.
		 */
		private OctTreeNode(OctTreeNode parent, Vec3 lower, Vec3 upper) {
			
			this.coords = parent.coords;
			this.indices = new IntList();
			this.lower = lower;
			this.upper = upper;
			this.realBBLower = new Vec3(lower);
			this.realBBUpper = new Vec3(upper);
						
			parent.children.add(this);
		}
		
		private void build() {
			
			int MAX_POINTS = 300;
			
			// Splits only when the node holds at least 900 indices, which is 300 triangles: 1200
			// indices split, while 600 stay a leaf.
			if (this.indices.size() < MAX_POINTS*3) {
				return;
			}
			
			// Split into eight octants around the midpoint
			Vec3 midPoint = new Vec3(upper).sub_(lower).scale_(0.5f).add_(lower);
			// The eight children cover every pairing of the lower or upper half on each axis; for
			// lower (0,0,0) and upper (4,2,2) the midpoint is (2,1,1).
			new OctTreeNode(this, 
					lower, midPoint
					);
			new OctTreeNode(this, 
					new Vec3(lower.x, lower.y, midPoint.z), 
					new Vec3(midPoint.x, midPoint.y, upper.z));
			new OctTreeNode(this,
					new Vec3(midPoint.x, lower.y, lower.z),
					new Vec3(upper.x, midPoint.y, midPoint.z)
					);
			new OctTreeNode(this,
					new Vec3(midPoint.x, lower.y, midPoint.z),
					new Vec3(upper.x, midPoint.y, upper.z)
					);
			new OctTreeNode(this,
					new Vec3(lower.x, midPoint.y, lower.z),
					new Vec3(midPoint.x, upper.y, midPoint.z)
					);
			new OctTreeNode(this,
					new Vec3(lower.x, midPoint.y, midPoint.z),
					new Vec3(midPoint.x, upper.y, upper.z)
					);
			new OctTreeNode(this,
					new Vec3(midPoint.x, midPoint.y, lower.z),
					new Vec3(upper.x, upper.y, midPoint.z)
					);
			new OctTreeNode(this,
					new Vec3(midPoint.x, midPoint.y, midPoint.z),
					new Vec3(upper.x, upper.y, upper.z)
					);
			
			// Each triangle goes to the first child containing its center
			for (int i = 0; i < this.indices.size(); i += 3) {
				Point3f[] tri = new Point3f[3];
				tri[0] = coords.get(this.indices.get(i));
				tri[1] = coords.get(this.indices.get(i+1));
				tri[2] = coords.get(this.indices.get(i+2));
				Point3f triCenter = TupleUtil.getTriangleCenter(tri);
				// A triangle goes to at most one child, the first whose cell holds its center,
				// although its vertices may extend past that cell.
				for (OctTreeNode child : children) {
					if (Intersection.pointInsideBoundingBox(triCenter, child.lower, child.upper)) {
						child.indices.append(this.indices.get(i));
						child.indices.append(this.indices.get(i+1));
						child.indices.append(this.indices.get(i+2));
						TupleUtil.updateBoundingBox(child.realBBLower, child.realBBUpper, tri[0]);
						TupleUtil.updateBoundingBox(child.realBBLower, child.realBBUpper, tri[1]);
						TupleUtil.updateBoundingBox(child.realBBLower, child.realBBUpper, tri[2]);
						break;
					}
				}
			}
			
			// Children are built only after all their triangles are in place, so each one checks
			// its final count.
			this.children.stream().forEach((child) -> {
				child.build();
			});
		}
		
		public boolean isLeaf() {
			return children.isEmpty();
		}
		
		/**
		 * Collects the leaves of both trees whose bounding boxes intersect the other tree.
		 * 
		 * @param tree1 first tree
		 * @param tree2 second tree
		 * @param leavesTree1 receives the colliding leaves of the first tree
		 * @param leavesTree2 receives the colliding leaves of the second tree
		 */
		public static void checkCollisions(OctTreeNode tree1, OctTreeNode tree2, Set<OctTreeNode> leavesTree1, Set<OctTreeNode> leavesTree2) {
			// If the boxes are disjoint, no descendant pair can overlap, so the whole subtree is
			// pruned.
			if (!Intersection.boundingBoxesIntersects(tree1.realBBLower, tree1.realBBUpper, tree2.realBBLower, tree2.realBBUpper)) {
				return;
			}
			else {
				// A leaf is recorded when it overlaps the other node's box, even if that node
				// still has children; the sets drop leaves reached through more than one path.
				if (tree1.isLeaf()) leavesTree1.add(tree1);
				if (tree2.isLeaf()) leavesTree2.add(tree2);
			}
			
			// Descends into tree1's children against all of tree2, then into tree2's children
			// against all of tree1, so every pair of overlapping leaves is reached.
			tree1.children.stream().forEach((leaf1Child) -> {
				checkCollisions(leaf1Child, tree2, leavesTree1, leavesTree2);
			});
			tree2.children.stream().forEach((leaf2Child) -> {
				checkCollisions(tree1, leaf2Child, leavesTree1, leavesTree2);
			});
		}
	
}
